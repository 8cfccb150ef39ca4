/*
 * Shows the user's bound devices and collects each one's login status and state. With a session id
 * it fetches the list over HTTP, parses the JSON into Device objects, drops "C"-binding master
 * entries, registers the serials as push tags and shows the list. Without one it reads the local
 * repository and then walks the devices one at a time over the socket. subscribeNextDevice
 * connects to the device at countItem, onCommand handles the EventBus replies and moves to the
 * next device, and a delayed MSG_NAVIGATE_TO_LOGIN message on mTimer shows the list as a fallback.
 * The walk shares devices, count, countItem and isQuery. The constructor registers with EventBus,
 * so stop must be called to unregister.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.socket.SocketState;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.interactors.DeleteDeviceInteractor;
import cn.daltetro.sce.domain.interactors.impl.DeleteDeviceInteractorImpl;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.presenters.DeviceListPresenter;
import cn.jpush.android.api.JPushInterface;

import fit.Fit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presenter for the device list view. It is also the callback of the delete interactor, which
 * reports back through onDeviceDeleted.
 */
public class DeviceListPresenterImpl implements DeviceListPresenter, DeleteDeviceInteractor.Callback {

    private View mView;
    private DeviceRepository mDeviceRepository;


    private Device mCurrentDevice;
    private String mSn;
    private boolean isDelete;
    /**
     * Set to true when mLocalRunnable starts the status walk and to false by login. A command 28
     * reply goes to checkDeviceStatus only while this is false; otherwise it feeds the walk.
     */
    private boolean isQuery;               //是否是查询SN状态
    private boolean isNetworkConnecting;      //是否正在连接网络
    /**
     * One client serves every HTTP call here. Each call uses execute(), which blocks the calling
     * thread until the response arrives or fails.
     */
    private OkHttpClient mOkHttp = new OkHttpClient();
    /**
     * onCommand ignores every socket reply unless ClientApp's TAG equals this value. requestStatus
     * sets it so that status replies reach this presenter.
     */
    private String TAG = "DeviceListActivity";
    /**
     * Filled either by mRunnable from the server or by resume from the repository. During the walk
     * it is read by index with countItem, so it must not be replaced while replies are still
     * arriving.
     */
    List<Device> devices = null; //用来存放绑定设备
    private static final int SUBSCRIBE_NEXT_TIME_OUT = 2 * 1000;
    private static final int MSG_SUBSCRIBE_NEXT = 110;
    /**
     * Delay of 2000 ms. After it, mTimer shows the list and marks the view updated, even if some
     * devices have not yet replied.
     */
    private static final int NAVIGATE_TO_LOGIN_TIME_OUT = 2 * 1000;
    private static final int MSG_NAVIGATE_TO_LOGIN = 120;
    /**
     * While walking, 0 <= countItem < count holds. Every advance checks countItem + 1 < count
     * before the pre-increment, so with count 3 the last step moves 1 to 2, and at 2 the walk ends
     * and the list is shown.
     */
    private int countItem ; //当前查询的绑定设备的序号
    private int count; //要查询的绑定设备的数量
    /**
     * Incremented before each setTags call, so every tag update gets a new sequence number; the
     * first call uses 2.
     */
    public static int sequence = 1;

    /**
     * Built with no Looper argument, so messages run on the thread that creates the presenter.
     * MSG_SUBSCRIBE_NEXT drops the current device's subscription and advances.
     * MSG_NAVIGATE_TO_LOGIN shows whatever devices holds. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    private Handler mTimer = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUBSCRIBE_NEXT:
                    ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                    if (countItem + 1 < count) {
                        subscribeNextDevice(devices.get(++countItem));
                    }
                    break;
                case MSG_NAVIGATE_TO_LOGIN:
                    mView.showDevices(devices);
                    mView.updateView(true);
                    break;
            }
            return false;
        }
    });

    private Handler mHandler = new Handler();
    /**
     * Runs the HTTP fetch on the looper thread of mHandler and keeps the result in devices.
     * getAllDevices already updates the view itself, and this path does not start the socket walk.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            devices = getAllDevices();
        }
    };

    private Handler mLocalHandler = new Handler();
    /**
     * Starts the socket status walk over the list that resume loaded from the repository. A null
     * or empty list leaves count and countItem unchanged and only sets isQuery.
     */
    private Runnable mLocalRunnable = new Runnable() {
        @Override
        public void run() {
            isQuery = true;
            if(devices!= null ){
                if( devices.size()!=0){
                    count = devices.size();
                    countItem = 0;
                    if(count > 0){
                        // The fallback is armed before the first connect, so the list still
                        // appears 2 s later if the first device never replies.
                        mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                        subscribeNextDevice(devices.get(0));
                    }else{
                        mView.updateView(true);
                    }
                }
            }
        }
    };

   

    /**
     * Registering here makes onCommand and onSocketStateChaged receive events on the main thread
     * from now on, until stop unregisters.
     */
    public DeviceListPresenterImpl(View view, DeviceRepository deviceRepository) {
        mView = view;
        mDeviceRepository = deviceRepository;
        EventBus.getDefault().register(this);
    }

    /**
     * Makes the device the current one in ClientApp, then connects to it; the reply comes back
     * through onCommand. A device with no address cannot be queried, so the method moves straight
     * to the next one and re-arms the fallback. For example, with three devices where index 0 has
     * no address, countItem becomes 1 and device 1 is connected. If the skipped device is the last
     * one, the list is shown, which ends the walk.
     */
    private void subscribeNextDevice(Device device) {
        ClientApp.getInstance().setCurrentSN(device.getSn());
        ClientApp.getInstance().setCurrentPassword(device.getPassword());
        if (device.getAddress() != null) {
            ClientApp.connectServer(device.getAddress(), device.getPort());
        } else if (countItem + 1 < count) {
            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
            subscribeNextDevice(devices.get(++countItem));
        } else {
            mView.showDevices(devices);
            mView.updateView(true);
        }
    }

    @Override
    public void deleteDevice(Device device) {
        // The interactor deletes the device from the repository and then calls onDeviceDeleted on
        // this presenter.
        new DeleteDeviceInteractorImpl(mDeviceRepository, device, this).execute();
    }

    @Override
    public void deleteBindDevice(Device device) {
        FormBody formBody = null;
        if(device.getMobile()!=null){
            formBody = new FormBody.Builder()
                    .add("binding-mobile",device.getMobile())
                    .add("binding-device", device.getSn())
                    .build();
        }else{
            formBody = new FormBody.Builder()
                    .add("binding-device", device.getSn())
                    .build();
        }


        Request request = new Request.
                Builder()
                .url("http://svr.example:8080/mobile/unbind.do")
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(formBody)
                .build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject json = new JSONObject(result);
                if (json.getBoolean("success")) {
                    //此处要做到APP本地的数据库删除！！！！！
                    Log.e("删除===", "success!!!");
                    deleteDevice(device);
                } else {
                    mView.showToastMsg(json.getString("errMsg"));
                }
            } else {
                Log.e("删除失败1", "!");
                mView.showToastMsg("连接失败，请检查网络!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("删除失败2", "!");
            mView.showToastMsg("连接失败，请检查网络!");
        }
    }

    @Override
    public void login(Device device) {
        isQuery = false;
        mCurrentDevice = device;
        Fit.save(ClientApp.getInstance().getApplicationContext(),"DEVICE", device);
        ClientApp.getInstance().setCurrentSN(device.getSn());
        ClientApp.getInstance().setCurrentPassword(device.getPassword());
        ClientApp.getInstance().setAddress(device.getAddress());
        ClientApp.getInstance().setPort(device.getPort());
        ClientApp.getInstance().setOnLine(device.isOnline());
        ClientApp.getInstance().setCurrentDeviceName(device.getName());
        mView.onLogin(device);
        Log.e("DeviceList-address=",device.getAddress()+":"+device.getPort());
    }

    @Override
    public void resume() {
        if (ClientApp.getInstance().getSessionId() != null) {
            mHandler.post(mRunnable);
        }else{
            devices = null;
            devices = getAllDevice();
            mLocalHandler.post(mLocalRunnable);
            showDevices(devices);
        }
    }

    /**
     * Collects the serial numbers into a set, so duplicates collapse and a null or empty list
     * gives an empty set. The set is passed to setTags before the view gets the list.
     */
    public void showDevices(List<Device> mDevices) {
        sequence++;
        Set<String> tags = new HashSet<>(); //所有绑定设备的tags
        if(mDevices!=null){
            if(mDevices.size()!=0){
                for (Device device : mDevices) {
                    tags.add(device.getSn());
                }
            }
        }
        JPushInterface.setTags(ClientApp.getInstance().getApplicationContext(), sequence, tags);
        mView.showDevices(mDevices);
    }
    
    /*
    *
    * 从HTTP获取绑定设备并更改状态
    *
    * */
    public List<Device> getAllDevices() {
        // POSTs an empty form with the session header. The first response's count decides whether
        // to ask again: for example, count 25 is above 10, so getMoreDevice requests size=25 and
        // its body replaces json. Each entry in the block array becomes a Device. A missing
        // required field throws into the outer catch, which marks the view failed and returns the
        // devices parsed so far. The returned list is filtered by removeCMasterDevice when block
        // is non-empty.
        List<Device> netDevices = new ArrayList<Device>();//用于得到所有网络设备
        String mSessionId = ClientApp.getInstance().getSessionId();
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder().url("http://svr.example:8080/mobile/list.do")
                .addHeader("JSESSIONID", mSessionId)
                .post(formBody).build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject json = new JSONObject(result);
                // 响应中含有设备token，不记录原文
                Log.e("AllDevices===", "length=" + result.length());
                // The count field decides whether a second, sized request is needed.
                int allDevices = json.getInt("count");
                String mMobile;
                if(allDevices>10){
                    json = new JSONObject(getMoreDevice(allDevices));
                }
                mMobile = json.getString("mobile");
                JSONArray datas = json.getJSONArray("block");

                if (datas.length() != 0) {
                    for (int i = 0; i < datas.length(); i++) {
                        JSONObject data = (JSONObject) datas.get(i);
                        Device device = new Device();
                        device.setOnline(data.getBoolean("isOnline"));
                        device.setName(data.getString("describe"));
                        device.setDeviceType(data.getString("deviceType"));
                        // getJSONObject throws when "state" is absent. The catch then leaves that
                        // device with only the state fields set before the failure, and parsing
                        // continues with the rest of the entry.
                        try {
                            JSONObject jsonState  = data.getJSONObject("state");
                            if(jsonState!=null){
                                device.setOld(false);
                                device.setState(jsonState.getInt("state"));
                                device.setPower(jsonState.getInt("power"));
                                device.setSignal(jsonState.getInt("signal"));
                                device.setNetwork(jsonState.getInt("network"));
                                device.setActivities(jsonState.getInt("activities"));
                                device.setMessages(jsonState.getInt("messages"));
                                device.setMode(jsonState.getInt("mode"));
                                device.setCharging(jsonState.getBoolean("charging"));
                            }else{
                                device.setOld(true);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // Turns the boolean into 1 or 0, which removeCMasterDevice compares
                        // against 1.
                        if(data.getBoolean("isMaster")){
                            device.setIsMaster(1);
                        }else{
                            device.setIsMaster(0);
                        }
                        device.setBindingType(data.getString("bindingType"));
                        device.setModel(data.getString("model"));
                        device.setMobile(mMobile);
                        device.setPassword(data.getString("token"));
                        device.setSn(data.getString("device"));
                        device.setAddress(data.getString("address"));
                        // A missing port only leaves the port unset; the device is still added to
                        // the list.
                        try {
                            device.setPort(data.getString("port"));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        netDevices.add(device);
                    }
                 // The filtered list replaces the one kept in ClientApp and is the one returned.
                 // The unfiltered netDevices is dropped.
                 List<Device> newDevice =  removeCMasterDevice(netDevices);
                    ClientApp.getInstance().setmDevices(newDevice);
                    mView.updateView(true);
                    showDevices(newDevice);
                    netDevices = newDevice;
                } else {
                    // An empty block still replaces ClientApp's list with an empty one and clears
                    // the push tags.
                    ClientApp.getInstance().setmDevices(netDevices);
                    showDevices(netDevices);
                }
                mView.updateView(true);

            } else {
                Log.e("获取绑定设备失败1，请检查网络","!");
                mView.updateView(false);
            }
        } catch (Exception e) {
            Log.e("getDeviceErro=",e.toString());
            e.printStackTrace();
            Log.e("DeviceListPresenterImpl", "失败!");
            mView.updateView(false);
        }
        return netDevices;
    }

    /**
     * Repeats the list request with size set to the total count. It returns the raw body, or null
     * after showing connect_failed when the status is not 2xx or the call throws.
     */
    public String getMoreDevice(int size) {
        String mSessionId = ClientApp.getInstance().getSessionId();
        FormBody formBody = new FormBody.Builder().build();
        Request request = new Request.Builder().url("http://svr.example:8080/mobile/list.do?size="+size)
                .addHeader("JSESSIONID", mSessionId)
                .post(formBody).build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                return result;
            } else {
                mView.showText(R.string.connect_failed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mView.showText(R.string.connect_failed);
        }
        return null;
    }

    @Override
    public List<Device> getAllNetWorkDevice() {
        return getAllDevices();
    }

    @Override
    public List<Device> getAllDevice() {
        return mDeviceRepository.getAllDevices();
    }

    @Override
    public void onDeviceDeleted(Device device) {
        mView.showToastMsg(R.string.delete_device_suc);
        mView.showDevices(ClientApp.getInstance().getSessionId() != null ? getAllDevices() : getAllDevice());
    }

    /**
     * Expects "code:text". Code 0 loads back the device that login stored under "DEVICE", makes it
     * current and opens it. Codes 503 and 508 clear the current SN and show fixed alerts, and any
     * other code shows the text after the colon. For example, "508:x" shows the not-activated
     * alert. A non-numeric code throws NumberFormatException, which this method does not catch.
     */
    private void checkDeviceStatus(String status) {
        if (!status.contains(":")) {
            mView.showAlertMsg(R.string.operation_acti_dialog_status_error);
        } else {
            String[] data = status.split(":");
            switch (Integer.valueOf(data[0])) {
                case 0:
                    Log.e("获取状态=","OK");
                    ClientApp app = ClientApp.getInstance();
                    Device dev = Fit.get(app.getApplicationContext(),"DEVICE",Device.class);
                    app.setCurrentSN(dev.getSn());
                    app.setCurrentPassword(dev.getPassword());
                    if(dev.getName()!=null){
                        app.setCurrentDeviceName(dev.getName());
                    }
                    mView.onLogin(dev);
                    break;
                case 503:
                    ClientApp.getInstance().setCurrentSN(null);
                    mView.showAlertMsg(R.string.login_acti_dialog_alert_login_error_password);
                    break;
                case 508:
                    ClientApp.getInstance().setCurrentSN(null);
                    mView.showAlertMsg(R.string.login_acti_dialog_alert_login_error_not_activate);
                    break;
                default:
                    ClientApp.getInstance().setCurrentSN(null);
                    mView.showAlertMsg(data[1]);
                    break;
            }
        }           
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketStateChaged(SocketState state) {
        // 连接状态变化在此不做处理
        switch (state.getState()) {
            case CONNECTED:
            case CONNECT_FAILED:
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        Log.e(ClientApp.getInstance().getTAG(),TAG);
        if (!ClientApp.getInstance().getTAG().equals(TAG)) {
            return;
        }
        // While querying, code 0 sends a status request and keeps countItem where it is until the
        // status arrives. Codes 503, 504 and 508 are recorded as they are, any other code is
        // recorded as 1, and the walk moves on at once.
        if (command.getCmd() == 28) {
            Log.e("login","success");
            if (!isQuery) {
                mView.hideProgress();
                if (isDelete) {
                    if (mSn != null) {
                        isDelete = false;
                        mView.showToastMsg(R.string.delete_device_suc);
                        mView.showDevices(this.getAllDevices());
                        ClientApp.getInstance().closeServer();
                    }
                } else {
                    checkDeviceStatus(new String(command.getArgument(1)));
                }
            } else {
                String[] data = (new String(command.getArgument(1))).split(":");
                // Read before the switch because some branches move countItem forward. The status
                // must be recorded against the device that answered.
                String currentSn = devices.get(countItem).getSn(); //得到当前设备SN码和状态
                switch (Integer.valueOf(data[0])) {
                    case 0:
                        requestStatus();
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,0);
                        break;
                    case 503:
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,503);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                    case 504:
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,504);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                    case 508:
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,508);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                    default:
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,1);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                }
            }
        } else if (command.getCmd() == 55) {
            if (ClientApp.getInstance().getTAG().equals(TAG)) {
                String[] data = (new String(command.getArgument(1))).split(":");
                String currentSn = devices.get(countItem).getSn();
                switch (Integer.valueOf(data[0])) {
                    case 1:
                        break;
                    case 503:
                        mTimer.removeMessages(MSG_SUBSCRIBE_NEXT);
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,503);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                    case 504:
                        mTimer.removeMessages(MSG_SUBSCRIBE_NEXT);
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,504);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                    case 508:
                        mTimer.removeMessages(MSG_SUBSCRIBE_NEXT);
                        ClientApp.getInstance().setDeviceLoginStatus(currentSn,508);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                    default:
                        mTimer.removeMessages(MSG_SUBSCRIBE_NEXT);
                        ClientApp.getInstance().unSubscribe(devices.get(countItem).getSn());
                        if (countItem + 1 < count) {
                            mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                            subscribeNextDevice(devices.get(++countItem));
                        } else {
                            mView.showDevices(devices);
                            mView.updateView(true);
                        }
                        break;
                }

            }
        } else if (command.getCmd() == 56) {
            if (ClientApp.getInstance().getTAG().equals(TAG)) {
                byte[] value = command.getArgument(1);
                String sn = devices.get(countItem).getSn();
                Log.e("RSP获取状态的SN号===",sn);
                ClientApp.getInstance().setDeviceStatus(sn, value);
                mTimer.removeMessages(MSG_SUBSCRIBE_NEXT);
                ClientApp.getInstance().unSubscribe(sn);
                if (countItem + 1 < count) {
                    mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                    subscribeNextDevice(devices.get(++countItem));
                } else {
                    mView.showDevices(devices);
                    mView.updateView(true);
                }
            }
        } else if (command.getCmd() == 51) {
            byte[] data = command.getArgument(1);
            if (data[0] == (byte) 0xc0) {
                mView.showToastMsg(R.string.delete_device_suc);
                mView.showDevices(this.getAllDevices());
                ClientApp.getInstance().closeServer();
            } else if (data[0] == 54) {
                String sn = devices.get(countItem).getSn();
                ClientApp.getInstance().setDeviceStatus(sn, data);
                mTimer.removeMessages(MSG_SUBSCRIBE_NEXT);
                ClientApp.getInstance().unSubscribe(sn);
                if (countItem + 1 < count) {
                    mTimer.sendEmptyMessageDelayed(MSG_NAVIGATE_TO_LOGIN, NAVIGATE_TO_LOGIN_TIME_OUT);
                    subscribeNextDevice(devices.get(++countItem));
                } else {
                    mView.showDevices(devices);
                    mView.updateView(true);
                }
            }
        }
    }

    /**
     * Setting TAG first makes the status reply pass the filter in onCommand. The request is
     * command 54 with one argument, the current device's SN.
     */
    private void requestStatus() {
        ClientApp.getInstance().setTAG(TAG);
        Command command = new Command((short) 54, 1);
        command.addArgument(devices.get(countItem).getSn().getBytes());
        ClientApp.getInstance().sendCommand(command);
    }

    /**
     * Sends command 49 with the SN and the byte 0xc0. onCommand treats a command 51 reply starting
     * with 0xc0 as a successful delete.
     */
    private void reset(String sn) {
        Command command = new Command((short) 49, 2);
        command.addArgument(sn.getBytes());
        command.addArgument(new byte[]{(byte) 0xc0});
        ClientApp.getInstance().sendCommand(command);
    }

    @Override
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void backup() {
        boolean success = mDeviceRepository.writeDevicesToJSON();
        mView.onBackup(success);
    }

    @Override
    public void restore() {
        List<Device> devices = mDeviceRepository.readDevicesFromJSON();
        if (devices == null) {
            mView.onRestore(false);
        } else {
            mDeviceRepository.removeAll();
            for (Device device : devices) {
                mDeviceRepository.insert(device);
            }
            mView.onRestore(true);
            mView.showDevices(devices);
        }
    }
    /**
     * Keeps every device except those with binding type "C" and isMaster 1, in their original
     * order. For example, from (C, master), (C, not master) and (B, master) it keeps the last two.
     */
    public List<Device> removeCMasterDevice(List<Device> devices){
        List<Device> newDevices = new ArrayList<>();
        for(Device device : devices){
            Log.e("bindingType===",""+(device.getBindingType().equals("C")) );
            Log.e("isMaster===",""+(device.getIsMaster()) );
            if(device.getBindingType().equals("C")){
                if(device.getIsMaster()!=1){
                    newDevices.add(device);
                }
            }else{
                newDevices.add(device);
            }
        }
        return newDevices;
    }
}
