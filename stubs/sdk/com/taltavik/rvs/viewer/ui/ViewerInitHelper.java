/*
 * Plain stand-in for the RVS viewer SDK (no registry serves it): only the members this app
 * calls. There is no video server: login and logout report their result at once, a streamer
 * that the Viewer connects to while logged in comes online and its session connects, and
 * GLMediaView shows a plain surface. Callbacks arrive on the UI thread, posted, as an SDK's
 * arrive on its own thread.
 */
package com.taltavik.rvs.viewer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltavik.rvs.viewer.constant.LoginError;
import com.taltavik.rvs.viewer.constant.LoginState;
import com.taltavik.rvs.viewer.constant.RvsSessionState;
import com.taltavik.rvs.viewer.constant.StreamerConfigState;
import com.taltavik.rvs.viewer.constant.StreamerInfoType;
import com.taltavik.rvs.viewer.constant.StreamerPresenceState;

import java.util.HashSet;
import java.util.Set;

public abstract class ViewerInitHelper {
    private static ViewerInitHelper sHelper;
    private static final Set<Long> sConnectedCids = new HashSet<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mLoggedIn;

    protected ViewerInitHelper(Context context) {
        sHelper = this;
    }

    public void login() {
        mLoggedIn = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onLoginResult(LoginState.CONNECTED, 0, LoginError.NONE);
            }
        });
    }

    public void logout() {
        mLoggedIn = false;
        for (final long cid : sConnectedCids) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSessionStateChange(cid, RvsSessionState.DISCONNECTED);
                }
            });
        }
        sConnectedCids.clear();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onLoginResult(LoginState.DISCONNECT, 0, LoginError.NONE);
            }
        });
    }

    /**
     * Used by Viewer.connectStreamer: connects the streamer's session when logged in.
     */
    public static boolean connectStreamer(final long cid) {
        final ViewerInitHelper helper = sHelper;
        if (helper == null || !helper.mLoggedIn) {
            return false;
        }
        sConnectedCids.add(cid);
        helper.mHandler.post(new Runnable() {
            @Override
            public void run() {
                helper.onStreamerPresenceState(cid, StreamerPresenceState.ONLINE);
                helper.onStreamerConfigState(cid, StreamerConfigState.INFOGETSUCCESS);
                helper.onSessionStateChange(cid, RvsSessionState.CONNECTED);
            }
        });
        return true;
    }

    static boolean isConnected(long cid) {
        return sConnectedCids.contains(cid);
    }

    public abstract void onSessionStateChange(long cid, RvsSessionState state);

    public abstract void onStreamerPresenceState(long cid, StreamerPresenceState state);

    public abstract void onUpdateCID(long cid);

    public abstract void onLoginResult(LoginState state, int code, LoginError error);

    public abstract void onStreamerInfoUpdate(long cid, StreamerInfoType type);

    public abstract void onStreamerConfigState(long cid, StreamerConfigState state);

    public abstract String getLicense();

    public abstract String getCompanyID();

    public abstract String getAppID();

    public abstract long getCompanyKey();
}
