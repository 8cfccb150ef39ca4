package cn.daltetro.sce.app;

import cn.daltetro.sce.rtc.AgoraRTCManager;
import cn.daltetro.sce.rtc.RTCServerConnector;
import cn.daltetro.sce.storage.DatabaseOpenHelper;
import cn.daltetro.sce.storage.SimpleSharedPreference;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Test host harness: Robolectric uses this in place of ClientApp and calls onTerminate after
 * each test, where ClientApp's exit() would end the test JVM. Instead the process-wide state
 * that a real process would lose with it (the sockets, the session, the call state, the database
 * helper and the event bus subscribers) is dropped, so each test starts as a new process does.
 */
public class TestClientApp extends ClientApp {
    @Override
    public void onCreate() {
        super.onCreate();
        // The call platform's stand-in runs on this machine.
        SimpleSharedPreference.getInstance(this).put(RTCServerConnector.SERVER_IP, "127.0.0.1");
    }

    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        closeServer();
        sessionId = null;
        RTCServerConnector.getInstance(this).close();
        AgoraRTCManager.newInstance().leaveChannel(false);
        AgoraRTCManager.registerRsp = null;
        AgoraRTCManager.callRsp = null;
        AgoraRTCManager.isOutgoing = false;
        AgoraRTCManager.isInChannel = false;
        try {
            reset(RTCServerConnector.class, "sServerConnector");
            reset(AgoraRTCManager.class, "instance");
            DatabaseOpenHelper.getInstance(this).close();
            reset(DatabaseOpenHelper.class, "sInstance");
            reset(EventBus.class, "defaultInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reset(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
