/*
 * Runs a screen that records a short voice clip and edits three weekly schedule slots for the
 * device whose serial number the app holds as current. On creation it registers on EventBus and
 * requests the slots from the device. onCommand matches each reply of command 51 to its request by
 * the tag byte in argument 1: -73 for reading the slots, -72 for saving them and -38 for the clip
 * URL. Slot edits are kept in the three order arrays, changed by the switch taps or by the
 * SetClockTimeActivity result, and reach the device only when save is tapped. A recorded clip goes
 * from the recorder's finish callback to an upload, and the returned URL is then sent to the
 * device.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.daltetro.common.interactor.UploadFileInteractor;
import cn.daltetro.common.interactor.impl.UploadFileInteractorImpl;
import cn.daltetro.common.socket.Command;
import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.message.AudioRecorder;
import cn.daltetro.sce.presentation.ui.customviews.AudioRecorderButton;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @ClassName: SoundRecordingActivity
 * @Description: 语音录制Activity
 */
public class SoundRecordingActivity extends BaseActivity implements AudioRecorderButton.EventListener, View.OnClickListener,
    AudioRecorder.AudioStateListener, UploadFileInteractor.Callback {
    //三个语音时间
    private RelativeLayout mAlarmClock1;
    private RelativeLayout mAlarmClock2;
    private RelativeLayout mAlarmClock3;
    //语音中的时间
    private TextView mStartTime;
    //三个语音中的时间
    private TextView mClockTime1;
    private TextView mClockTime2;
    private TextView mClockTime3;
    //语音生效的天数
    private TextView mClockDay1;
    private TextView mClockDay2;
    private TextView mClockDay3;
    //语音设置的开关
    private LinearLayout mClockSwitch1;
    private LinearLayout mClockSwitch2;
    private LinearLayout mClockSwitch3;
    private ImageView mClockImg1;
    private ImageView mClockImg2;
    private ImageView mClockImg3;
    private SeekBar mSeek;
    private TextView mSave;
    private AudioRecorder mAudioRecorder;
    private long mRecordingStartTime;
    /**
     * Request codes for startActivityForResult, one per slot. onActivityResult compares against
     * them to decide which array and which row of views the returned schedule replaces.
     */
    private int SETDATE1 = 1;
    private int SETDATE2 = 2;
    private int SETDATE3 = 3;
    private boolean isSetClock1, isSetClock2, isSetClock3, isGetTime;
    /**
     * One schedule array per slot, in the byte layout described at setClockView1: all off until
     * the device replies or the editor returns one.
     */
    private byte[] order1 = new byte[10], order2 = new byte[10], order3 = new byte[10];
    private ImageView mPlay;
    private boolean isPlay;
    /**
     * When true, TimerRunnable still redraws the seek bar and text but no longer adds time.
     */
    private boolean isStopCount = false;
    private Handler mHandler = new Handler();
    /**
     * Elapsed recording time in milliseconds. TimerRunnable advances it and finishRecording resets
     * it to 0.
     */
    private long timer = 0;
    /**
     * Ticks once a second. It adds 1000 ms unless counting is stopped, shows the whole seconds,
     * then posts itself again through countTimer. The chain therefore keeps running until
     * removeCallbacks is called in finishRecording or onDestroy.
     */
    private Runnable TimerRunnable = new Runnable() {
        @Override public void run() {
            if (!isStopCount) {
                timer += 1000;
            }
            // The cast comes before the division, and the result is whole seconds as progress:
            // 12000 ms gives 12.
            mSeek.setProgress((int) timer / 1000);
            long seconds = timer / 1000;
            // One-digit seconds are padded: 7 s shows "00:07", 25 s shows "00:25".
            mStartTime.setText((seconds < 10 ? "00:0" : "00:") + seconds);
            countTimer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_recording);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(getResources().getString(R.string.setting_acti_recording));
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        initView();
        mAudioRecorder = AudioRecorder.getInstance();
        // Recorder state changes, including a finished file, come back through this activity's
        // AudioStateListener methods.
        mAudioRecorder.setOnAudioStateListener(this);
        // Registered here and unregistered in onDestroy. The pair must stay balanced or EventBus
        // keeps this activity. Registered before the request, so its reply cannot come first.
        EventBus.getDefault().register(this);
        getScheduleLifeTime();
        ClientApp.getInstance().addActivity(this);
    }

    private void initView() {
        //闹钟
        mAlarmClock1 = (RelativeLayout) findViewById(R.id.rl_alarm_clock1);
        mAlarmClock2 = (RelativeLayout) findViewById(R.id.rl_alarm_clock2);
        mAlarmClock3 = (RelativeLayout) findViewById(R.id.rl_alarm_clock3);
        //时间
        mStartTime = (TextView) findViewById(R.id.tv_sound_start_time);
        mClockTime1 = (TextView) findViewById(R.id.tv_clock_time1);
        mClockTime2 = (TextView) findViewById(R.id.tv_clock_time2);
        mClockTime3 = (TextView) findViewById(R.id.tv_clock_time3);
        //天数
        mClockDay1 = (TextView) findViewById(R.id.tv_clock_day1);
        mClockDay2 = (TextView) findViewById(R.id.tv_clock_day2);
        mClockDay3 = (TextView) findViewById(R.id.tv_clock_day3);
        //开关
        mClockSwitch1 = (LinearLayout) findViewById(R.id.ll_clock_switch1);
        mClockSwitch2 = (LinearLayout) findViewById(R.id.ll_clock_switch2);
        mClockSwitch3 = (LinearLayout) findViewById(R.id.ll_clock_switch3);
        //开关背景
        mClockImg1 = (ImageView) findViewById(R.id.iv_clock_img1);
        mClockImg2 = (ImageView) findViewById(R.id.iv_clock_img2);
        mClockImg3 = (ImageView) findViewById(R.id.iv_clock_img3);
        //进度条
        mSeek = (SeekBar) findViewById(R.id.sb_sound);
        //保存
        mSave = (TextView) findViewById(R.id.tv_sound_save);
        //播放
        mPlay = (ImageView) findViewById(R.id.iv_record_play);
        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //监听
        mAlarmClock1.setOnClickListener(this);
        mAlarmClock2.setOnClickListener(this);
        mAlarmClock3.setOnClickListener(this);
        mClockSwitch1.setOnClickListener(this);
        mClockSwitch2.setOnClickListener(this);
        mClockSwitch3.setOnClickListener(this);
        mSave.setOnClickListener(this);
        mPlay.setOnClickListener(this);
    }

    /**
     * 获取录音生命周期
     */
    private void getScheduleLifeTime() {
        // Reads the three slots. Argument 1 is the serial number and argument 2 is the tag -73,
        // which the reply carries back in its own argument 1. The count 2 given to the constructor
        // equals the number of arguments added, as in the other two requests.
        Command scheduleCmd =
                new Command((short) 49, 2);
        scheduleCmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        scheduleCmd.addArgument(new byte[]{-73});
        ClientApp.getInstance().sendCommand(scheduleCmd);
    }

    /**
     * 设置录音生命周期
     */
    private void setScheduleLifeTime() {
        // Sends all three arrays as they stand, edited or not, under tag -72. The count 5 covers
        // the serial number, the tag and the three slots, and the reply is handled in the -72
        // branch of onCommand.
        Command scheduleCmd = new Command((short) 49, 5);
        scheduleCmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        scheduleCmd.addArgument(new byte[]{-72});
        scheduleCmd.addArgument(order1);
        scheduleCmd.addArgument(order2);
        scheduleCmd.addArgument(order3);
        ClientApp.getInstance().sendCommand(scheduleCmd);
    }

    @Override
    public void startRecording() {
        // The first tick comes one second later. By then onClick has set isStopCount back to
        // false, so that tick counts.
        countTimer();
        mRecordingStartTime = System.currentTimeMillis();
        // Names the file after the current time with an .amr suffix, in the local recordings
        // folder of the current device, so each take gets its own path.
        String localPath = LocalStorageDirectory.getFileLocalPath(
                ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.RECORD_VIDEO,
                null, DateAndTime.getTimeInFormat(DateAndTime.Format.YYYYMMDDHHMMSS_NO_SPACE)
                        + ".amr");
        mAudioRecorder.startRecording(localPath, 30);
    }

    @Override
    public void finishRecording() {
        mPlay.setBackgroundResource(R.drawable.play_icon);
        isPlay = false;
        timer = 0;
        // Removing the pending tick here matters because every startRecording posts a fresh one.
        // Without it, a later start would run two TimerRunnable chains and count two seconds per
        // second.
        mHandler.removeCallbacks(TimerRunnable);
        // Takes shorter than 1.5 s are thrown away. Stopping 1200 ms after start shows a toast and
        // cancels, while stopping at 2000 ms calls stopRecording.
        if (System.currentTimeMillis() - mRecordingStartTime < 1500l) {
            showToastMsg("录制时间太短,请重新录制!");
            mAudioRecorder.cancel();
        } else {
            mAudioRecorder.stopRecording();
        }
    }

    @Override
    public void finish(String filepath, int seconds) {
        // Receives the finished file's path and starts its upload with this activity as callback,
        // so fileUploaded later gets the URL. The seconds value is not used here.
        new UploadFileInteractorImpl(ClientApp.getInstance().getApplicationContext(), filepath,
                this).execute();
    }

    @Override
    public void cancel() {
        mAudioRecorder.cancel();
    }

    @Override
    public void aboutToCancel() {

    }

    @Override
    public void cancelToCancel() {

    }

    @Override
    public void updateTimeAndSoundLevel(int time, int soundLevel) {

    }

    @Override
    public void wellPrepared() {

    }

    @Override
    public void fileUploaded(String fileUrl) {
        Log.e("音源URL==", fileUrl);
        // Sends the uploaded clip's URL to the device under tag -38. The count 3 covers the serial
        // number, the tag and the URL bytes, and the matching reply only writes a log line.
        Command scheduleCmd = new Command((short) 49, 3);
        scheduleCmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        scheduleCmd.addArgument(new byte[]{-38});
        scheduleCmd.addArgument(fileUrl.getBytes());
        ClientApp.getInstance().sendCommand(scheduleCmd);
    }

    /**
     * 接收到的命令
     */
    @Subscribe(threadMode = ThreadMode.MAIN) public void onCommand(
            Command command) {
        // Only command 51 is handled, and anything else posted on the bus is ignored. Delivery is
        // on the main thread, so the views below can be changed directly.
        switch (command.getCmd()) {
            case 51:
                // The first byte of argument 1 repeats the tag of the request being answered.
                switch (command.getArgument(1)[0]) {
                    case -73:
                        String res = new String(command.getArgument(5));
                        // When argument 5 reads "0", only a toast is shown, and the slots keep
                        // their previous arrays and views.
                        if (res.equals("0")) {
                            showToastMsg("没有设置语音");
                        } else {
                            // The reply's arrays replace the local ones, so later switch taps,
                            // editor launches and saves work on them. setClockView reads up to
                            // index 9 when a slot is on, so each array needs at least ten bytes.
                            order1 = command.getArgument(2);
                            order2 = command.getArgument(3);
                            order3 = command.getArgument(4);
                            setClockView1(order1);
                            setClockView2(order2);
                            setClockView3(order3);
                            isGetTime = true;
                        }
                        break;
                    case -38:
                        Log.e("设置音源成功", "!");
                        break;
                    case -72:
                        String result = new String(command.getArgument(2));
                        // Argument 2 gives the outcome: "0" shows success, "1" shows that no voice
                        // is set, and any other value shows nothing.
                        if (result.equals("0")) {
                            showToastMsg("设置成功!");
                        } else if (result.equals("1")) {
                            showToastMsg("没有设置语音!");
                        }
                        break;
                }
                break;
        }
    }

    /**
     * 第一个语音闹钟的颜色、时间、周期
     */
    private void setClockView1(byte[] order1) {
        //设置语音闹钟
        //这个语音闹钟是开开始是关
        if (order1[0] != 1) {
            // Only the value 1 in byte 0 counts as on. When the slot is off, only the switch image
            // changes, and the time and day texts keep whatever they showed before.
            mClockImg1.setBackgroundResource(R.drawable.switcher_off);
        } else {
            // Layout: byte 1 is the hour, byte 2 the minute, and bytes 3 to 9 are Monday through
            // Sunday, with 1 meaning active. For example {1, 8, 30, 1, 0, 1, 0, 1, 0, 0} shows
            // "08:30" and "周一,周三,周五".
            mClockImg1.setBackgroundResource(R.drawable.switcher_on);
            //小时
            String sheetView = order1[1] + "";
            //分钟
            String frameView = order1[2] + "";

            //当小时为1个数字的时候
            if (sheetView.length() == 1) {
                // Adding the int 0 to a string concatenates, so "8" becomes "08" and "30" is left
                // unchanged.
                sheetView = 0 + sheetView;
            }
            //当分钟为1个数字的时候
            if (frameView.length() == 1) {
                frameView = 0 + frameView;
            }
            //格式为 ：00：00
            mClockTime1.setText(sheetView + ":" + frameView);
            String clockDay = null;
            int dayCount = 0;
            // Index 3 can only be the first day in the list, so its case assigns without a comma.
            // Each later day appends with a comma only if an earlier day already started the list.
            for (int i = 3; i < 10; i++) {
                if (order1[i] == 1) {
                    dayCount++;
                    switch (i) {
                        case 3:
                            clockDay = "周一";
                            break;
                        case 4:
                            if (clockDay != null) {
                                clockDay += ",周二";
                            } else {
                                clockDay = "周二";
                            }
                            break;
                        case 5:
                            if (clockDay != null) {
                                clockDay += ",周三";
                            } else {
                                clockDay = "周三";
                            }
                            break;
                        case 6:
                            if (clockDay != null) {
                                clockDay += ",周四";
                            } else {
                                clockDay = "周四";
                            }
                            break;
                        case 7:
                            if (clockDay != null) {
                                clockDay += ",周五";
                            } else {
                                clockDay = "周五";
                            }
                            break;
                        case 8:
                            if (clockDay != null) {
                                clockDay += ",周六";
                            } else {
                                clockDay = "周六";
                            }
                            break;
                        case 9:
                            if (clockDay != null) {
                                clockDay += ",周日";
                            } else {
                                clockDay = "周日";
                            }
                            break;
                    }
                }
            }
            //天数为7天
            if (dayCount == 7) {
                clockDay = "每天";
            }
            //天数
            mClockDay1.setText(clockDay);
        }
    }

    /**
     * Uses the same layout and rendering as setClockView1, written to the second slot's switch
     * image, time and day views.
     */
    private void setClockView2(byte[] order2) {
        //设置语音闹钟 2
        //这个语音闹钟是开开始是关
        if (order2[0] != 1) {
            mClockImg2.setBackgroundResource(R.drawable.switcher_off);
        } else {
            mClockImg2.setBackgroundResource(R.drawable.switcher_on);
            //小时
            String sheetView = order2[1] + "";
            //分钟
            String frameView = order2[2] + "";

            //当小时为1个数字的时候
            if (sheetView.length() == 1) {
                sheetView = 0 + sheetView;
            }
            //当分钟为1个数字的时候
            if (frameView.length() == 1) {
                frameView = 0 + frameView;
            }
            //格式为 ：00：00
            mClockTime2.setText(sheetView + ":" + frameView);
            String clockDay = null;
            int dayCount = 0;
            for (int i = 3; i < 10; i++) {
                if (order2[i] == 1) {
                    dayCount++;
                    switch (i) {
                        case 3:
                            clockDay = "周一";
                            break;
                        case 4:
                            if (clockDay != null) {
                                clockDay += ",周二";
                            } else {
                                clockDay = "周二";
                            }
                            break;
                        case 5:
                            if (clockDay != null) {
                                clockDay += ",周三";
                            } else {
                                clockDay = "周三";
                            }
                            break;
                        case 6:
                            if (clockDay != null) {
                                clockDay += ",周四";
                            } else {
                                clockDay = "周四";
                            }
                            break;
                        case 7:
                            if (clockDay != null) {
                                clockDay += ",周五";
                            } else {
                                clockDay = "周五";
                            }
                            break;
                        case 8:
                            if (clockDay != null) {
                                clockDay += ",周六";
                            } else {
                                clockDay = "周六";
                            }
                            break;
                        case 9:
                            if (clockDay != null) {
                                clockDay += ",周日";
                            } else {
                                clockDay = "周日";
                            }
                            break;
                    }
                }
            }
            //天数为7天
            if (dayCount == 7) {
                clockDay = "每天";
            }
            //天数
            mClockDay2.setText(clockDay);
        }
    }

    /**
     * Uses the same layout and rendering as setClockView1, written to the third slot's switch
     * image, time and day views.
     */
    private void setClockView3(byte[] order3) {
        //设置语音闹钟 3
        //这个语音闹钟是开开始是关
        if (order3[0] != 1) {
            mClockImg3.setBackgroundResource(R.drawable.switcher_off);
        } else {
            mClockImg3.setBackgroundResource(R.drawable.switcher_on);
            //小时
            String sheetView = order3[1] + "";
            //分钟
            String frameView = order3[2] + "";

            //当小时为1个数字的时候
            if (sheetView.length() == 1) {
                sheetView = 0 + sheetView;
            }
            //当分钟为1个数字的时候
            if (frameView.length() == 1) {
                frameView = 0 + frameView;
            }
            //格式为 ：00：00
            mClockTime3.setText(sheetView + ":" + frameView);
            String clockDay = null;
            int dayCount = 0;
            for (int i = 3; i < 10; i++) {
                if (order3[i] == 1) {
                    dayCount++;
                    switch (i) {
                        case 3:
                            clockDay = "周一";
                            break;
                        case 4:
                            if (clockDay != null) {
                                clockDay += ",周二";
                            } else {
                                clockDay = "周二";
                            }
                            break;
                        case 5:
                            if (clockDay != null) {
                                clockDay += ",周三";
                            } else {
                                clockDay = "周三";
                            }
                            break;
                        case 6:
                            if (clockDay != null) {
                                clockDay += ",周四";
                            } else {
                                clockDay = "周四";
                            }
                            break;
                        case 7:
                            if (clockDay != null) {
                                clockDay += ",周五";
                            } else {
                                clockDay = "周五";
                            }
                            break;
                        case 8:
                            if (clockDay != null) {
                                clockDay += "，周六";
                            } else {
                                clockDay = "周六";
                            }
                            break;
                        case 9:
                            if (clockDay != null) {
                                clockDay += ",周日";
                            } else {
                                clockDay = "周日";
                            }
                            break;
                    }
                }
            }
            //天数为7天
            if (dayCount == 7) {
                clockDay = "每天";
            }
            //天数
            mClockDay3.setText(clockDay);
        }
    }

    /**
     * 菜单栏
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_add_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The menu's save item does the same as the save text view: it sends all three slots as
        // they stand.
        if (id == R.id.action_save) {
            setScheduleLifeTime();
        }
        // The item is still passed to the superclass, so its handling, such as the home button, is
        // kept.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_alarm_clock1:
                // Opens the slot editor with the slot's current array under the "order" extra. The
                // request code tells onActivityResult which slot to update when the editor
                // returns.
                Intent intent1 = new Intent(this, SetClockTimeActivity.class);
                intent1.putExtra("order", order1);
                startActivityForResult(intent1, SETDATE1);
                break;
            case R.id.rl_alarm_clock2:
                Intent intent2 = new Intent(this, SetClockTimeActivity.class);
                intent2.putExtra("order", order2);
                startActivityForResult(intent2, SETDATE2);
                break;
            case R.id.rl_alarm_clock3:
                Intent intent3 = new Intent(this, SetClockTimeActivity.class);
                intent3.putExtra("order", order3);
                startActivityForResult(intent3, SETDATE3);
                break;
            case R.id.ll_clock_switch1:
                // Byte 0 of the slot's schedule is its switch.
                if (order1[0] == 1) {
                    isSetClock1 = false;
                    // Byte 0 is changed in the array itself, so the next save sends the new state.
                    // Nothing reaches the device until then.
                    order1[0] = 0;
                    mClockImg1.setBackgroundResource(R.drawable.switcher_off);
                } else {
                    isSetClock1 = true;
                    order1[0] = 1;
                    mClockImg1.setBackgroundResource(R.drawable.switcher_on);
                }
                break;
            case R.id.ll_clock_switch2:
                // Same toggle for the second slot: byte 0 of order2 and its switch image.
                if (order2[0] == 1) {
                    isSetClock2 = false;
                    order2[0] = 0;
                    mClockImg2.setBackgroundResource(R.drawable.switcher_off);
                } else {
                    isSetClock2 = true;
                    order2[0] = 1;
                    mClockImg2.setBackgroundResource(R.drawable.switcher_on);
                }
                break;
            case R.id.ll_clock_switch3:
                // Same toggle for the third slot: byte 0 of order3 and its switch image.
                if (order3[0] == 1) {
                    isSetClock3 = false;
                    order3[0] = 0;
                    mClockImg3.setBackgroundResource(R.drawable.switcher_off);
                } else {
                    isSetClock3 = true;
                    order3[0] = 1;
                    mClockImg3.setBackgroundResource(R.drawable.switcher_on);
                }
                break;
            case R.id.tv_sound_save:
                setScheduleLifeTime();
                break;
            case R.id.iv_record_play:
                // One button both starts and stops. isPlay records which state applies, and the
                // icon switches between the stop image and the play image.
                if (!isPlay) {
                    mPlay.setBackgroundResource(R.drawable.operation_acti_panel_stop_live_video);
                    // startRecording runs before isStopCount is cleared. This works because the
                    // first tick is posted a full second ahead.
                    startRecording();
                    isPlay = true;
                    isStopCount = false;
                } else {
                    mPlay.setBackgroundResource(R.drawable.play_icon);
                    finishRecording();
                    isStopCount = true;
                    isPlay = false;
                }
                break;
        }
    }

    /**
     * Posts one tick a second from now. TimerRunnable calls this again after each tick, which
     * keeps the chain going.
     */
    private void countTimer() {
        mHandler.postDelayed(TimerRunnable, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. Any returned data replaces the matching slot with its
        // "order" array and redraws it, and a return without data leaves every slot unchanged.
        if (data != null) {
            if (requestCode == SETDATE1) {
                order1 = data.getByteArrayExtra("order");
                setClockView1(order1);
            } else if (requestCode == SETDATE2) {
                order2 = data.getByteArrayExtra("order");
                setClockView2(order2);
            } else if (requestCode == SETDATE3) {
                order3 = data.getByteArrayExtra("order");
                setClockView3(order3);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // A recording still running when the screen closes is dropped, and its timer stops.
        mHandler.removeCallbacks(TimerRunnable);
        mAudioRecorder.cancel();
    }
}
