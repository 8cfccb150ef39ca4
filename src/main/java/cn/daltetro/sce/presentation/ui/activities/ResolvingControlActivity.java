/*
 * Lets the user pick one of three photo resolutions and one of three video resolutions for a
 * remote device, then saves them with up to two requests. On resume a loading dialog appears and
 * tag -47 asks for both values; the command 51 reply fills mPhoto and mVideo and redraws. Tile
 * taps only change mPhoto or mVideoClick and repaint. Save sends the photo index first: its -46
 * reply either finishes the screen when the video pick is unchanged, or sends the video index,
 * whose -45 reply records it and shows a toast.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResolvingControlActivity extends BaseActivity implements View.OnClickListener {

    private Button mSave;
    /**
     * Photo tiles: values 0, 1 and 2 of mPhoto select m720, m1080 and m1440 in setView.
     */
    private ImageView m720, m1080, m1440;
    /**
     * Video tiles, drawn from mVideoClick rather than mVideo, so the highlight follows the user's
     * pick and not the saved value.
     */
    private ImageView m480p, m720p, m1080p;
    /**
     * mVideo holds the device's video index as last read or saved, and mVideoClick holds the user's
     * pick.
     * Comparing them after the photo save decides whether a second request is sent.
     */
    private int mPhoto = 0, mVideo = 0, mVideoClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_resolving_control);
        ToolBar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.resolving_control);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSave = findViewById(R.id.btn_save);
        m720 = findViewById(R.id.iv_720);
        m1080 = findViewById(R.id.iv_1080);
        m1440 = findViewById(R.id.iv_1440);
        m480p = findViewById(R.id.iv_480p);
        m720p = findViewById(R.id.iv_720p);
        m1080p = findViewById(R.id.iv_1080p);
        findViewById(R.id.ll_720).setOnClickListener(this);
        findViewById(R.id.ll_1080).setOnClickListener(this);
        findViewById(R.id.ll_1440).setOnClickListener(this);
        findViewById(R.id.ll_480p).setOnClickListener(this);
        findViewById(R.id.ll_720p).setOnClickListener(this);
        findViewById(R.id.ll_1080p).setOnClickListener(this);
        mSave.setOnClickListener(this);
        // Registered for the whole lifetime and unregistered in onDestroy, so replies are handled
        // even while paused.
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-reads the device, which also discards picks that were not saved. Only the
        // -47 reply dismisses this dialog.
        showLoadingDialog(R.string.loading);
        getResolving();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void setView() {

        // Exactly one tile per row is marked checked. An index outside 0–2 leaves that row's
        // backgrounds as they were on the last call.
        if (mPhoto == 0) {
            m720.setBackgroundResource(R.drawable.photo_1280_720_checked);
            m1080.setBackgroundResource(R.drawable.photo_1920_1080);
            m1440.setBackgroundResource(R.drawable.photo_2560_1440);
        } else if (mPhoto == 1) {
            m720.setBackgroundResource(R.drawable.photo_1280_720);
            m1080.setBackgroundResource(R.drawable.photo_1920_1080_checked);
            m1440.setBackgroundResource(R.drawable.photo_2560_1440);
        } else if (mPhoto == 2) {
            m720.setBackgroundResource(R.drawable.photo_1280_720);
            m1080.setBackgroundResource(R.drawable.photo_1920_1080);
            m1440.setBackgroundResource(R.drawable.photo_2560_1440_checked);
        }

        // Uses the pending pick, so a video choice that is not yet saved still shows as selected.
        if (mVideoClick == 0) {
            m480p.setBackgroundResource(R.drawable.video_420p_checked);
            m720p.setBackgroundResource(R.drawable.video_720p);
            m1080p.setBackgroundResource(R.drawable.video_1080p);
        } else if (mVideoClick == 1) {
            m480p.setBackgroundResource(R.drawable.video_420p);
            m720p.setBackgroundResource(R.drawable.video_720p_checked);
            m1080p.setBackgroundResource(R.drawable.video_1080p);
        } else if (mVideoClick == 2) {
            m480p.setBackgroundResource(R.drawable.video_420p);
            m720p.setBackgroundResource(R.drawable.video_720p);
            m1080p.setBackgroundResource(R.drawable.video_1080p_checked);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_720:
                mPhoto = 0;
                break;
            case R.id.ll_1080:
                mPhoto = 1;
                break;
            case R.id.ll_1440:
                mPhoto = 2;
                break;
            case R.id.ll_480p:
                mVideoClick = 0;
                break;
            case R.id.ll_720p:
                mVideoClick = 1;
                break;
            case R.id.ll_1080p:
                mVideoClick = 2;
                break;
            // Only the photo value is sent here; the video value follows in onCommand once the
            // device confirms the photo save.
            case R.id.btn_save:
                showLoadingDialog(R.string.loading);
                setPhotoResolving(mPhoto);
                break;
        }
        // Runs after every click, including Save, and repaints both rows from the current fields.
        setView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command cmd) {
        if (cmd.getCmd() == 51) {
            byte tag = cmd.getArgument(1)[0];
            if (tag == -47) {
                // Arguments 2 and 3 carry one byte each; for example, bytes 1 and 2 check the
                // 1920x1080 photo tile and the 1080p video tile. Copying mVideo into mVideoClick
                // drops any pending video pick.
                mPhoto = new Integer(cmd.getArgument(2)[0]);
                mVideo = new Integer(cmd.getArgument(3)[0]);
                mVideoClick = mVideo;
                setView();
                dismissDialog();
            } else if (tag == -46) {
                // photo resolution saved; send the video resolution only if it changed
                if (mVideo == mVideoClick) {
                    dismissDialog();
                    showToastMsg(R.string.set_picture_resolving);
                    finish();
                } else {
                    // The loading dialog shown by Save stays up until the -45 reply arrives.
                    setVideoResolving(mVideoClick);
                }
            } else if (tag == -45) {
                // Once the saved value is recorded, a later Save with no new video pick sends only
                // the photo request and then finishes.
                mVideo = mVideoClick;
                dismissDialog();
                showToastMsg(R.string.set_video_resolving);
            }
        }
    }

    private void setPhotoResolving(int photo) {
        Command cmd = new Command((short) 49, 3);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-46});
        // Cast to a byte: the click handlers assign only 0, 1 and 2, and reply values already come
        // from single bytes.
        cmd.addArgument(new byte[]{(byte) photo});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void setVideoResolving(int video) {
        Command cmd = new Command((short) 49, 3);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-45});
        cmd.addArgument(new byte[]{(byte) video});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void getResolving() {
        // Two arguments, serial number and tag; the reply echoes the tag back in argument 1.
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-47});
        ClientApp.getInstance().sendCommand(cmd);
    }
}
