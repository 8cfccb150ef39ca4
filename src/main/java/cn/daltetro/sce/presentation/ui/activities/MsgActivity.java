/*
 * Shows the voice, picture and video messages for the current host, plays them, and records and
 * sends new voice messages. onResume reloads the list from the repository for the current serial
 * and registers a receiver for the message broadcast; onPause unregisters it. So broadcasts only
 * reach this screen while it is in front. Recording runs in steps: startRecording on the button's
 * press, finishRecording on release, then the recorder's finish callback. That callback stores the
 * message, shows it and starts the upload, whose success gives a toast.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.daltetro.common.interactor.UploadFileInteractor;
import cn.daltetro.common.interactor.impl.UploadFileInteractorImpl;
import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.message.AudioRecorder;
import cn.daltetro.sce.message.MediaManager;
import cn.daltetro.sce.presentation.model.MultiMediaMsg;
import cn.daltetro.sce.presentation.ui.adapters.MsgAdapter;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.customviews.AudioRecorderButton;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.AudioRecordingDialog;
import cn.daltetro.sce.storage.MsgRepositoryImpl;
import cn.daltetro.sce.storage.SimpleSharedPreference;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 留言：当前主机的留言列表，点击播放；按住按钮录制语音留言并发送。
 * 主界面收到新留言或已读回执时发 newIntent 的广播，本界面可见时接收。
 */
public class MsgActivity extends BaseActivity implements AudioRecorderButton.EventListener,
        AudioRecorder.AudioStateListener, UploadFileInteractor.Callback {
    private static final String ACTION_MSG = "cn.daltetro.sce.action.MSG";
    private static final String EXTRA_FILE_PATH = "file_path";
    private static final String EXTRA_CREATE_TIME = "create_time";
    private static final String EXTRA_DURATION = "duration";
    private static final String EXTRA_SENDER = "sender";
    /**
     * Recording limit passed to the recorder when each recording starts.
     */
    private static final int MAX_RECORDING_TIME = 60;

    /**
     * Backing list shared with the adapter; it is changed in place so the adapter keeps seeing the
     * same list.
     */
    private List<MultiMediaMsg> mMsgs = new ArrayList<>();
    private MsgAdapter mAdapter;
    private ListView mListView;
    private MsgRepositoryImpl mMsgRepository;
    private AudioRecorder mAudioRecorder;
    private AudioRecordingDialog mRecordingDialog;
    /**
     * Press time used by finishRecording to reject very short recordings.
     */
    private long mRecordingStartTime;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filePath = intent.getStringExtra(EXTRA_FILE_PATH);
            int duration = intent.getIntExtra(EXTRA_DURATION, 0);
            // Any duration other than -1, including the default 0, is treated as a new incoming
            // message.
            if (duration == -1) {
                // 主机已读自己发出的留言
                for (MultiMediaMsg msg : mMsgs) {
                    if (msg.getMsgFilePath().equals(filePath)) {
                        // Only the in-memory status changes here; no repository write is made for
                        // the read receipt.
                        msg.setMsgStatus(MultiMediaMsg.Status.SEND_READ);
                    }
                }
            } else {
                MultiMediaMsg msg = new MultiMediaMsg();
                msg.setMsgFilePath(filePath);
                // Chosen by extension: "x.jpg" is a picture, "x.mp4" a video, and anything else,
                // such as "x.amr", is audio.
                msg.setMsgFileType(filePath.endsWith(".jpg") ? MultiMediaMsg.FileType.PICTURE
                        : filePath.endsWith(".mp4") ? MultiMediaMsg.FileType.VIDEO : MultiMediaMsg.FileType.AUDIO);
                msg.setMsgCreationTime(intent.getStringExtra(EXTRA_CREATE_TIME));
                msg.setMsgDuration(duration);
                msg.setMsgSender(intent.getStringExtra(EXTRA_SENDER));
                msg.setMsgReceiver("ALL");
                msg.setMsgStatus(MultiMediaMsg.Status.RECEIVED_NOT_READ);
                // The new message is appended at the end, so showMsgs scrolls to it.
                mMsgs.add(msg);
            }
            showMsgs();
        }
    };

    /**
     * 主界面发出的留言广播：duration 为 -1 表示 filePath 这条发出的留言已读，否则是新收到的留言
     */
    public static Intent newIntent(String filePath, String createTime, int duration, String sender) {
        Intent intent = new Intent(ACTION_MSG);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.putExtra(EXTRA_CREATE_TIME, createTime);
        intent.putExtra(EXTRA_DURATION, duration);
        intent.putExtra(EXTRA_SENDER, sender);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        // The title comes from the panel names array at the message panel's index.
        toolBar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_one)[PanelPagerAdapter.INDEX_MESSAGE]);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mMsgRepository = new MsgRepositoryImpl(this);
        mAdapter = new MsgAdapter(this, mMsgs);
        mListView = (ListView) findViewById(R.id.lv_msg);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playMsg(mMsgs.get(position));
            }
        });

        mRecordingDialog = new AudioRecordingDialog(this);
        ((AudioRecorderButton) findViewById(R.id.btn_record)).setEventListener(this);
        mAudioRecorder = AudioRecorder.getInstance();
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        String userName = SimpleSharedPreference.getInstance(this).get(UserInfoActivity.USERNAME, "");
        // An empty stored name leaves the current user name as it was; it is later used as the
        // sender of recorded messages.
        if (!userName.isEmpty()) {
            ClientApp.getInstance().setCurrentUserName(userName);
        }
        // Registered again on every resume so this screen gets the recorder's callbacks, since the
        // recorder is shared through getInstance().
        mAudioRecorder.setOnAudioStateListener(this);
        // Cleared before reloading, so stored messages are not listed twice after each resume.
        mMsgs.clear();
        mMsgs.addAll(mMsgRepository.getMessages(ClientApp.getInstance().getCurrentSN()));
        showMsgs();
        // Registered after the reload, so a broadcast handled here is added on top of the stored
        // list.
        registerReceiver(mReceiver, new IntentFilter(ACTION_MSG));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        unregisterReceiver(mReceiver);
    }

    private void showMsgs() {
        mAdapter.notifyDataSetChanged();
        // Scrolls to the last entry, the newest one added.
        mListView.setSelection(mMsgs.size() - 1);
    }

    private void playMsg(MultiMediaMsg msg) {
        // An unread incoming message becomes read both in memory and in the repository before it
        // plays; other statuses are left alone.
        if (msg.getMsgStatus() == MultiMediaMsg.Status.RECEIVED_NOT_READ) {
            msg.setMsgStatus(MultiMediaMsg.Status.RECEIVED_READ);
            mMsgRepository.updateStatus(msg.getMsgFilePath(), MultiMediaMsg.Status.RECEIVED_READ);
            mAdapter.notifyDataSetChanged();
        }
        if (msg.getMsgFileType() == MultiMediaMsg.FileType.AUDIO) {
            MediaManager.playSound(msg.getMsgFilePath(), null);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + msg.getMsgFilePath()),
                    msg.getMsgFileType() == MultiMediaMsg.FileType.PICTURE ? "image/*" : "video/*");
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_msg, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_bind_user) {
            startActivity(new Intent(this, UserInfoActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startRecording() {
        mRecordingStartTime = System.currentTimeMillis();
        // 发出的留言不分日期文件夹：已读回执按 MediaSend/<文件名> 找回它
        String localPath = LocalStorageDirectory.getFileLocalPath(
                ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.MEDIA_SEND,
                null, DateAndTime.getTimeInFormat(DateAndTime.Format.YYYYMMDDHHMMSS_NO_SPACE) + ".amr");
        mRecordingDialog.showRecordingDialog();
        mRecordingDialog.recording();
        // Dialog is shown before recording starts, so voice-level updates have something to draw
        // into.
        mAudioRecorder.startRecording(localPath, MAX_RECORDING_TIME);
    }

    @Override
    public void aboutToCancel() {
        mRecordingDialog.wantToCancel();
    }

    @Override
    public void cancelToCancel() {
        mRecordingDialog.recording();
    }

    @Override
    public void cancel() {
        mAudioRecorder.cancel();
        mRecordingDialog.dimissDialog();
    }

    @Override
    public void finishRecording() {
        // A release less than 1500 ms after the press discards the recording: for example, 900 ms
        // cancels and shows "too short", while 2000 ms stops and keeps it.
        if (System.currentTimeMillis() - mRecordingStartTime < 1500l) {
            mAudioRecorder.cancel();
            mRecordingDialog.tooShort();
        } else {
            // Stopping leads to the recorder's finish callback, which stores and sends the
            // message.
            mAudioRecorder.stopRecording();
        }
    }

    @Override
    public void wellPrepared() {
    }

    @Override
    public void updateTimeAndSoundLevel(int leftTime, int level) {
        mRecordingDialog.updateVoiceLevel(level);
    }

    @Override
    public void finish(String audioName, int realRecordingTime) {
        // Called by the recorder with the file path and the recorded time; the message starts as
        // sent but unread until a read receipt arrives.
        mRecordingDialog.dimissDialog();
        MultiMediaMsg msg = new MultiMediaMsg();
        msg.setMsgFilePath(audioName);
        msg.setMsgFileType(MultiMediaMsg.FileType.AUDIO);
        msg.setMsgDuration(realRecordingTime);
        msg.setMsgSender(ClientApp.getInstance().getCurrentUserName());
        msg.setMsgReceiver(ClientApp.getInstance().getCurrentSN());
        msg.setMsgStatus(MultiMediaMsg.Status.SEND_NOT_READ);
        msg.setMsgCreationTime(DateAndTime.getTimeInFormat(DateAndTime.Format.YYYY_MM_DD_HH_MM_SS));
        // Stored first so it survives a reload; added to the list next so it shows at once.
        mMsgRepository.insert(msg);
        mMsgs.add(msg);
        showMsgs();
        // Uploads with the application context, so the upload does not hold on to this activity.
        new UploadFileInteractorImpl(ClientApp.getInstance().getApplicationContext(), audioName, this).execute();
    }

    @Override
    public void fileUploaded(String fileUrl) {
        showToastMsg(R.string.msg_acti_sent);
    }
}
