/*
 * Places a one-to-one video call through RTCServerConnector and shows the remote party's video
 * with the Agora RtcEngine. onCreate asks the connector to call the device, and server
 * notifications come back as command 73 JSON, parsed with Gson. An ANSWER with status READY joins
 * the Agora channel, using the APPID from AgoraRTCManager.registerRsp and the token, line id and
 * uid of the stored callRsp. Engine callbacks post their work back with runOnUiThread to log, to
 * attach the remote renderer on the first decoded frame, or to finish when the peer goes offline.
 * onDestroy hangs up, leaves the channel if one was joined, destroys the engine and unregisters
 * from EventBus.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.ui.customviews.LoggerRecyclerView;
import cn.daltetro.sce.rtc.AgoraRTCManager;
import cn.daltetro.sce.rtc.BaseNotify;
import cn.daltetro.sce.rtc.CallRsp;
import cn.daltetro.sce.rtc.RTCServerConnector;

import com.google.gson.Gson;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoChatViewActivity extends AppCompatActivity {

    private final static String TAG = VideoChatViewActivity.class.getSimpleName();

    private RelativeLayout mRemoteContainer;
    private SurfaceView mRemoteView;
    private LoggerRecyclerView mLogView;

    final private IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Masking with 0xFFFFFFFFL prints the int uid as unsigned, so a uid of -1 is
                    // logged as 4294967295.
                    mLogView.logI("Join channel success, uid: " + (uid & 0xFFFFFFFFL));
                }
            });
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, final int elapsed) {
            Log.e("AgoraRTCManager","onFirstRemoteVideoDecoded !!!!!!!!!---------------");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLogView.logI("First remote video decoded, uid: " + (uid & 0xFFFFFFFFL));
                    // Runs on the UI thread because it adds a view to the container.
                    setupRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLogView.logI("User offline, uid: " + (uid & 0xFFFFFFFFL));
                    // Finishing sends the activity through onDestroy, which hangs up and releases
                    // the engine.
                    finish();
                }
            });
        }
    };
    private RtcEngine mRtcEngine;

    /**
     * Searches the container for a child tagged with this uid and returns if one exists, so a
     * repeated first-frame callback for the same uid does not add a second renderer. Otherwise it
     * creates a renderer, adds it and binds it to the uid. The tag is set last, and the next call
     * looks for it.
     */
    private void setupRemoteVideo(int uid) {
        int count = mRemoteContainer.getChildCount();
        View view = null;
        for (int i = 0; i < count; i++) {
            View v = mRemoteContainer.getChildAt(i);
            // The instanceof test skips children without an Integer tag before the tag is unboxed.
            if (v.getTag() instanceof Integer && ((int) v.getTag()) == uid) {
                view = v;
            }
        }

        if (view != null) {
            return;
        }

        // 我们只支持单呼 所以remote 视频就一个
        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());
        mRemoteContainer.addView(mRemoteView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, 2, uid));
        mRemoteView.setTag(uid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat_view);
        EventBus.getDefault().register(this);
        mRemoteContainer = (RelativeLayout) findViewById(R.id.remote_video_view_container);
        mLogView = (LoggerRecyclerView) findViewById(R.id.log_recycler_view);
        // Starts the call; the answer arrives later as a command 73 in onCommand.
        RTCServerConnector.getInstance(this).callDevice(true);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        if (command.getCmd() == 73) {
            // Argument 0 holds JSON that is read twice: first as BaseNotify to get the
            // notification type, then for ANSWER as CallRsp, which is kept in
            // AgoraRTCManager.callRsp for joinChannel to read.
            String msg = new String(command.getArgument(0));

            Gson gson = new Gson();

            BaseNotify notify = gson.fromJson(msg,BaseNotify.class);

            switch (notify.Notify) {
                case "HANG_UP":

                    this.finish();

                    break;
                case "ANSWER":

                    AgoraRTCManager.callRsp = gson.fromJson(msg,CallRsp.class);

                    // Only READY joins the channel; every other status is just logged and the
                    // activity stays open.
                    switch (AgoraRTCManager.callRsp.Status) {
                        case "BUSY":

                            mLogView.logI("忙线");

                            break;
                        case "OFFLINE":

                            mLogView.logI("不在线");

                            break;
                        case "READY":

                            mLogView.logI("已接通");

                            joinChannel();

                            break;
                        default:

                            mLogView.logI("不可达");

                            break;

                    }
                // ANSWER has no break of its own and reaches this default, which only breaks.
                default:
                    break;

            }
        }
    }

    /**
     * Creates the engine with this activity's event handler and enables video before joining. The
     * channel name is the call's LineId, and the token and uid come from its Object. Any exception
     * is logged and rethrown as a RuntimeException that carries the stack trace.
     */
    private void joinChannel() {
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), AgoraRTCManager.registerRsp.Config.APPID, mRtcEventHandler);

            mRtcEngine.enableVideo();

            mRtcEngine.joinChannel(
                    AgoraRTCManager.callRsp.Object.TOKEN_OR_KEY,
                    AgoraRTCManager.callRsp.LineId,
                    "no use",
                    AgoraRTCManager.callRsp.Object.UID);


        } catch (Exception e) {

            Log.e(TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hangs up whether or not the call was ever answered.
        RTCServerConnector.getInstance(this).hangUp();
        // the engine only exists once the call has been answered
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
        // Called even when no engine was created, because the call may never have reached READY.
        RtcEngine.destroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Ends the call by finishing; all teardown happens in onDestroy.
     */
    public void onCallClicked(View view) {
        finish();
    }


}
