/*
 * Lazily created singleton whose Handler is bound to the main looper, so post runs each Runnable
 * on the UI thread whichever thread calls it.
 */
package cn.daltetro.common.mainthread;

import android.os.Handler;
import android.os.Looper;

public class MainThreadImpl implements MainThread {
    private static MainThreadImpl sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static synchronized MainThreadImpl getInstance() {
        if (sInstance == null) {
            sInstance = new MainThreadImpl();
        }
        return sInstance;
    }

    @Override
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
