/*
 * Turns the viewer SDK's callbacks into EventBus events. Session, presence and configuration
 * changes become StreamerState posts for a cid, and login results become SDKLoginResult posts. One
 * process-wide instance is created lazily from the first Context passed to getInstance. Login
 * results also drive a counter of CONNECTING reports; once it reaches ten, the next result forces
 * a logout and a fresh login instead of being forwarded.
 */
package cn.daltetro.sce.livevideo;

import android.content.Context;
import android.util.Log;

import cn.daltetro.sce.app.ClientApp;

import com.taltavik.rvs.viewer.constant.LoginError;
import com.taltavik.rvs.viewer.constant.LoginState;
import com.taltavik.rvs.viewer.constant.RvsSessionState;
import com.taltavik.rvs.viewer.constant.StreamerConfigState;
import com.taltavik.rvs.viewer.constant.StreamerInfoType;
import com.taltavik.rvs.viewer.constant.StreamerPresenceState;
import com.taltavik.rvs.viewer.ui.ViewerInitHelper;

import org.greenrobot.eventbus.EventBus;

public class LiveVideoViewerHelper extends ViewerInitHelper {
    /**
     * Shared singleton. Once it is set, later getInstance calls ignore their Context argument.
     */
    private static LiveVideoViewerHelper mViewer;
    private LoginListener mLoginListener;
    /**
     * Counts CONNECTING login results since the last CONNECTED result or forced re-login. A
     * DISCONNECT result does not reset it.
     */
    private int connectCount = 0;

    public interface LoginListener {
        void onLoginResult(boolean success);
    }

    public static LiveVideoViewerHelper getInstance(Context context) {
        if (mViewer == null) {
            mViewer = new LiveVideoViewerHelper(context);
        }

        return mViewer;
    }

    private LiveVideoViewerHelper(Context context) {
        super(context);
    }

    @Override
    public void onSessionStateChange(final long cid, RvsSessionState rvsSessionState) {
        // Only CONNECTED and DISCONNECTED are forwarded; any other session state posts nothing.
        if (rvsSessionState == RvsSessionState.CONNECTED) {
            EventBus.getDefault().post(new StreamerState(cid, StreamerState.State.CONNECTED));
        } else if (rvsSessionState == RvsSessionState.DISCONNECTED) {
            EventBus.getDefault().post(new StreamerState(cid, StreamerState.State.DISCONNECTED));
        }
    }

    @Override
    public void onStreamerPresenceState(long cid, StreamerPresenceState streamerPresenceState) {
        // Every presence value other than ONLINE is reported as OFFLINE, so subscribers see just
        // two presence outcomes.
        if (streamerPresenceState == StreamerPresenceState.ONLINE) {
            EventBus.getDefault().post(new StreamerState(cid, StreamerState.State.ONLINE));
        } else {
            EventBus.getDefault().post(new StreamerState(cid, StreamerState.State.OFFLINE));
        }
    }

    @Override
    public void onUpdateCID(long cid) {

    }

    @Override
    public void onLoginResult(LoginState loginState, int i, LoginError loginError) {
        Log.e("视频登陆返回", loginState.toString() + connectCount);
        // Below ten, results are forwarded or counted. At ten, the next result of any kind, even
        // CONNECTED, posts nothing and triggers logout then login. For example, ten CONNECTING
        // reports raise the count to 10, and the eleventh report restarts the login and resets the
        // count to 0.
        if (connectCount < 10) {
            if (LoginState.CONNECTED == loginState) {
                // Success clears the count before it is announced, so a later slow login starts
                // counting from zero.
                connectCount = 0;
                EventBus.getDefault().post(new SDKLoginResult(true));
            } else if (LoginState.DISCONNECT == loginState) {
                EventBus.getDefault().post(new SDKLoginResult(false));
            } else if (LoginState.CONNECTING == loginState) {
                connectCount++;
            }
        }else {
            // 连续连接次数过多时重新登录
            LiveVideoViewerHelper.getInstance(ClientApp.getInstance().getApplicationContext()).logout();
            LiveVideoViewerHelper.getInstance(ClientApp.getInstance().getApplicationContext()).login();
            connectCount = 0;

        }
    }

    public void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    @Override
    public void onStreamerInfoUpdate(long cid, StreamerInfoType streamerInfoType) {

    }

    @Override
    public void onStreamerConfigState(long cid, StreamerConfigState streamerConfigState) {
        // Any config state other than INFOGETSUCCESS is posted as OFFLINE, reusing the same
        // presence states that onStreamerPresenceState posts.
        if (streamerConfigState == StreamerConfigState.INFOGETSUCCESS) {
            EventBus.getDefault().post(new StreamerState(cid, StreamerState.State.ONLINE));
        } else {
            EventBus.getDefault().post(new StreamerState(cid, StreamerState.State.OFFLINE));
        }
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getCompanyID() {
        return "YOUR_COMPANY_ID";
    }

    @Override
    public String getAppID() {
        return "YOUR_APP_ID";
    }

    @Override
    public long getCompanyKey() {
        return 0L; // YOUR_COMPANY_KEY
    }
}
