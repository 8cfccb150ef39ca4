/*
 * Cycles through the stored devices one at a time and fills a grid with up to four live video
 * fragments. onResume starts the chain at index -1. subscribeNextDevice advances the index, and
 * subscribe points ClientApp at that device and connects, after which a command 28 event either
 * skips the device or leads to requestCid. A command 51 reply carrying 0xb1, or the two-second
 * timer, unsubscribes and advances again, so one device is worked on at a time until the index
 * reaches the last device.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.ui.fragments.LiveVideoFragment;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiLiveVideoActivity extends BaseActivity {
    /**
     * Reloaded on each onResume; mCurrentIndex indexes into it and starts at -1 so the first
     * advance lands on 0.
     */
    private List<Device> mDevices;
    private int mCurrentIndex;
    private String TAG = "MultiLiveVideoActivity";
    /**
     * Counts the devices that answered; only counts 1 to 4 get a video slot, and later answers
     * still advance the chain but show nothing.
     */
    private int mHaveShown;
    /**
     * Fed only by the delayed message from requestCid; it ignores msg.what and treats any delivery
     * as a timeout, dropping the current device and trying the next.
     */
    private Handler mTimer = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ClientApp.getInstance().unSubscribe();
            subscribeNextDevice();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_multi_live_video);
        EventBus.getDefault().register(this);

        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDevices = new DeviceRepositoryImpl(this).getAllDevices();

        // 开始首个设备的直播流点播
        mHaveShown = 0;
        // -1 so the pre-increment in subscribeNextDevice yields 0 for the first device.
        mCurrentIndex = -1;
        subscribeNextDevice();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void subscribeNextDevice(){
        // Stops once the index points at the last element; with three devices the index goes 0, 1,
        // 2, and then 2 < 2 ends the chain. An empty list ends it at once, since -1 < -1 is false.
        if (mCurrentIndex < (mDevices.size() - 1)) {
            Device device = mDevices.get(++mCurrentIndex);
            subscribe(device);
        }
    }

    private void subscribe(Device device) {
        // Replies are let through for the current SN only, and unSubscribe leaves it. As in the
        // device list, ClientApp logs in (25) with this SN, password and tag once connected.
        ClientApp.getInstance().setCurrentSN(device.getSn());
        ClientApp.getInstance().setCurrentPassword(device.getPassword());
        ClientApp.getInstance().setTAG(TAG);
        if (device.getAddress() != null) {
            // A device without an address is skipped straight away by recursing into
            // subscribeNextDevice, so a run of such devices is passed over in one call.
            ClientApp.connectServer(device.getAddress(), device.getPort());
        } else {
            subscribeNextDevice();
        }
    }


    private void requestCid(String sn) {
        // Two arguments, the SN bytes and the single byte 0xb0; onCommand then looks for a command
        // 51 whose second argument starts with 0xb1.
        Command command = new Command((short) 49, 2);
        command.addArgument(sn.getBytes());
        command.addArgument(new byte[]{(byte) 0xb0});
        ClientApp.getInstance().sendCommand(command);

        // move on to the next device if no answer arrives within 2 seconds
        mTimer.sendEmptyMessageDelayed(110, 2000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        short cmd = command.getCmd();
        // Arguments 2 and 3 form the toast text and, together with argument 4, the fragment's
        // parameters.
        if (cmd == 51) {
            if (command.getArgument(1)[0] == (byte)0xb1) {
                showToastMsg(String.format(Locale.CHINA, "%s-%s",new String(command.getArgument(2)), new String
                        (command.getArgument(3))));
                mHaveShown++;
                if (mHaveShown <= 4) {
                    LiveVideoFragment fragment = LiveVideoFragment
                            .newInstance(new String(command.getArgument(2)), new String(command.getArgument(3)), new String(command.getArgument(4)));
                    // Slots are filled in order of arrival: the first answer goes to video_1, the
                    // fourth to video_4.
                    switch (mHaveShown) {
                        case 1:
                            Utils.showFragment(this, R.id.video_1, fragment);
                            break;
                        case 2:
                            Utils.showFragment(this, R.id.video_2, fragment);
                            break;
                        case 3:
                            Utils.showFragment(this, R.id.video_3, fragment);
                            break;
                        case 4:
                            Utils.showFragment(this, R.id.video_4, fragment);
                            break;
                    }
                }
                // The pending timeout must be cancelled before advancing, or it would later
                // unsubscribe whichever device came next.
                mTimer.removeMessages(110);
                ClientApp.getInstance().unSubscribe();
                subscribeNextDevice();
            }

        } else if (cmd == 28) {
            // Only replies while this screen's tag is set on ClientApp count; subscribe sets that
            // tag for each device.
            if (ClientApp.getInstance().getTAG().equals(TAG)) {
                String msg = new String(command.getArgument(1));
                // The text before the first colon is read as an integer result: 0 leads to
                // requestCid, any other value skips the device. Text without a leading integer
                // makes Integer.valueOf throw.
                String[] strs = msg.split(":");
                int ret = Integer.valueOf(strs[0]);
                if (ret != 0) {
                    showToastMsg(ClientApp.getInstance().getCurrentSN() + ": failed");
                    ClientApp.getInstance().unSubscribe();
                    subscribeNextDevice();
                } else {
                    Log.e("SN===", new String(command.getArgument(0)));
                    // Uses the SN echoed in argument 0, not the one stored on ClientApp.
                    requestCid(new String(command.getArgument(0)));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Ends the whole process after unregistering, not just this screen.
        System.exit(0);
    }
}
