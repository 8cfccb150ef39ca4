package cn.daltetro.sce.app;

import cn.daltetro.sce.storage.DatabaseOpenHelper;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Test host harness: Robolectric uses this in place of ClientApp and calls onTerminate after
 * each test, where ClientApp's exit() would end the test JVM. Instead the process-wide state
 * that a real process would lose with it (the socket, the session, the database helper and the
 * event bus subscribers) is dropped, so each test starts as a new process does.
 */
public class TestClientApp extends ClientApp {
    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
        closeServer();
        sessionId = null;
        try {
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
