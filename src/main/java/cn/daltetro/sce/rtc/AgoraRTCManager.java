/*
 * Runs one voice session on RtcEngine, using the call data the signalling connector stores in the
 * static fields. joinChannel builds the engine from registerRsp's app id and joins the channel
 * named by callRsp.LineId, using callRsp's token and uid. leaveChannel tears the engine down and
 * can also tell the server to hang up. The engine callbacks set isInChannel when the join succeeds
 * and end the call when a remote user goes offline or an error occurs. autoHangUp, called once a
 * minute, ends a call after 120 counted minutes.
 */
package cn.daltetro.sce.rtc;

import android.content.Context;
import android.util.Log;

import cn.daltetro.sce.app.ClientApp;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

public class AgoraRTCManager {
    public static final String TAG = "AgoraRTCManager";

    /**
     * Filled from the server's RECEIPT notification; joinChannel reads Config.APPID from it.
     */
    public static RegisterRsp registerRsp;
    /**
     * Holds the call being set up or held; hangUp sends its CallId.
     */
    public static CallRsp callRsp;
    public static boolean isInChannel;
    public static boolean isOutgoing;

    private RtcEngine mRtcEngine;

    private static AgoraRTCManager instance;

    /**
     * Creates the shared instance on the first call and returns that instance on every later call.
     */
    public static AgoraRTCManager newInstance() {
        if (instance == null) {
            instance = new AgoraRTCManager();
        }
        return instance;
    }

    public void joinChannel(Context context) {
        try {
            // Leaving first also sends a hang-up for whatever call callRsp holds at this moment.
            if (AgoraRTCManager.isInChannel) {
                leaveChannel(true);
            }
            // If an engine already exists, for example because a join has not yet reached
            // onJoinChannelSuccess, nothing is joined.
            if (mRtcEngine == null) {
                mRtcEngine = RtcEngine.create(context, AgoraRTCManager.registerRsp.Config.APPID, mRtcEventHandler);
                mRtcEngine.joinChannel(AgoraRTCManager.callRsp.Object.TOKEN_OR_KEY, AgoraRTCManager.callRsp.LineId, "no use", AgoraRTCManager.callRsp.Object.UID);
            }
        } catch (Exception e) {
            // Failures here, such as a missing registerRsp or callRsp, are only logged, so
            // isInChannel stays false.
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public void leaveChannel(boolean sendHangUpReq) {
        Log.e(TAG, "leave channel");
        // isOutgoing is cleared even when no engine exists. Teardown and the isInChannel reset
        // happen only while an engine is held.
        isOutgoing = false;
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
            // Destroying the engine lets the next joinChannel create a new one with the current
            // app id.
            RtcEngine.destroy();
            mRtcEngine = null;
            AgoraRTCManager.isInChannel = false;
        }
        // Also a call not yet answered, so the other side stops ringing.
        if (sendHangUpReq) {
            RTCServerConnector.getInstance(ClientApp.getInstance()).hangUp();
        }
    }

    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onUserOffline(final int uid, final int reason) {
            Log.e(TAG, "onUserOffline");
            leaveChannel(true);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Resets the minute counter, so the limit in autoHangUp is counted from this join.
            haveInChannelInMinutes = 0;
            AgoraRTCManager.isInChannel = true;
            Log.e(TAG, "onJoinChannelSuccess");
            super.onJoinChannelSuccess(channel, uid, elapsed);
            // Speakerphone is set on every join, because each call gets a new engine.
            mRtcEngine.setEnableSpeakerphone(true);
        }

        @Override
        public void onError(int err) {
            super.onError(err);
            Log.e(TAG, "RTC Error: " + err);
            leaveChannel(true);
        }
    };

    // 每隔一分钟调用一次
    public void autoHangUp() {
        if(AgoraRTCManager.isInChannel) {
            // Pre-increment means the 121st tick after a join makes the count 121, which is above
            // 120, so the channel is left.
            if (++haveInChannelInMinutes > 120) { // 最多允许通话两个小时
                leaveChannel(true);
            }
        }
    }

    /**
     * Static count of minutes in the channel, reset only by a successful join.
     */
    private static int haveInChannelInMinutes = 0;
}
