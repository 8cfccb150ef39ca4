/*
 * Immutable event value telling whether the video SDK login succeeded.
 */
package cn.daltetro.sce.livevideo;

/**
 * 视频 SDK 登录结果的事件
 */
public class SDKLoginResult {
    private boolean mSuccess;

    public SDKLoginResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
