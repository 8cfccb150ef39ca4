package cn.daltetro.sce;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.message.AudioRecorder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import stubs.DeviceServer;

/**
 * Test helper: logs the app in to a device of the stand-in over the device socket, as the device
 * screen does when it opens, and stands in for the phone's microphone.
 */
public class Devices {
    public static class LoginWatcher {
        volatile boolean mLoggedIn;

        @Subscribe
        public void onCommand(Command cmd) {
            mLoggedIn |= cmd.getCmd() == 28 && new String(cmd.getArgument(1)).startsWith("0:");
        }
    }

    public static void open(String sn, String password) throws Exception {
        final LoginWatcher watcher = new LoginWatcher();
        EventBus.getDefault().register(watcher);
        ClientApp.getInstance().setCurrentSN(sn);
        ClientApp.getInstance().setCurrentPassword(password);
        ClientApp.connectServer("127.0.0.1", String.valueOf(DeviceServer.PORT));
        Waits.until("login to " + sn, () -> watcher.mLoggedIn);
        EventBus.getDefault().unregister(watcher);
        ClientApp.getInstance().setDeviceStatus(sn, DeviceServer.device(sn).status);
    }

    /** Writes what the microphone heard into the file the app's recorder is recording to. */
    public static void speak(byte[] sound) throws Exception {
        Field path = AudioRecorder.class.getDeclaredField("mCurrentFilePath");
        path.setAccessible(true);
        try (FileOutputStream out = new FileOutputStream((String) path.get(AudioRecorder.getInstance()))) {
            out.write(sound);
        }
    }
}
