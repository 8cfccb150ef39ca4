/*
 * Plain stand-in for the Agora RTC SDK's media engine (no registry serves the SDK): only the
 * members this app calls. It carries no audio or video. Engines that join the same channel
 * meet in this process: each one hears through its handler that it joined, that another has
 * left, and, when both have video on, that the other's first video frame arrived. Callbacks
 * arrive on the engine's own thread, as the SDK's do.
 */
package io.agora.rtc;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtcEngine {
    private static final Map<String, List<RtcEngine>> sChannels = new HashMap<>();
    private static final ExecutorService sCallbacks = Executors.newSingleThreadExecutor();

    private final IRtcEngineEventHandler mHandler;
    private String mChannel;
    private int mUid;
    private boolean mVideo;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("no app id");
        }
        return new RtcEngine(handler);
    }

    /** Nothing to release here: an engine leaves its channel with leaveChannel. */
    public static synchronized void destroy() {
    }

    public static SurfaceView CreateRendererView(Context context) {
        SurfaceView view = new SurfaceView(context);
        view.setBackgroundColor(Color.DKGRAY);
        return view;
    }

    public int enableVideo() {
        mVideo = true;
        return 0;
    }

    public int setEnableSpeakerphone(boolean on) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int joinChannel(String token, final String channel, String optionalInfo, final int uid) {
        List<RtcEngine> others;
        synchronized (sChannels) {
            if (mChannel != null) {
                return -1;
            }
            mChannel = channel;
            mUid = uid;
            List<RtcEngine> members = sChannels.get(channel);
            if (members == null) {
                members = new ArrayList<>();
                sChannels.put(channel, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        post(this, new Runnable() {
            @Override
            public void run() {
                mHandler.onJoinChannelSuccess(channel, uid, 0);
            }
        });
        for (RtcEngine other : others) {
            firstFrame(this, other);
            firstFrame(other, this);
        }
        return 0;
    }

    public int leaveChannel() {
        List<RtcEngine> others;
        synchronized (sChannels) {
            if (mChannel == null) {
                return 0;
            }
            List<RtcEngine> members = sChannels.get(mChannel);
            members.remove(this);
            others = new ArrayList<>(members);
            if (members.isEmpty()) {
                sChannels.remove(mChannel);
            }
            mChannel = null;
        }
        for (final RtcEngine other : others) {
            final int uid = mUid;
            post(other, new Runnable() {
                @Override
                public void run() {
                    other.mHandler.onUserOffline(uid, 0);
                }
            });
        }
        return 0;
    }

    /** The viewer sees the sender's first frame when both have video on. */
    private static void firstFrame(final RtcEngine viewer, final RtcEngine sender) {
        if (viewer.mVideo && sender.mVideo) {
            final int uid = sender.mUid;
            post(viewer, new Runnable() {
                @Override
                public void run() {
                    viewer.mHandler.onFirstRemoteVideoDecoded(uid, 640, 480, 0);
                }
            });
        }
    }

    private static void post(RtcEngine engine, Runnable callback) {
        if (engine.mHandler != null) {
            sCallbacks.execute(callback);
        }
    }
}
