package cn.daltetro.sce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the main looper until a condition holds, for work that other threads (the
 * executor, the socket reader) hand back to the UI thread. The looper's clock moves on faster
 * than the time waited, so the app's own timers (time-outs of up to 20 s) run within the wait.
 */
public class Waits {
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
