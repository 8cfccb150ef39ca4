/*
 * Process-wide singleton over a cached thread pool: post hands each Runnable to the pool, which
 * reuses an idle thread or starts a new one, and returns immediately.
 */
package cn.daltetro.common.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程上执行任务，调用线程不等待。
 */
public class ThreadExecutor {
    private static final ThreadExecutor sInstance = new ThreadExecutor();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadExecutor getInstance() {
        return sInstance;
    }

    public void post(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
