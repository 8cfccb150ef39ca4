/*
 * Plays audio through one static MediaPlayer shared by every method, so starting a file, a raw
 * resource or a duration query replaces whatever that player was doing. File playback reuses the
 * player after reset. Raw-resource playback releases it and creates a fresh one, and duration
 * queries release it when done. pause and resume cooperate through a flag so that resume restarts
 * only what pause stopped.
 */
package cn.daltetro.sce.message;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 媒体管理器，封装了和MediaPlayer相关的方法
 */
public class MediaManager {
    /* 全局共用的MediaPlayer，使用前先reset */
    private static MediaPlayer mMediaPlayer;
    /* 判断在暂停时需不需要恢复播放的，如果在播放的时候暂停了，那么调用resume时，需要恢复播放，否则的话，直接return */
    private static boolean isPause;

    /**
     * 播放声音
     */
    public static void playSound(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        // On first use, the player is created with an error listener that resets it and returns
        // false, which marks the error as not handled.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mMediaPlayer.reset();
                    return false;
                }
            });
        } else {
            mMediaPlayer.reset();
        }

        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (onCompletionListener != null) {
                mMediaPlayer.setOnCompletionListener(onCompletionListener);
            }
            mMediaPlayer.setDataSource(filePath);
            // Prepare runs synchronously on the calling thread, so a slow source blocks the caller
            // before start.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* 用于播放事件提示音 */
    public static void playSound(Context context, int rawId) {
        // Any sound already playing from the shared player stops here.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        // MediaPlayer.create() 返回的播放器已处于就绪状态
        mMediaPlayer = MediaPlayer.create(context, rawId);
        try {
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* 获取指定声音的时长，单位为秒 */
    public static int getDuration(String filePath) {
        // Returns whole seconds, floored: 2500 ms gives 2. A result of 0, such as an 800 ms clip,
        // or any failure returns 10 instead. The shared player is reset and then dropped, so any
        // sound it was playing stops and the next playSound builds a new player.
        if (mMediaPlayer == null){
            mMediaPlayer = new MediaPlayer();
        } else {
            mMediaPlayer.reset();
        }

        try {
            mMediaPlayer.setDataSource(filePath);
            mMediaPlayer.prepare();
            int duration = mMediaPlayer.getDuration() / 1000;
            if (duration == 0) {
                duration = 10;
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
            mMediaPlayer = null;
            return 10;
        }
    }

    public static void pause() {
        // Only a player that is actually playing is paused, so a resume after a pause that found
        // nothing playing does nothing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        // Clearing the reference makes the next playSound or getDuration create a new player.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
