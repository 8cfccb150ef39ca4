/*
 * Splash screen that checks the stored devices one at a time while a progress dialog is shown. For
 * each device that has an address, it sets that device's serial number and password in ClientApp
 * and connects. Commands arriving through EventBus then drive the sequence: a login reply (28), a
 * status request (54) with its acknowledgement (55), and a status response (56, or 51 carrying
 * 54). Each result is recorded in ClientApp before the device is unsubscribed and the next one is
 * started. Once the index passes the last device, it opens DeviceListActivity. Most handlers act
 * only while ClientApp's TAG equals this activity's TAG.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.socket.SocketState;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.model.MultiMediaMsg;
import cn.daltetro.sce.presentation.presenters.LauncherPresenter;
import cn.daltetro.sce.presentation.presenters.impl.LauncherPresenterImpl;
import cn.daltetro.sce.presentation.ui.dialog.LauncherDialog;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;
import cn.daltetro.sce.storage.MsgRepositoryImpl;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LauncherActivity extends BaseActivity implements LauncherPresenter.View {
    private static final int SUBSCRIBE_NEXT_TIME_OUT = 1000 * 2;
    private static final int NAVIGATE_TO_LOGIN_TIME_OUT = 1000 * 2;

    private static final int MSG_SUBSCRIBE_NEXT = 110;
    private static final int MSG_NAVIGATE_TO_LOGIN = 120;

    private String TAG = "LauncherActivity";
    private MsgRepositoryImpl mRepository;
    private List<MultiMediaMsg> mMessageData;
    private LauncherPresenter mLauncherPresenter;
    private LauncherDialog mLauncherDialog;

    private List<Device> mDevices;
    /**
     * Index into mDevices of the device being checked. Starting at -1 makes the first
     * subscribeNextDevice call move to 0.
     */
    private int mCurrentIndex;

    /**
     * Set by the login-reply handler and only logged by the acknowledgement handler.
     */
    private String sn;

    private boolean isNetworkConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A permit-all thread policy turns off StrictMode thread checks on the main thread, so
        // blocking work on it is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Event handlers below compare ClientApp's TAG with this value and ignore events while
        // they differ.
        ClientApp.getInstance().setTAG(TAG);

        mLauncherDialog = new LauncherDialog(this);
        mLauncherDialog.show();
        mLauncherDialog.updateVersion(getAppVersion());
        mLauncherPresenter = new LauncherPresenterImpl(this, this);
        DeviceRepository deviceRepository = new DeviceRepositoryImpl(this);
        mRepository = new MsgRepositoryImpl(this);
        mDevices = deviceRepository.getAllDevices();
        mCurrentIndex = -1;
        // Starts the first connection; events handled on the main thread are delivered only after
        // onCreate returns, and the registration below is in place by then.
        subscribeNextDevice();

        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the presenter on every resume.
        mLauncherPresenter.start();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void navigateToLoginActivity() {
        Intent intent = new Intent(this,DeviceListActivity.class);
        startActivity(intent);
        // Finishing removes the splash screen, so back does not return to it.
        finish();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {

        short cmd = command.getCmd();


        // Login reply: argument 1 is text whose part before the first colon is a numeric code, and
        // a non-numeric code throws. Codes 503, 504 and 508 are recorded as is, any other non-zero
        // code is recorded as 1, and each of these moves on to the next device. Code 0, for
        // example "0:ok", stays on this device and requests its status.
        if (cmd == 28) {
            if (ClientApp.getInstance().getTAG().equals(TAG)) {
                String[] values = new String(command.getArgument(1)).split(":");
                sn = mDevices.get(mCurrentIndex).getSn();
                switch (Integer.valueOf(values[0])){
                    case 503:
                        ClientApp.getInstance().setDeviceLoginStatus(sn, 503);
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                        break;
                    case 504:
                        ClientApp.getInstance().setDeviceLoginStatus(sn, 504);
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                        break;
                    case 508:
                        ClientApp.getInstance().setDeviceLoginStatus(sn, 508);
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                        break;
                    case 0:
                        // Sends command 54 before marking the login status 0; the device then
                        // waits for a 55, 56 or 51 reply.
                        requestStatus();
                        ClientApp.getInstance().setDeviceLoginStatus(sn, 0);
                        break;
                    default:
                        ClientApp.getInstance().setDeviceLoginStatus(sn, 1);
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                }
            }
        }else if (cmd == 55){

            if (ClientApp.getInstance().getTAG().equals(TAG)) {
                Log.e("ACK获取状态的SN号===", sn);
                String[] values = new String(command.getArgument(1)).split(":");

                String deviceSn = mDevices.get(mCurrentIndex).getSn();
                switch (Integer.valueOf(values[0])){
                    case 503:
                        ClientApp.getInstance().setDeviceLoginStatus(deviceSn, 503);
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                        break;
                    case 504:
                        ClientApp.getInstance().setDeviceLoginStatus(deviceSn, 504);
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                        break;
                    case 508:
                        ClientApp.getInstance().setDeviceLoginStatus(deviceSn, 508);
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                        break;
                    case 1:

                        break;
                    default:
                        ClientApp.getInstance().unSubscribe(mDevices.get(mCurrentIndex).getSn());
                        subscribeNextDevice();
                }
            }
        }else if(cmd == 56){
            if (ClientApp.getInstance().getTAG().equals(TAG)) {
                byte[] response = command.getArgument(1);
                String sn = mDevices.get(mCurrentIndex).getSn();
                Log.e("RSP获取状态的SN号===", sn);
                ClientApp.getInstance().setDeviceStatus(sn, response);
                ClientApp.getInstance().unSubscribe(sn);
                subscribeNextDevice();
            }
        }else if(command.getCmd() == 51){
            if (command.getArgument(1)[0] == 54) {
                byte[] response = command.getArgument(1);
                String sn = mDevices.get(mCurrentIndex).getSn();
                ClientApp.getInstance().setDeviceStatus(sn, response);
                ClientApp.getInstance().unSubscribe(sn);
                subscribeNextDevice();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketStateChaged(SocketState socketState) {
        // A failed connection skips to the next device without recording a login status.
        if (ClientApp.getInstance().getTAG().equals(TAG)) {
            switch (socketState.getState()) {
                case CONNECT_FAILED:
                    subscribeNextDevice();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Points ClientApp's TAG back at this activity, then sends command 54 with the current serial
     * number's bytes in the platform default charset.
     */
    private void requestStatus() {
        ClientApp.getInstance().setTAG(TAG);
        Command command = new Command((short) 54, 1);
        command.addArgument(mDevices.get(mCurrentIndex).getSn().getBytes());
        ClientApp.getInstance().sendCommand(command);
    }
    /**
     * Sends the same command 54 as requestStatus, but leaves the TAG unchanged.
     */
    private void requestActivities() {
        Command command = new Command((short) 54, 1);
        command.addArgument(mDevices.get(mCurrentIndex).getSn().getBytes());
        ClientApp.getInstance().sendCommand(command);
    }

    private void subscribeNextDevice() {
        // Progress counts the devices already passed, before the increment. With 4 devices, index
        // -1 gives 0, index 1 gives 50 and index 3 gives 100, and the index-3 case then navigates.
        // With no devices, 0/0.0 is NaN, the cast gives 0, and the else branch navigates.
        mLauncherDialog.updateProgress((int)((mCurrentIndex + 1)*100.0/mDevices.size()));
        if (mCurrentIndex < mDevices.size() - 1) {
            mCurrentIndex++;
            Log.e("currentIndex=", mCurrentIndex+","+mDevices.size());
            Device device = mDevices.get(mCurrentIndex);
            // 没有地址的设备连不上，直接查下一台
            if (device.getAddress() == null) {
                // Skips a device without an address by recursing, which also updates the progress
                // for it.
                subscribeNextDevice();
                return;
            }
            getLatestPictureFrom(device.getSn());
            Log.e("NextDevice=", device.getSn());
            // The serial number and password are set on ClientApp before connectServer is called.
            ClientApp.getInstance().setCurrentSN(device.getSn());
            ClientApp.getInstance().setCurrentPassword(device.getPassword());
            ClientApp.connectServer(device.getAddress(), device.getPort());
        }
        else {
            navigateToLoginActivity();
        }
    }

    private void getLatestPictureFrom(String sn) {
        // Uses the first file of the first group as the device icon; an empty result leaves the
        // icon unchanged, and the first group must not be empty.
        List<List<String>> pictures = LocalStorageDirectory.getAllFiles(sn, LocalStorageDirectory.FileType.PICTURE);
        if (pictures.size() != 0)
            ClientApp.getInstance().setDeviceIcon(sn, pictures.get(0).get(0));
    }

    @Override
    public void showInitFailedDialog() {
        showConfirmDialog(R.string.launcher_acti_init_failed_title, R.string.launcher_acti_init_failed_text, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming the failure dialog starts the presenter again.
                mLauncherPresenter.start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops EventBus from delivering to a destroyed activity.
        EventBus.getDefault().unregister(this);
        if (mLauncherDialog != null)
            mLauncherDialog.dismiss();
    }

    private String getAppVersion() {
        PackageInfo pi = null;
        PackageManager pm = getPackageManager();
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
            // Keeps "V" plus the first three characters of versionName, so "1.2.5" becomes "V1.2".
            // A shorter or null name throws, and the catch returns "".
            return "V" + pi.versionName.substring(0, 3);
        } catch (Exception e) {
        }
        return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows an exit confirmation. The method returns true for every key, so all key-down
        // events are consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmDialog(-1, R.string.login_acti_dialog_exit_msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitApp();
                }
            });
        }
        return true;
    }

    /**
     * Counts the messages whose status equals RECEIVED_NOT_READ; an empty list gives 0.
     */
    private Integer getMsgNumber(List<MultiMediaMsg> msgs) {
        int msgNumber = 0;
        for (int i = 0; i < msgs.size(); i++)
            if (msgs.get(i).getMsgStatus().equals(MultiMediaMsg.Status.RECEIVED_NOT_READ))
                msgNumber += 1;
        return msgNumber;
    }

    /**
     * Removes later messages that share a creation time with an earlier one, in place, and returns
     * the same list. j runs from the end, so removals never shift indexes not yet visited. For
     * example, [a(t1), b(t2), c(t1)] becomes [a, b].
     */
    private List<MultiMediaMsg> removeRepeat(List<MultiMediaMsg> msgs) {
        for (int i = 0; i < msgs.size() - 1; i++) {
            for (int j = msgs.size() - 1; j > i; j--) {
                if (msgs.get(j).getMsgCreationTime().equals(msgs.get(i).getMsgCreationTime())) {
                    msgs.remove(j);
                }
            }
        }
        return msgs;
    }

    /**
     * Delegates the app exit to ClientApp.
     */
    private void exitApp(){
        ClientApp.getInstance().exit();
    }


}
