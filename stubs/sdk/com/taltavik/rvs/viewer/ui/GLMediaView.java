/*
 * Plain stand-in for the RVS viewer SDK's video view (no registry serves it): only the members
 * this app calls. It decodes nothing: an opened stream shows as a dark surface. Opening links
 * when the bound streamer's session is connected (see ViewerInitHelper); a capture writes a
 * picture of the surface as JPEG, and a recording writes a clip file when it stops. Link
 * callbacks arrive posted on the UI thread. The streamer's side of the links is
 * sViewerCountListener: the device stand-in hears there how many views link to a cid.
 */
package com.taltavik.rvs.viewer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GLMediaView extends AbstractMediaView {
    private static final int STREAM_COLOR = Color.rgb(40, 48, 56);
    // An empty MP4: the file type box alone.
    private static final byte[] CLIP = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm'};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LinkCameraStatusListener mLinkListener;
    private RenderPostionCallBack mRenderCallBack;
    private VideoRenderType mRenderType = VideoRenderType.FIT_XY;
    private boolean mAutoOpen;
    private long mCid = -1;
    private boolean mOpen;
    private String mRecordPath;
    private boolean mSoundOn;
    private boolean mSendingAudio;

    /** Told a cid's number of open links each time one opens or closes. */
    public interface ViewerCountListener {
        void onViewerCount(long cid, int count);
    }

    public static volatile ViewerCountListener sViewerCountListener;
    private static final Map<Long, Integer> sViewers = new HashMap<>();

    private static synchronized void countViewer(long cid, int change) {
        Integer count = sViewers.get(cid);
        int now = (count == null ? 0 : count) + change;
        sViewers.put(cid, now);
        ViewerCountListener listener = sViewerCountListener;
        if (listener != null) {
            listener.onViewerCount(cid, now);
        }
    }

    public interface LinkCameraStatusListener {
        void startToLink();

        void linkSucces();

        void linkFailed(AbstractMediaView.LinkCameraError error);
    }

    public interface RenderPostionCallBack {
        void setRenderPos(int left, int top, int right, int displayHeight);

        void onTapup();
    }

    public GLMediaView(Context context) {
        this(context, null);
    }

    public GLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void autoOpenLiveVideo(boolean autoOpen) {
        mAutoOpen = autoOpen;
    }

    public void setOnLinkCameraStatusListener(LinkCameraStatusListener listener) {
        mLinkListener = listener;
    }

    public void setRenderPostionCallBack(RenderPostionCallBack callBack) {
        mRenderCallBack = callBack;
    }

    public void setVideoRenderType(AbstractMediaView.VideoRenderType type) {
        mRenderType = type;
    }

    public void bindCid(long cid, int cameraIndex) {
        mCid = cid;
        if (mAutoOpen) {
            openLiveVideo();
        }
    }

    public void openLiveVideo() {
        final LinkCameraStatusListener listener = mLinkListener;
        final LinkCameraError error = mCid < 0 ? LinkCameraError.NOT_BOUND
                : ViewerInitHelper.isConnected(mCid) ? null : LinkCameraError.STREAMER_NOT_CONNECTED;
        if (mOpen != (error == null)) {
            countViewer(mCid, mOpen ? -1 : 1);
        }
        mOpen = error == null;
        setBackgroundColor(mOpen ? STREAM_COLOR : Color.BLACK);
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.startToLink();
                if (error == null) {
                    listener.linkSucces();
                } else {
                    listener.linkFailed(error);
                }
            }
        });
    }

    public void closeLiveVideo() {
        if (isRecordingVideo()) {
            stopRecordVideo();
        }
        if (mOpen) {
            countViewer(mCid, -1);
        }
        mOpen = false;
        mSendingAudio = false;
        setBackgroundColor(Color.BLACK);
    }

    /**
     * Writes the current picture to jpgPath; false when no stream is open or the file fails.
     */
    public boolean takeCapture(String jpgPath) {
        if (!mOpen) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(STREAM_COLOR);
        try (FileOutputStream out = new FileOutputStream(jpgPath)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    public boolean startRecordVideo(String mp4Path) {
        if (!mOpen || isRecordingVideo()) {
            return false;
        }
        mRecordPath = mp4Path;
        return true;
    }

    public void stopRecordVideo() {
        if (mRecordPath == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(mRecordPath)) {
            out.write(CLIP);
        } catch (IOException ignored) {
        }
        mRecordPath = null;
    }

    public boolean isRecordingVideo() {
        return mRecordPath != null;
    }

    public void soundOn() {
        mSoundOn = true;
    }

    public void soundOff() {
        mSoundOn = false;
    }

    public void startSendRevAudio() {
        mSendingAudio = mOpen;
    }

    public void stopSendRevAudio() {
        mSendingAudio = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && mRenderCallBack != null) {
            mRenderCallBack.setRenderPos(0, 0, right - left, bottom - top);
        }
    }
}
