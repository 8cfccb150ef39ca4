/*
 * Base for background jobs: execute hands run to the shared thread pool and returns at once, and
 * subclasses send results back through mMainThread, which posts to the UI thread. Calling execute
 * twice runs the job twice.
 */
package cn.daltetro.common.interactor.base;

import cn.daltetro.common.executor.ThreadExecutor;
import cn.daltetro.common.mainthread.MainThread;
import cn.daltetro.common.mainthread.MainThreadImpl;

public abstract class AbstractInteractor implements Interactor {
    protected MainThread mMainThread = MainThreadImpl.getInstance();

    /**
     * 业务本身，在后台线程上运行。
     */
    public abstract void run();

    @Override
    public void execute() {
        ThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                AbstractInteractor.this.run();
            }
        });
    }
}
