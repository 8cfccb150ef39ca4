package cn.daltetro.sce.app;

import org.greenrobot.eventbus.EventBus;

/**
 * Test host harness: Robolectric uses this in place of ClientApp and calls onTerminate after
 * each test, where ClientApp's exit() would end the test JVM.
 */
public class TestClientApp extends ClientApp {
    @Override
    public void onTerminate() {
        EventBus.getDefault().unregister(this);
    }
}
