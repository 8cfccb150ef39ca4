package cn.daltetro.common.mainthread;

/**
 * 把任务交给 UI 线程执行。
 */
public interface MainThread {
    void post(Runnable runnable);
}
