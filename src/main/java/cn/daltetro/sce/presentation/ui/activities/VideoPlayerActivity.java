/*
 * Plays a video file whose path comes in an intent extra. Playback starts as soon as the screen is
 * created, and the platform media controller gives the playback controls.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.daltetro.sce.R;

/**
 * 播放本地录像
 */
public class VideoPlayerActivity extends BaseActivity {
    private static final String EXTRA_PATH = "path";

    /**
     * A static factory that puts the path under the extra that onCreate reads; the no-argument
     * getIntent() used there is the activity's own method.
     */
    public static Intent getIntent(Context context, String path) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        // The path is read from the extra set by the static getIntent(Context, String).
        videoView.setVideoPath(getIntent().getStringExtra(EXTRA_PATH));
        videoView.start();
    }
}
