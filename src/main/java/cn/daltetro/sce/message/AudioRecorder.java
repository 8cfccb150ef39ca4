/*
 * Records microphone audio as AMR_NB into a given file through one shared instance, with a
 * countdown that caps the length. The countdown's half-second ticks report the remaining seconds
 * and a sound level to the listener and track the elapsed time; when it runs out it calls
 * stopRecording. stopRecording hands the file path and elapsed seconds to the listener, while
 * cancel deletes the file without a callback. Both end paths go through release, which clears the
 * prepared flag, so only the first of them takes effect.
 */
package cn.daltetro.sce.message;

import android.media.MediaRecorder;
import android.os.CountDownTimer;

import java.io.File;

/**
 * 音频录制器，封装了对MediaRecorder的调用
 */
public class AudioRecorder {
    private MediaRecorder mMediaRecorder;
    private String mCurrentFilePath; //音频文件路径
    private boolean mRecorderisPrepared; //是否可以进行录音

    private AudioStateListener mListener;//用于将状态（开始、停止等）和时间变化回调给外部

    private CountDownTimer mCountDownTimer;
    private int mMaxRecordingTime;//单次录音的最长时间
    private int mRealRecordingTime; //实际录音用时（秒）

    public void setOnAudioStateListener(AudioStateListener mListener) {
        this.mListener = mListener;
    }

    public interface AudioStateListener {
        /**
         * 录音已开始
         */
        public void wellPrepared();

        /**
         * 更新倒计时时间及声纹图
         * @param leftTime 剩余时间
         * @param level    当前的声纹图级别
         */
        public void updateTimeAndSoundLevel(int leftTime, int level);

        /**
         * 录音完成
         * @param realRecordingTime 录音用时（时间以秒计）
         */
        public void finish(String audioName, int realRecordingTime);
    }

    private static AudioRecorder sInstance;

    public static AudioRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRecorder();
        }
        return sInstance;
    }

    /**
     * Set the listener first: ticks and finish call it without a null check. If configuring,
     * preparing or starting throws, the prepared flag stays false and no timer is created, so
     * later cancel or stopRecording calls do nothing.
     */
    public void startRecording(String filePath, int maxRecordingTime) {
        try {
            mCurrentFilePath = filePath;
            mMaxRecordingTime = maxRecordingTime;

            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setOutputFile(mCurrentFilePath); /*设置输出文件*/
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);/*设置MediaRecorder的音频源为麦克风*/
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); /*设置输出格式*/
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); /*设置音频的编码为AMR_NB*/
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            //倒计时开始
            mCountDownTimer = new CountDownTimer(mMaxRecordingTime * 1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division floors, so 45500 ms left reads as 45 seconds.
                    int remainingTime = (int) (millisUntilFinished / 1000);

                    mListener.updateTimeAndSoundLevel(remainingTime, getVoiceLevel(7)); //更新倒计时
                    // With a 60-second limit and 45 seconds left, elapsed time is 15. It changes
                    // only on ticks, so finish reports the value from the last tick.
                    mRealRecordingTime = mMaxRecordingTime - remainingTime; //记录用时，以秒为计时单位
                }

                @Override
                public void onFinish() {
                    // Reaching the limit ends through the normal stop path, so the listener still
                    // receives finish.
                    stopRecording();
                }
            }.start();

            // Set only after start succeeded. cancel and stopRecording check it, and release
            // clears it.
            mRecorderisPrepared = true;

            // 对外回调
            if (mListener != null) {
                mListener.wellPrepared();
            }

        } catch (Exception e) {
            mRecorderisPrepared = false;
        }
    }

    /**
     * 在onTick()函数中被调用
     */
    private int getVoiceLevel(int maxLevel) {
        try {
            int level = maxLevel * mMediaRecorder.getMaxAmplitude() / 32768; //获取到的声音级别值最大为32768，此处将此值归到maxLevel级
            return level + 1;
        } catch (Exception e) {
            return 1;
        }
    }

    //用户因取消等原因录音终止
    public void cancel() {
        // The timer is cancelled before release so no later tick reads a released recorder. The
        // file at the current path is deleted afterward.
        if (mRecorderisPrepared) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            release();
            File audioFile = new File(mCurrentFilePath);
            audioFile.delete();
            // 对外不做回调处理
        }
    }

    //录制结束，对内外都有处理机制
    public void stopRecording() {
        if (mRecorderisPrepared) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
            release();
            // 对外回调
            mListener.finish(mCurrentFilePath, mRealRecordingTime);
        }
    }

    /**
     * The recorder is released and not reused, so each startRecording builds a new one.
     */
    private void release() {
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded yet; the recorder is still released below.
            e.printStackTrace();
        }
        mMediaRecorder.release();
        mRecorderisPrepared = false;
    }
}
