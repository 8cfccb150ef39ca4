/*
 * Shows a live camera stream in a GLMediaView, passes link results and taps on to a host listener,
 * and adds snapshot, timed recording, microphone and optional room-join controls. The camera id
 * and credentials travel as fragment arguments and reach the presenter in onStart. The presenter
 * answers through bindStreamer, which opens the stream. onStop closes the stream and ends any
 * recording, while onDestroyView stops the presenter. Recording shows an overlay driven by a
 * CountDownTimer whose onFinish ends the recording.
 */
package cn.daltetro.sce.presentation.ui.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.presenters.LiveVideoPresenter;
import cn.daltetro.sce.presentation.presenters.impl.LiveVideoPresenterImpl;
import cn.tee3.avd.Room;
import cn.tee3.avd.User;

import com.taltavik.rvs.viewer.ui.AbstractMediaView;
import com.taltavik.rvs.viewer.ui.GLMediaView;

import java.util.Locale;
import java.util.UUID;

/**
 * Acts as the presenter's view, the container's click and long-click handler, and the media view's
 * link-status listener, so all these callbacks land in this one object.
 */
public class LiveVideoFragment extends Fragment implements LiveVideoPresenter.View, View.OnClickListener, GLMediaView.LinkCameraStatusListener,View.OnLongClickListener {
    private static final String ARGUMENT_KEY_CID = "CID";
    private static final String ARGUMENT_KEY_USERNAME = "USERNAME";
    private static final String ARGUMENT_KEY_PASSWORD = "PASSWORD";
    private LiveVideoPresenter mLiveVideoPresenter;
    private LiveVideoListener mListener;
    private GLMediaView mLiveVideoView;
    private TextView mRecordingTimeTextView;
    private ImageView mRecordingIndicatorImageView;
    private View mRecordingBackgroundView;
    private CountDownTimer mRecordingTimer;
    /**
     * Set only by joinRoom; leaveRoom expects a successful joinRoom to have stored a room here
     * first.
     */
    Room room;

    public LiveVideoFragment() {
        // Do nothing
    }

    public void setLiveVideoListener(LiveVideoListener listener) {
        mListener = listener;
    }

    /**
     * All three values are kept as strings; onStart later parses the cid with Long.valueOf, so it
     * must be a decimal long or onStart throws NumberFormatException.
     */
    public static LiveVideoFragment newInstance(String cid, String username, String password) {
        LiveVideoFragment liveVideoFragment = new LiveVideoFragment();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_KEY_CID, cid);
        args.putString(ARGUMENT_KEY_USERNAME, username);
        args.putString(ARGUMENT_KEY_PASSWORD, password);
        liveVideoFragment.setArguments(args);
        return liveVideoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_livevideo, container, false);
        mLiveVideoView = (GLMediaView) view.findViewById(R.id.livevideo_view);

        RelativeLayout liveVideoContainerLayout = (RelativeLayout) view.findViewById(R.id.livevideo_container);
        mRecordingTimeTextView = (TextView) view.findViewById(R.id.recording_time);
        mRecordingIndicatorImageView = (ImageView) view.findViewById(R.id.recording_indicator);
        mRecordingBackgroundView = view.findViewById(R.id.recording_bg);


        liveVideoContainerLayout.setOnClickListener(this);
        liveVideoContainerLayout.setOnLongClickListener(this);
        /*
         * 不自动打开视频
         */
        mLiveVideoView.autoOpenLiveVideo(false);
        // Link progress goes to this fragment, which tells the host.
        mLiveVideoView.setOnLinkCameraStatusListener(this);
        mLiveVideoView.setVideoRenderType(AbstractMediaView.VideoRenderType.FIT_XY);
        // Created here rather than in onStart, so the same presenter receives start again on every
        // onStart until onDestroyView stops it.
        mLiveVideoPresenter = new LiveVideoPresenterImpl(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        long cid = Long.valueOf(getArguments().getString(ARGUMENT_KEY_CID));
        String username = getArguments().getString(ARGUMENT_KEY_USERNAME);
        String password = getArguments().getString(ARGUMENT_KEY_PASSWORD);
        mLiveVideoPresenter.start(cid, username, password);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ending the recording first cancels its timer and hides the overlay before the stream it
        // records from is closed.
        if (mLiveVideoView.isRecordingVideo()) {
            stopRecording();
        }
        Log.e("视频","closeLiveVideo");
        mLiveVideoView.closeLiveVideo();
        mLiveVideoView.setKeepScreenOn(false);
    }

    /**
     * Does what onStop does without the lifecycle call, so the host can close the stream while the
     * fragment stays attached.
     */
    public void stop(){

        if (mLiveVideoView.isRecordingVideo()) {
            stopRecording();
        }
        mLiveVideoView.closeLiveVideo();
        mLiveVideoView.setKeepScreenOn(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLiveVideoPresenter.stop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_livevideo, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onLiveVideoClicked();
        }
    }

    /**
     * Called by the presenter after start. Any exception from binding or opening is printed and
     * swallowed, and then keep-screen-on is never set.
     */
    @Override
    public void bindStreamer(long cid) {

        try {
            mLiveVideoView.bindCid(cid, 0);
            Log.e("视频","openLiveVideo:"+cid);
            mLiveVideoView.openLiveVideo();
            mLiveVideoView.setKeepScreenOn(true);
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    @Override
    public void startToLink() {

    }

    /**
     * Forwards the media view's link success to the host, if one is set.
     */
    @Override
    public void linkSucces() {
        if(mListener!=null){
            mListener.onLinkSucess();
        }

    }

    /**
     * Only the fact of failure reaches the host; the linkCameraError detail is dropped here.
     */
    @Override
    public void linkFailed(AbstractMediaView.LinkCameraError linkCameraError) {
        if(mListener!=null){
            mListener.onLinkFailed();
        }
    }

    public interface LiveVideoListener {
        void showText(int id);

        void onLiveVideoClicked();

        void showStartRecordingIcon();

        void showStopRecordingIcon();

        void onLinkSucess();

        void onLinkFailed();
    }

    /**
     * Room.obtain may return null, and then nothing happens and room stays null. DTLS media is
     * turned off before joining with the app's current user name.
     */
    public void joinRoom(final String mCid){
        room = Room.obtain(mCid);
        if (room==null){
            return;
        }
        room.setOption(Room.Option.ro_media_use_dtls, "false");
        User mUser = new User("userId", ClientApp.getInstance().getUserName(), "");
        room.join(mUser, "", new Room.JoinResultListener() {
            @Override
            public void onJoinResult(int result) {
                // A result of 0 shows the opened text through the listener. Every other result is
                // logged, and 404, 1014 and 1016 first get their own log line.
                if (result == 0) {
                    //加入房间成功
                    mListener.showText(R.string.fragment_livevideo_is_open);
                } else {
                    if (result == 404) {
                        Log.e("加入房间失败","会议号错误！！！");
                    } else if (result == 1014 || result == 1016) {
                        Log.e("连接失败","请检查网络!!!");
                    }
                    Log.e("开启视频",""+result);

                }
            }
        });
    }

    /**
     * Leaves with code 0 and then releases the room through Room.destoryRoom.
     */
    public void leaveRoom(){

        room.leave(0);
        Room.destoryRoom(room);
    }






    public boolean isRecordingVideo(){
        return mLiveVideoView.isRecordingVideo();
    }

    /**
     * A random UUID file name keeps repeated snapshots from overwriting each other in the current
     * SN's picture folder. The listener must be set, since it is called without a null check.
     */
    public void capturePicture() {
        String fileName = UUID.randomUUID().toString() + ".jpg";
        String filePath = LocalStorageDirectory.getFileLocalPath(ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.PICTURE, fileName);
        if (mLiveVideoView.takeCapture(filePath)) {
            mListener.showText(R.string.fragment_livevideo_take_picture_sucess);
        } else {
            mListener.showText(R.string.fragment_livevideo_take_picture_failed);
        }
    }

    /**
     * Acts as a single record button: a call while recording stops it, otherwise it starts a
     * recording of recordingSeconds.
     */
    public void toggleRecordingState(int recordingSeconds,boolean isUpTimer) {
        if (mLiveVideoView.isRecordingVideo()) {
            stopRecording();
        } else {
            startRecording(recordingSeconds,isUpTimer);
        }
    }

    /**
     * 语音开关
     * @param isMuted 是否静音
     */
    public void toggleMic(boolean isMuted){
        // When true, playback sound is turned off and sending and receiving audio starts; a
        // NullPointerException from that start is printed and ignored. When false, both steps are
        // reversed.
        if(isMuted){
            mLiveVideoView.soundOff();
            try {
                mLiveVideoView.startSendRevAudio();
            }catch (NullPointerException e){
                e.printStackTrace();
            }
        }else{
            mLiveVideoView.soundOn();
            mLiveVideoView.stopSendRevAudio();
        }
    }

    private void startRecording(int recordingSeconds, final boolean isUpTimer) {
        // A second start while recording only shows the already-recording text and leaves the
        // running timer alone.
        if (mLiveVideoView.isRecordingVideo()) {
            if (mListener != null) {
                mListener.showText(R.string.fragment_livevideo_is_recording);
            }
        } else {
            //生成录像地址
            String recordId = DateAndTime.getTimeInFormat(DateAndTime.Format.HHMMSS_NO_COLON);
            // The file is named after the current time as HHMMSS with an .mp4 suffix, stored in
            // the current SN's video folder.
            String filePath = LocalStorageDirectory.getFileLocalPath(ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.RECORD_VIDEO, recordId + ".mp4");
            mLiveVideoView.startRecordVideo(filePath);
            mRecordingTimeTextView.setVisibility(View.VISIBLE);
            mRecordingIndicatorImageView.setVisibility(View.VISIBLE);
            mRecordingBackgroundView.setVisibility(View.VISIBLE);


            // Splits the length into the start label, for example 75 gives 1 minute and 15
            // seconds, shown as 01:15. A count-up timer always starts from 00:00.
            int minute = recordingSeconds / 60;
            int second = recordingSeconds - minute * 60;
            if(isUpTimer){
                minute = 0;
                second = 0;
            }
            mRecordingTimeTextView.setText(String.format(Locale.CHINA, "%02d:%02d", minute,second));
            // Runs for recordingSeconds seconds in one-second ticks, in both modes. The length
            // only sets when onFinish ends the recording; in count-up mode the label counts
            // elapsed time.
            mRecordingTimer = new CountDownTimer(recordingSeconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Each tick flips the red indicator between visible and invisible, which makes
                    // it blink once per second.
                    if (mRecordingIndicatorImageView.getVisibility() == View.INVISIBLE) {
                        mRecordingIndicatorImageView.setVisibility(View.VISIBLE);
                    } else {
                        mRecordingIndicatorImageView.setVisibility(View.INVISIBLE);
                    }
                    // The label text is the only counter state: each tick parses mm:ss back out,
                    // steps it and writes it back, so the text must keep this format.
                    String[] time = mRecordingTimeTextView.getText().toString().split(":");
                    int minutes = Integer.valueOf(time[0]);
                    int seconds = Integer.valueOf(time[1]);
                    if(isUpTimer){
                        // Counting up rolls 00:59 over to 01:00.
                        if(seconds >= 59){
                            minutes ++;
                            seconds = 0;
                        }else{
                            seconds++;
                        }
                        // Once minutes reach 59 the count-up label wraps back to 00:00.
                        if(minutes >= 59){
                            minutes =0;
                            seconds =0;
                        }

                    }else{
                        // Counting down borrows a minute, so 01:00 becomes 00:59.
                        if(seconds <= 0){
                            minutes --;
                            seconds = 59;
                        }else{
                            seconds--;
                        }
                    }
                    mRecordingTimeTextView.setText(String.format(Locale.CHINA, "%02d:%02d",minutes,seconds));
                }

                @Override
                public void onFinish() {
                    stopRecording();
                }
            };

            mRecordingTimer.start();
            if (mListener != null) {
                mListener.showStopRecordingIcon();
            }

        }
    }

    /**
     * Acts only while the view reports recording, so a repeat call does nothing. mRecordingTimer
     * was set by the startRecording call that began the recording.
     */
    private void stopRecording() {
        if (mLiveVideoView.isRecordingVideo()) {
            mRecordingTimer.cancel();
            mRecordingTimeTextView.setVisibility(View.INVISIBLE);
            mRecordingIndicatorImageView.setVisibility(View.INVISIBLE);
            mRecordingBackgroundView.setVisibility(View.INVISIBLE);
            mLiveVideoView.stopRecordVideo();
            if (mListener != null) {
                mListener.showStartRecordingIcon();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // A long press always starts an 11-second countdown recording, labelled 00:11. Returning
        // true consumes the press, so a plain click is not also sent to the listener.
        startRecording(11,false);
        return true;
    }
}
