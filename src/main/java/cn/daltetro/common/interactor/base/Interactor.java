package cn.daltetro.common.interactor.base;

public interface Interactor {
    /**
     * 在后台线程上执行业务，结果回调在 UI 线程。
     */
    void execute();
}
