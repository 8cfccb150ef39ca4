/*
 * The Application object holds the session state that the app's screens share and owns the socket
 * link to the server. onCreate stores the instance, creates the maps kept for each device,
 * registers for EventBus events, and sets up the push, toast and Bluetooth helpers. sendCommand
 * records each command in the command checker on the calling thread, then sends it from the thread
 * executor. When the socket reports CONNECTED, the app sends subscribe again for the current
 * serial and password. exit logs out of live video, finishes the tracked activities and kills the
 * process.
 */
package cn.daltetro.sce.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.daltetro.common.executor.ThreadExecutor;
import cn.daltetro.common.socket.Command;
import cn.daltetro.common.socket.ServerConnector;
import cn.daltetro.common.socket.SocketState;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.R;
import cn.daltetro.sce.livevideo.LiveVideoViewerHelper;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.storage.SimpleSharedPreference;
import cn.jpush.android.api.JPushInterface;
import cn.tee3.avd.AVDEngine;
import cn.tee3.avd.RoomInfo;

import com.inuker.bluetooth.library.BluetoothClient;
import com.mic.etoast2.EToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClientApp extends Application implements AVDEngine.Listener {
    // 服务器地址索引的存储键
    public static final String HOST_INDEX = "host_index";
    //服务器端口
    public static final int HOST_PORT = 443;

    /**
     * sendCommand and sendHeartBeat use it on a worker thread; until connectServer runs, what they
     * send is dropped.
     */
    static public ServerConnector mServerConnector = ServerConnector.getInstance();
    //生成命令检验器
    public static CommandCheckerImpl mCommandChecker;
    //蓝牙接口
    public BluetoothClient bluetoothClient;
    /**
     * Set in onCreate. Until then getInstance returns null, so the static helpers that reach
     * through it need onCreate to have run first.
     */
    private static ClientApp sApplication;
    public static String sessionId;
    private String mCurrentUserName = "default";
    private String mCurrentSN;
    private String mCurrentPassword;
    private String mCurrentDeviceName;
    private String mRoomId;
    /**
     * Holds the last tag passed to subscribe; the CONNECTED handler passes it back when it
     * subscribes again.
     */
    private String TAG = "";
    /**
     * connectServer sets this to true after its connect attempt, even if the attempt threw.
     * closeServer sets it to false.
     */
    private boolean mIsHostConnected;
    // 存储各个设备的忙闲状态
    private Map<String, byte[]> mDevicesStatusMap;
    // 设备ID对应图片路径的Map
    private Map<String, String> mDevicesIconMap;
    // 设备ID对应登录状态的Map
    private Map<String, Integer> mDevicesLoginStatus;

    //用户总的设备数
    private List<Device> mDevices;

    /**
     * 录像文件张数
     */
    private Map<String, Integer> mRecordsNumbers = new HashMap<>();

    /**
     * 未读消息数
     */
    private Map<String, Integer> mUnReadMsgNumber = new HashMap<>();
    private Map<String, String> mCids = new HashMap<>();

    //用于推出软件的
    private List<Activity> activityList = new LinkedList<>();

    public int lastPosition = 0;
    public int lastOffset = 0;

    public String mCurrentDeviceModel = "S09";

    public boolean showOnlyOnline = false;
    private boolean isGetDevice = false;


    private String userName;
    private String passWord;
    private Context mContxt;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        mDevicesStatusMap = new HashMap<>();
        mDevicesIconMap = new HashMap<>();
        mDevicesLoginStatus = new HashMap<>();
        mDevices = new ArrayList<>();
        // Registering lets onSocketStateChanged receive SocketState events; onTerminate undoes it.
        EventBus.getDefault().register(this);

        // 生成命令检验器
        mCommandChecker = new CommandCheckerImpl();

        // 初始化jpush接口
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        //初始化提示类
        EToastUtils.init(this);

        //封装蓝牙连接接口
        bluetoothClient = new BluetoothClient(this);
    }

    /**
     * 向主机发送命令
     *
     * @param cmd 命令
     */
    public void sendCommand(final Command cmd) {
        // The checker records the command before the send is queued, so it already holds the
        // command when the executor thread sends it.
        mCommandChecker.addCommand(cmd);
        ThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Reads the static field when the task runs, so it uses whichever connector was
                // last assigned.
                mServerConnector.sendCommand(cmd);
            }
        });
    }

    public void sendHeartBeat() {
        ThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                mServerConnector.sendHeartBeat();
            }
        });
    }

    public static ClientApp getInstance() {
        return sApplication;
    }

    /**
     * 监听Socket连接状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketStateChanged(SocketState event) {
        // Only CONNECTED is handled; any other state is ignored.
        switch (event.getState()) {
            case CONNECTED:
                // Subscribes again with the stored serial, password and tag on every connection.
                // subscribe sends nothing if the serial or password is null.
                subscribe(getInstance().getCurrentSN(), getInstance().getCurrentPassword(), getTAG());
                failCount = 0;
                Log.e("Client-SN", "" + getInstance().getCurrentSN());
                Log.e("1111111", "11111");
                break;
        }
    }

    @Override
    public void onInitResult(int result) {
        Log.e("视频初始化", "onInitResult result:" + result);
        // A non-zero result means the video engine failed to initialize; the error is only logged.
        if (result != 0) {
            Log.e("视频初始化错误", "引擎初始化失败，请检查系统。错误码：" + result);
        }
    }

    public void reInitAVDEngine() {
        // uninit runs first so that init starts a fresh engine. This object receives the results
        // through onInitResult and the other Listener callbacks.
        AVDEngine.instance().uninit();
        AVDEngine.instance().init(
                this.getApplicationContext(), this,
                "jh.3tee.cn", "YOUR_AVD_APP_KEY", "YOUR_AVD_SECRET_KEY");
    }

    //    服务器地址
    public static String getHostName() {
        // The saved index selects one entry of host_list and defaults to the first. The same index
        // also selects the API host and directory below, so all three resource arrays must stay
        // aligned and be long enough for any saved index.
        int index = SimpleSharedPreference.getInstance(sApplication).get(HOST_INDEX, 0);
        String[] hosts = sApplication.getResources().getStringArray(R.array.host_list);
        return hosts[index];
    }

    public String getApiHostName() {
        int index = SimpleSharedPreference.getInstance(this).get(HOST_INDEX, 0);

        String[] hosts = getResources().getStringArray(R.array.api_host_list);
        return hosts[index];
    }

    public String getApiDirName() {
        int index = SimpleSharedPreference.getInstance(this).get(HOST_INDEX, 0);

        String[] hosts = getResources().getStringArray(R.array.api_dir_list);
        return hosts[index];
    }

    /**
     * 登录Socket服务器
     */
    public static void connectServer(final String host, String port) {
        mServerConnector = ServerConnector.getInstance();
        // Attaches the same checker that sendCommand fills before connecting.
        mServerConnector.setChecker(mCommandChecker);
        Log.e("Client-ip", host + ":" + port);
        try {
            // A non-numeric port throws NumberFormatException. That exception, like any connect
            // failure, is caught here and only printed.
            mServerConnector.connect(host, Integer.parseInt(port));
        } catch (Exception e) {
            e.printStackTrace();
        }
        getInstance().mIsHostConnected = true;
    }

    public static void closeServer() {
        Log.e("ServerConnector", "Close");
        mServerConnector = ServerConnector.getInstance();
        mServerConnector.close();
        getInstance().mIsHostConnected = false;
    }

    //订阅单台主机
    public void subscribe(String hostID, String password, String tag) {
        setTAG(tag);
        if (hostID != null && password != null) {
            //低于Android 6.0时附带设备标识和设备信息
            if (Build.VERSION.SDK_INT < 23) {
                // The second constructor value equals the number of arguments added in each branch
                // here: 4 here, 2 in the else branch and 1 for unsubscribe. getBytes uses the
                // platform default charset.
                Command cmdSubscribe = new Command((short) 25, 4);
                cmdSubscribe.addArgument(hostID.getBytes())
                        .addArgument(password.getBytes())
                        .addArgument(Utils.getAndroidId(this).getBytes())
                        .addArgument(Utils.getDeviceInfo(this).getBytes());
                sendCommand(cmdSubscribe);
                Log.e("登陆1", hostID + "登陆");
            } else {
                Command cmdSubscribe = new Command((short) 25, 2);
                cmdSubscribe.addArgument(hostID.getBytes());
                cmdSubscribe.addArgument(password.getBytes());
                sendCommand(cmdSubscribe);
                Log.e("登陆2", hostID + "登陆");
            }
        }
    }

    //  取消订阅单台主机
    public void unSubscribe() {
        // Does nothing when no current serial is set. The overload below has no such check, so its
        // caller must pass a non-null serial.
        if (mCurrentSN == null) {
            return;
        }
        Command cmdUnSubscribe = new Command((short) 26, 1);
        cmdUnSubscribe.addArgument(mCurrentSN.getBytes());
        sendCommand(cmdUnSubscribe);
    }

    public void unSubscribe(String sn) {
        Command cmdUnSubscribe = new Command((short) 26, 1);
        cmdUnSubscribe.addArgument(sn.getBytes());
        sendCommand(cmdUnSubscribe);
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Unregisters from EventBus before calling exit, which ends the process.
        EventBus.getDefault().unregister(this);
        //退出程序
        getInstance().exit();
    }

    /**
     * 获取当前输入的ID
     */
    public String getCurrentSN() {
        return mCurrentSN;
    }

    /**
     * 重新设置当前输入的ID,用于自动填入功能
     */
    public void setCurrentSN(String sn) {
        mCurrentSN = sn;
    }

    /**
     * 重新设置当前输入的密码,用于自动填入功能
     */
    public void setCurrentPassword(String pwd) {
        mCurrentPassword = pwd;
    }

    /**
     * 获取当前输入的密码
     */
    public String getCurrentPassword() {
        return mCurrentPassword;
    }

    /**
     * 获取当前输入的用户名
     */
    public String getCurrentUserName() {
        return mCurrentUserName;
    }

    /**
     * 重新设置当前输入的用户名
     */
    public void setCurrentUserName(String name) {
        mCurrentUserName = name;
    }

    /**
     * 获取当前设备名称
     */
    public String getCurrentDeviceName() {
        return mCurrentDeviceName;
    }

    /**
     * 设置当前设备名称
     */
    public void setCurrentDeviceName(String name) {
        mCurrentDeviceName = name;
    }

    /**
     * 是否已连接主机
     */
    public boolean isHostConnected() {
        return mIsHostConnected;
    }

    public byte[] getDeviceStatus(String sn) {
        return mDevicesStatusMap.get(sn);
    }

    public void setDeviceStatus(String sn, byte[] status) {
        mDevicesStatusMap.put(sn, status);
    }

    /**
     * Returns null for a serial that was never set, so unboxing the result into an int would
     * throw.
     */
    public Integer getDeviceLoginStatus(String sn) {
        return mDevicesLoginStatus.get(sn);
    }

    public void setDeviceLoginStatus(String sn, int status) {
        mDevicesLoginStatus.put(sn, status);
    }

    public String getDeviceIcon(String sn) {
        return mDevicesIconMap.get(sn);
    }

    public void setDeviceIcon(String sn, String iconPath) {
        mDevicesIconMap.put(sn, iconPath);
    }

    /**
     * Reset to zero on each CONNECTED event.
     */
    private int failCount;

    /**
     * The video engine's room callbacks are empty; onInitResult is the only callback that acts on
     * its result.
     */
    @Override
    public void onFindRoomsResult(int i, List<RoomInfo> list) {
    }

    @Override
    public void onGetRoomResult(int i, RoomInfo roomInfo) {
    }

    @Override
    public void onScheduleRoomResult(int i, String s) {
    }

    @Override
    public void onUninitResult(int i) {
    }

    @Override
    public void onCancelRoomResult(int i, String s) {

    }

    // host地址
    private String address;
    // host端口
    private String port;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    // 添加到容器中
    public void addActivity(Activity activity) {
        // 已结束的 Activity 不再留在容器中
        Iterator<Activity> iterator = activityList.iterator();
        while (iterator.hasNext()) {
            // Removing finished activities on each add keeps the list from holding them until
            // exit.
            if (iterator.next().isFinishing()) {
                iterator.remove();
            }
        }
        activityList.add(activity);

    }

    // 遍历所有Activity并finish
    public void exit() {
        Log.e("视频", "logout");
        // Order matters: the video logout and the finish calls are made before killProcess ends
        // the process.
        LiveVideoViewerHelper.getInstance(this).logout();
        for (Activity activity : activityList) {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public String getTAG() {
        return TAG;
    }

    public void setTAG(String TAG) {
        this.TAG = TAG;
    }

    /**
     * Getter & Setter
     */
    public Context getmContxt() {
        return mContxt;
    }

    public void setmContxt(Context mContxt) {
        this.mContxt = mContxt;
    }

    /**
     * Like the other per-serial getters, this returns null for a serial that was never set.
     */
    public Integer getmRecordsNumbers(String sn) {
        return mRecordsNumbers.get(sn);
    }

    public void setmRecordsNumbers(String sn, Integer recordsNumbers) {
        this.mRecordsNumbers.put(sn, recordsNumbers);
    }

    public Integer getmUnReadMsgNumber(String sn) {
        return mUnReadMsgNumber.get(sn);
    }

    public void setmUnReadMsgNumber(String sn, Integer number) {
        this.mUnReadMsgNumber.put(sn, number);

    }

    public String getmCids(String sn) {
        return mCids.get(sn);
    }

    public void setmCids(String sn, String cids) {
        this.mCids.put(sn, cids);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        // Writes the static field, so every use of the class shares one session id.
        ClientApp.sessionId = sessionId;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Stored as a string, which matches the port parameter of connectServer.
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public List<Device> getmDevices() {
        // Returns the stored list itself, so changes made by a caller show up here.
        return mDevices;
    }

    public void setmDevices(List<Device> mDevices) {
        // Replaces the list object; passing null makes later getmDevices calls return null.
        this.mDevices = mDevices;
    }

    private boolean isOnLine;

    public boolean isOnLine() {
        return isOnLine;
    }

    public void setOnLine(boolean onLine) {
        isOnLine = onLine;
    }

    public String getmRoomId() {
        return mRoomId;
    }

    public void setmRoomId(String mRoomId) {
        this.mRoomId = mRoomId;
    }

    private boolean isGetStatus;

    public boolean isGetStatus() {
        return isGetStatus;
    }

    public void setGetStatus(boolean getStatus) {
        isGetStatus = getStatus;
    }
}
