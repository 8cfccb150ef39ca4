/*
 * Holds a single status value for the whole process in a lazily created singleton. The status
 * starts as STATUS_FORCE_KILLED, so needProtectApp returns true until a caller sets another value
 * such as STATUS_NORMAL. A new process therefore starts in the protected state.
 */
package cn.daltetro.sce.app;

public class AppStatusManager {

    public static final int STATUS_NORMAL = 9999;
    public static final int STATUS_FORCE_KILLED = -1;
    private static final String TAG = AppStatusManager.class.getName();
    private int mAppStatus = STATUS_FORCE_KILLED;

    private AppStatusManager() {

    }

    public static AppStatusManager getInstance() {
        return SingletonHolder.instance;
    }

    public int getAppStatus() {
        return mAppStatus;
    }

    public void setAppStatus(int appStatus) {
        mAppStatus = appStatus;
    }

    /**
     * 判断app是否需要保护重启
     *
     * @return true 需要
     */
    public boolean needProtectApp() {
        return mAppStatus == STATUS_FORCE_KILLED;
    }

    private static class SingletonHolder {
        private static AppStatusManager instance = new AppStatusManager();
    }
}
