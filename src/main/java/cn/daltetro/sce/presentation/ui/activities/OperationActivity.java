/*
 * Drives the control screen for one device: it reads the serial number and related extras from the
 * launching intent, connects to the server, and turns presenter callbacks into status bar icons, a
 * two-page button panel, a fragment slot and two popup windows. Panel taps and key presses arrive
 * in onOperationPanelClicked and onKeyDown, which either call OperationPresenter or start other
 * activities; the presenter answers through the OperationPresenter.View methods to swap icons,
 * show dialogs or place a LiveVideoFragment, RoomFragment or GalleryFragment in the container.
 * Once checkUpdateResult runs, the screen subscribes when isMaster is 1, starts HeartBeatService
 * and fetches offline messages from the stored last check time up to now. Each message's XML is
 * parsed, its file downloaded, and downloadDone or AlarmFileHandler stores it and sends a
 * broadcast. mCurrentFragment, isOpen, mMsgFileNameToCreateTimeMap and the per-serial
 * last-check-time preference are the state these paths share.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.daltetro.common.interactor.DownloadFileInteractor;
import cn.daltetro.common.interactor.impl.DownloadFileInteractorImpl;
import cn.daltetro.common.mainthread.MainThreadImpl;
import cn.daltetro.common.utils.DateAndTime;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.common.utils.SimpleCountDownTimer;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.interactors.GetOfflineMsgInteractor;
import cn.daltetro.sce.domain.interactors.impl.GetOfflineMsgInteractorImpl;
import cn.daltetro.sce.domain.model.AlarmMsg;
import cn.daltetro.sce.domain.model.MemoMsg;
import cn.daltetro.sce.domain.model.Memos;
import cn.daltetro.sce.domain.repository.MsgRepository;
import cn.daltetro.sce.message.MediaManager;
import cn.daltetro.sce.presentation.model.DeviceStatus;
import cn.daltetro.sce.presentation.model.MultiMediaMsg;
import cn.daltetro.sce.presentation.model.Peripheral;
import cn.daltetro.sce.presentation.model.PictureStatus;
import cn.daltetro.sce.presentation.presenters.OperationPresenter;
import cn.daltetro.sce.presentation.presenters.impl.OperationPresenterImpl;
import cn.daltetro.sce.presentation.services.HeartBeatService;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.fragments.GalleryFragment;
import cn.daltetro.sce.presentation.ui.fragments.LiveVideoFragment;
import cn.daltetro.sce.presentation.ui.fragments.RoomFragment;
import cn.daltetro.sce.storage.AlarmMsgRepositoryImpl;
import cn.daltetro.sce.storage.MsgRepositoryImpl;
import cn.daltetro.sce.storage.SimpleSharedPreference;
import cn.tee3.avd.Room;
import cn.tee3.avd.User;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four callback interfaces so that the presenter, the offline message interactor, the
 * file download interactor and the live video fragment all report back to this one instance.
 */
public class OperationActivity extends BaseActivity
        implements OperationPresenter.View, GetOfflineMsgInteractor.Callback, DownloadFileInteractor.Callback, LiveVideoFragment.LiveVideoListener {
    /**
     * Static, so one value is shared by every instance of this screen; onCreate sets it back to
     * false.
     */
    public static boolean isCheckUp;
    private ToolBar mToolBar;
    private ImageView mBuFang;
    private ImageView mXinHao;
    private ImageView mDianLiang;
    private TextView mDianLiangZhi;
    private TextView mTemper;
    private ImageView mModeView;
    private TextView mModeTxt;
    private TextView mOnlineNumber;
    private LinearLayout mLLOnlineNumber;
    private TextView mStatus;
    private ProgressBar mPb;
    private View mDivider;
    private RelativeLayout mStatusBar;

    private ViewPager mOperationPanelPager;
    private ImageView mOperationPanelIndicator;
    private FrameLayout mFragment;
    private PanelPagerAdapter panelPagerAdapter;
    /**
     * These four heights are filled in by the pre-draw listeners set up in onCreate;
     * changePopupWindow subtracts the first three from the display height to size the popup rows.
     */
    private int mToolBarHeight;
    private int mStatusBarHeight;
    private int mFragmentHeight;
    private int mOperationPanelPagerHeight;
    private Fragment mCurrentFragment;

    private MsgRepository mMsgRepository;

    /**
     * Tap window for the debug console: created on the first toolbar tap and cleared when it
     * finishes, which also zeroes enteringConsoleCount.
     */
    private SimpleCountDownTimer resetEnteringConsoleCountTimer = null;
    private int enteringConsoleCount = 0;
    private LinearLayout mDeviceLoading;
    private LinearLayout mDeviceLoaded;

    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private final int RESULT_CODE_STARTAUDIO = 0x1234;//语音

    private AudioManager audio;

    private String mobile;//电话

    /**
     * Set by updateView from the presenter's offline report.
     */
    private boolean isOffLine = false;//设备是否离线
    /**
     * Filled by parseAndDownloadMsgFromXml before a download starts and read by downloadDone and
     * AlarmFileHandler when it ends; the key is the file name from the last slash on, slash
     * included, so both sides must cut the name the same way.
     */
    private Map<String, String> mMsgFileNameToCreateTimeMap;//消息文件名字与创建时间的映射

    private OperationPresenter mPresenter;
    /**
     * False until the first showStatus; afterwards showGettingStatusProgress shows no dialog and
     * showStatus no longer dismisses one.
     */
    private boolean mHaveQueryStatus;
    /**
     * Set when an alarm status arrives while live video is not on screen; onLinkSucess reads it to
     * start recording once the video link is up, and non-alarm statuses clear it.
     */
    private boolean mAutoRecording;
    private String title;//设备名称


    //弹出窗口
    private View mView;
    private PopupWindow mPop;

    //弹出音量窗口
    private View mViewVolume;
    private PopupWindow mPopVolume;

    //语音按钮
    private TextView mSpeak;
    private ImageView mSpeaking;
    private TextView mOpenFillLight;

    //音量值
    private ImageView mVolumen;
    private TextView mVolumenValue;

    //判断布防布撤，开启视频情况
    private boolean isGuardOn;
    /**
     * True while the live video stop icon is shown; saved in onSaveInstanceState, restored in
     * onCreate and passed to the presenter in onResume.
     */
    private boolean isOpen;

    /**
     * Set by showVideo when Room.obtain succeeds and used by leaveRoom to leave and destroy the
     * same room.
     */
    Room room;

    /**
     * One-shot polling: refresh schedules mTimerTask for 60000 ms, the task posts message 1 to
     * handler, and the handler refreshes the presenter and calls refresh again, giving a 60 second
     * cycle until the handler cancels the timer.
     */
    Timer mTimer = new Timer();
    TimerTask mTimerTask;

    //判断右上角用户
    private int isMaster;
    //设备类型
    private String mDeviceType;
    private String mSn;
    private String mName;

    private String version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //防手机休眠
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_operation);
        isCheckUp = false;
        // The presenter gets this view before any view lookup, so later lifecycle calls (resume,
        // stop) and callbacks all go through it.
        mPresenter = new OperationPresenterImpl(this);
        audio = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Restores whether live video was open; onResume passes the value to the presenter and
        // then resets the button to its start state.
        if (savedInstanceState != null) {
            isOpen = savedInstanceState.getBoolean("isOpen");
        }

        // Every extra below may be absent; isMaster falls back to 0, the strings to null.
        isMaster = getIntent().getIntExtra("isMaster", 0);
        mobile = getIntent().getStringExtra("mobile");
        mSn = getIntent().getStringExtra("SN");
        mName = getIntent().getStringExtra("name");
        mDeviceType = getIntent().getStringExtra("deviceType");

        // The current serial number is set before connecting because the offline query, the
        // preference labels and stored messages all read it back through ClientApp.
        ClientApp.getInstance().setCurrentSN(mSn);
        ClientApp.connectServer(ClientApp.getInstance().getAddress(), ClientApp.getInstance().getPort());
        // Starts the status retry loop two seconds after connecting; see mGetStatusRunnable for
        // how many reconnects follow.
        mGetStatusHandler.postDelayed(mGetStatusRunnable, 2000);

        Log.e("connect===", "connect==");
        mToolBar = (ToolBar) findViewById(R.id.toolbar);
        mToolBar.setNavigationIcon(R.drawable.ic_back_arrow);

        mToolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first tap of a window creates the timer; later taps before it finishes
                // just add to the count.
                if (resetEnteringConsoleCountTimer == null) {
                    resetEnteringConsoleCountTimer = new SimpleCountDownTimer(2) {
                        @Override
                        public void onFinish() {
                            enteringConsoleCount = 0;
                            resetEnteringConsoleCountTimer = null;
                        }
                    };
                    resetEnteringConsoleCountTimer.start();
                }
                enteringConsoleCount++;
                // The fifth tap inside one window reaches 5, which is greater than 4, and opens
                // the console; every further tap in the same window opens it again.
                if (enteringConsoleCount > 4) {
                    Intent intent = new Intent(OperationActivity.this, DebugConsoleActivity.class);
                    startActivity(intent);
                }
            }
        });

        setSupportActionBar(mToolBar);

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing a null event lets onKeyDown tell the toolbar back arrow from the
                // hardware back key; in gallery mode only the null path recounts unread messages.
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            }
        });
        title = ClientApp.getInstance().getCurrentDeviceName();
        // An empty or missing device name falls back to the serial number, so the toolbar title is
        // the SN for unnamed devices.
        if (title == null || title.equals("")) {
            title = ClientApp.getInstance().getCurrentSN();
        }

        mToolBar.setTitle(title);


        mBuFang = (ImageView) findViewById(R.id.iv_bufang);
        mXinHao = (ImageView) findViewById(R.id.iv_xinhao);
        mDianLiang = (ImageView) findViewById(R.id.iv_dianliang);
        mDianLiangZhi = (TextView) findViewById(R.id.tv_dianliang);
        mTemper = (TextView) findViewById(R.id.tv_temper);
        mModeView = (ImageView) findViewById(R.id.iv_out_mode);
        mModeTxt = (TextView) findViewById(R.id.tv_out_mode);
        mOnlineNumber = (TextView) findViewById(R.id.tv_online_number);
        mLLOnlineNumber = (LinearLayout) findViewById(R.id.ll_online_number);

        mStatus = (TextView) findViewById(R.id.tv_status);
        mPb = (ProgressBar) findViewById(R.id.pb_status);
        mDivider = findViewById(R.id.title_content_divider);
        mStatusBar = (RelativeLayout) findViewById(R.id.status_bar);
        mDeviceLoading = (LinearLayout) findViewById(R.id.ll_device_loading);
        mDeviceLoaded = (LinearLayout) findViewById(R.id.ll_device_loaded);

        mOperationPanelPager = (ViewPager) findViewById(R.id.operation_panel_pager);
        mOperationPanelIndicator = (ImageView) findViewById(R.id.pager_indicator);
        mFragment = (FrameLayout) findViewById(R.id.fragment_container);

        ViewTreeObserver toolbarViewObserver = mToolBar.getViewTreeObserver();
        ViewTreeObserver statusBarViewObserver = mStatusBar.getViewTreeObserver();
        ViewTreeObserver fragmentViewObserver = mFragment.getViewTreeObserver();
        ViewTreeObserver operationPanelPagerObserver = mOperationPanelPager.getViewTreeObserver();

        // Each listener records one measured height and recalculates the popup layout; returning
        // true lets the draw pass go on, and since none is removed this runs before every draw.
        toolbarViewObserver.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        mToolBarHeight = mToolBar.getMeasuredHeight();
                        changePopupWindow();
                        return true;
                    }
                });

        statusBarViewObserver.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        mStatusBarHeight = mStatusBar.getMeasuredHeight();
                        changePopupWindow();
                        return true;
                    }
                });

        fragmentViewObserver.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        mFragmentHeight = mFragment.getMeasuredHeight();
                        changePopupWindow();
                        return true;
                    }
                });

        operationPanelPagerObserver.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        mOperationPanelPagerHeight = mOperationPanelPager.getMeasuredHeight();
                        changePopupWindow();
                        return true;
                    }
                });

        mOperationPanelPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the scrolled page index, 0 or 1, so it changes as soon as
                // a swipe begins rather than when a page is selected.
                if (position == 0) {
                    mOperationPanelIndicator.setImageResource(R.drawable.operation_panel_page_1);
                } else if (position == 1) {
                    mOperationPanelIndicator.setImageResource(R.drawable.operation_panel_page_2);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        panelPagerAdapter = new PanelPagerAdapter(this, this);
        mOperationPanelPager.setAdapter(panelPagerAdapter);

        // A fresh map per instance, so creation times recorded before a rotation or restart are
        // lost and downloads that end afterwards fall back to the current time.
        mMsgFileNameToCreateTimeMap = new HashMap<>();
        mMsgRepository = new MsgRepositoryImpl(this);

        // initPopupWindow must run before setupViews and initPopupVolume before setupVolume,
        // because the setup methods look up views inside the popup layouts those calls inflate.
        initPopupWindow();
        setupViews();
        initPopupVolume();
        setupVolume();
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public void updateView(boolean offLine) {
        // Stores the flag, replaces the status text, hides the progress bar and lets the adapter
        // enable or disable panel items from the same flag.
        isOffLine = offLine;
        mStatus.setText("设备离线");
        mPb.setVisibility(View.GONE);
        panelPagerAdapter.updateClickAbleItem(offLine);
    }

    @Override
    public void updateCView() {
        // Only device type "C" gets the adapter's extra item update; other types are left
        // unchanged.
        if (mDeviceType.equals("C")) {
            panelPagerAdapter.updateClickAbleItemC();
        }
    }

    @Override
    public void updateOnlineNumber(String onlineNumber) {
        // "0" hides the counter outright; any other count is shown only while the presenter
        // reports video on screen, in which case a pending dialog is closed as well.
        if (onlineNumber.equals("0")) {
            mLLOnlineNumber.setVisibility(View.GONE);
        } else {
            if (mPresenter.isShowVideo()) {
                dismissDialog();
                mLLOnlineNumber.setVisibility(View.VISIBLE);
                mOnlineNumber.setText(onlineNumber);
            } else {
                mLLOnlineNumber.setVisibility(View.GONE);
            }
        }
    }

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 comes from the TimerTask in refresh; the Handler belongs to the main
            // thread, so the refresh runs there instead of on the Timer thread.
            if(msg.what==1){
                // With a user name the poll goes on: refresh() schedules the next round 60 seconds
                // out; without one the pending task and the Timer are cancelled and polling stops.
                if (ClientApp.getInstance().getUserName() != null) {
                    mPresenter.refresh(mSn);
                    refresh();
                } else {
                    if (mTimer != null) {
                        if (mTimerTask != null) {
                            mTimerTask.cancel();
                        }
                        mTimer.cancel();
                    }
                }
            }
            return false;
        }
    });


    /**
     * Counts reconnects made by mGetStatusRunnable; it is never reset, so one activity instance
     * makes at most three.
     */
    private int retryCount = 0;
    final Handler mGetStatusHandler = new Handler();
    Runnable mGetStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs at 2 s after onCreate; while no status has arrived it reconnects and
            // reschedules, so reconnects happen at about 2, 4 and 6 s and the check at 8 s finds
            // retryCount at 3 and stops.
            if (!ClientApp.getInstance().isGetStatus() && retryCount < 3) {
                retryCount++;
                ClientApp.connectServer(ClientApp.getInstance().getAddress(), ClientApp.getInstance().getPort());
                mGetStatusHandler.postDelayed(this, 2000);
            }
        }
    };

    private void getOfflineMessage() {
        String lastCheckTime = SimpleSharedPreference.getInstance(ClientApp.getInstance()
                .getApplicationContext()).get(getLastCheckTimeLabel(), null);
        // With no stored time for this serial number the query looks back three days, e.g. a call
        // at 10:00 on the 5th asks from 10:00 on the 2nd.
        if (lastCheckTime == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -3);
            lastCheckTime = DateAndTime.getTimeInFormat(calendar.getTime(), DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);
        }
        String start = lastCheckTime;
        String end = DateAndTime.getTimeInFormat(DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);

        // Results return through getMsgSucess or failedToGetMsg on this activity.
        new GetOfflineMsgInteractorImpl(ClientApp.getInstance().getCurrentSN(),
                ClientApp.getInstance().getCurrentPassword(), start, end, this).execute();
    }

    private String getHaveWarnPasswordLabel() {
        // Preference key is the current serial number followed by "_have_warn_password".
        return ClientApp.getInstance().getCurrentSN() + "_have_warn_password";
    }

    private String getLastCheckTimeLabel() {
        // Preference key is the current serial number followed by "_last_check_time", so each
        // device keeps its own offline query start.
        return ClientApp.getInstance().getCurrentSN() + "_last_check_time";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before the super call under the same "isOpen" key onCreate reads.
        outState.putBoolean("isOpen", isOpen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The presenter gets the saved live video state; if it was open, the panel is then
        // switched back to the start icon, which also sets isOpen to false.
        mPresenter.resume(isOpen, this);
        if (isOpen) {
            showStartLiveVideoIcon();
        }
        MobclickAgent.onResume(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The speak popup is dismissed on stop so it is not left attached while the activity is
        // hidden.
        if (mPop != null && mPop.isShowing()) {
            mPop.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("onDestroy", "onDestroy");
        // Stops the presenter and the pending poll, records the check time so the next offline
        // query starts after now, and removes any pending status retry.
        mPresenter.stop();
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        markLastCheckTime();
        mGetStatusHandler.removeCallbacks(mGetStatusRunnable);
        // Clearing the flag means the next OperationActivity starts its retry loop from a "no
        // status yet" state.
        ClientApp.getInstance().setGetStatus(false);
    }

    @Override
    public void upDateMode(int mode) {
        // Mode 1 shows the away icon and text; any other value shows the at-home pair.
        if (mode == 1) {
            mModeView.setBackgroundResource(R.drawable.mod_not_at_home);
            mModeTxt.setText("外出");
        } else {
            mModeView.setBackgroundResource(R.drawable.mod_home);
            mModeTxt.setText("在家");
        }
    }

    @Override
    public void onOperationPanelClicked(int page, int buttonIndex) {
        if (page == 0) {
            switch (buttonIndex) {
                case PanelPagerAdapter.INDEX_LIVE_VIDEO:
                    // Without the permission Utils.isHasPermission checks, the user is sent to
                    // this app's system settings page instead of starting video.
                    if (Utils.isHasPermission(this)) {
                        mPresenter.startLiveVideo(false);//开启视频
                    } else {
                        showToastMsg("请在权限管理中设置录音权限为允许");
                        Intent localIntent = new Intent();
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // API 9 and above use the application details settings action with a
                        // package URI; API 8 and below open the legacy InstalledAppDetails
                        // component with the package as an extra.
                        if (Build.VERSION.SDK_INT >= 9) {
                            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        } else if (Build.VERSION.SDK_INT <= 8) {
                            localIntent.setAction(Intent.ACTION_VIEW);
                            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                        }
                        startActivity(localIntent);
                    }
                    break;
                case PanelPagerAdapter.INDEX_TAKE_VIDEO:
                    // Recording is only possible inside LiveVideoFragment; the call passes 600 and
                    // true to toggleRecordingState.
                    if (mCurrentFragment instanceof LiveVideoFragment) {
                        ((LiveVideoFragment) mCurrentFragment).toggleRecordingState(600, true);
                    } else {
                        showToastMsg(R.string.operation_acti_only_in_livevideo);
                    }
                    break;
                case PanelPagerAdapter.INDEX_TAKE_PICTURE:
                    // In live video the fragment captures the picture itself; otherwise the
                    // presenter asks the device to take one.
                    if (mCurrentFragment instanceof LiveVideoFragment) {
                        ((LiveVideoFragment) mCurrentFragment).capturePicture();
                        break;
                    }
                    mPresenter.takePicture(false);
                    break;
                case PanelPagerAdapter.INDEX_MESSAGE:
                    // Each branch that leaves for another activity calls mPresenter.finish()
                    // first.
                    mPresenter.finish();
                    startActivity(new Intent(this, MsgActivity.class));
                    break;
                case PanelPagerAdapter.INDEX_LOCAL_RECORDING:
                    mPresenter.toggleLocalRecording();
                    break;
                case PanelPagerAdapter.INDEX_HISTORY_VIDEOS:

                    mPresenter.finish();
                    startActivity(new Intent(this, HistoryVideosActivity.class));
                    break;
                case PanelPagerAdapter.INDEX_HISTORY_PHOTOS:
                    // From live video this stops the stream; from the gallery it switches both the
                    // activity chrome and the fragment to the grid view.
                    if (mCurrentFragment instanceof LiveVideoFragment) {
                        mPresenter.stopLiveVideo();
                    } else if (mCurrentFragment instanceof GalleryFragment) {
                        switchView(GalleryFragment.ViewMode.PICTURES_IN_GRID);
                        ((GalleryFragment) mCurrentFragment).setViewMode(GalleryFragment.ViewMode.PICTURES_IN_GRID);
                    }
                    break;
                case PanelPagerAdapter.INDEX_CALL_PHONE:
                    dial();
                    break;
                default:
                    break;
            }
        } else if (page == 1) {
            switch (buttonIndex) {
                case PanelPagerAdapter.INDEX_GUARD:
                    // Changing the guard state needs a logged-in user name; without one only a
                    // privilege toast is shown.
                    if (ClientApp.getInstance().getUserName() != null) {
                        mPresenter.toggleGuardStatus();
                    } else {
                        showToastMsg(R.string.insufficient_privilege);
                    }
                    break;
                case PanelPagerAdapter.INDEX_ALARM_RECORDS:
                    mPresenter.finish();
                    startActivity(new Intent(OperationActivity.this, AlarmRecordsActivity.class));
                    break;
                case PanelPagerAdapter.INDEX_ACTIVITIES_RECORDS:
                    mPresenter.finish();
                    startActivity(new Intent(OperationActivity.this, ActivityRecordsActivity.class));
                    break;
                case PanelPagerAdapter.INDEX_TEMP_RECORDS:
                    mPresenter.requestTemperatureRecords();
                    break;
                case PanelPagerAdapter.INDEX_PERIPHERAL:
                    // Without a user name the break leaves the switch before finish() and before
                    // the peripheral list is opened.
                    if (ClientApp.getInstance().getUserName() == null) {
                        showToastMsg(R.string.insufficient_privilege);
                        break;
                    } else {
                        mPresenter.finish();
                    }
                    Intent peripheralsListIntent = new Intent(OperationActivity.this, PeripheralsListActivity.class);
                    peripheralsListIntent.putExtra("isGuardOn", isGuardOn);
                    startActivity(peripheralsListIntent);
                    break;
                case PanelPagerAdapter.INDEX_PHONE_NUMBERS:
                    mPresenter.finish();
                    Intent phoneIntent = new Intent(OperationActivity.this, PhoneNumbersActivity.class);
                    phoneIntent.putExtra("isMaster", isMaster);
                    startActivity(phoneIntent);
                    break;
                case PanelPagerAdapter.INDEX_SETTINGS:
                    mPresenter.finish();
                    Intent intent = new Intent(OperationActivity.this, SettingActivity.class);
                    intent.putExtra("isMaster", isMaster);
                    intent.putExtra("deviceType", mDeviceType);
                    startActivity(intent);
                    break;
                case PanelPagerAdapter.INDEX_ABOUT:
                    mPresenter.finish();
                    startActivity(new Intent(OperationActivity.this, AboutProductActivity.class));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_operation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 呼叫主机：语音或视频
        if (item.getItemId() == R.id.action_voice_call) {
            startActivity(new Intent(this, NetworkCallActivity.class).putExtra("deviceSN", mSn));
        } else if (item.getItemId() == R.id.action_video_call) {
            startActivity(new Intent(this, VideoChatViewActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onOperationPanelTouched(int page, int buttonIndex, boolean isDown) {
        // Holding the call-phone button during live video opens the mic while pressed and closes
        // it on release; returning true reports the touch handled, false lets other cases go
        // through as clicks.
        if (page == 0 && buttonIndex == PanelPagerAdapter.INDEX_CALL_PHONE) {
            if (mCurrentFragment instanceof LiveVideoFragment) {
                ((LiveVideoFragment) mCurrentFragment).toggleMic(isDown);
                return true;
            }
        }
        return false;
    }

    private void dial() {
        Intent intent = new Intent(OperationActivity.this, DeviceNumberSettingActivity.class);
        startActivity(intent);
    }

    @Override
    public void refresh() {
        // Any pending task is cancelled first, so at most one poll waits on mTimer and repeated
        // calls push the next poll 60 seconds out from the latest call.
        if (mTimer != null) {
            if (mTimerTask != null) {
                mTimerTask.cancel();
            }
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            mTimer.schedule(mTimerTask, 60000);
        }
    }

    @Override
    public void checkUpdateResult(String result,final String jsonData) {
        // If the JSON lacks versionName or is malformed, version keeps its previous value and the
        // rest of the method still runs.
        try {
            JSONObject json=new JSONObject(jsonData);
            version=json.getString("versionName");
            Log.e("新版本",jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A result of "0" gives both a toast and a dialog; the steps after this block run for
        // every result.
        if (result.equals("0")) {
            // A toast, as the dialog below takes the place of any alert.
            showToastMsg("孝心眼主机程序有新版本,\n请前往高级设置升级！");
            showAlertDialog(R.string.common_confirm_dialog_title, R.string.device_update_new, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filtered versionName is compared as an integer: 220 or less opens
                    // NewAppActivity with the full JSON, anything higher just closes the dialog.
                    if (Integer.parseInt(Utils.filter(version))<=220){
                        dismissDialog();
                        Intent intent = new Intent(OperationActivity.this, NewAppActivity.class);
                        intent.putExtra("checkResult", jsonData);
                        startActivity(intent);
                    }else {
                        dismissDialog();
                    }
                }
            });
        }
        // Subscription, the heartbeat service and the offline message fetch are all started from
        // here, so none happens before the update check answers.
        if (isMaster == 1) {
            mPresenter.subscribe();
        }

        startService(new Intent(this, HeartBeatService.class));
        getOfflineMessage();
    }

    @Override
    public void showRequestingLiveVideoProgress() {
        showLoadingDialog(R.string.operation_acti_dialog_livevideo_starting, R.string.operation_acti_dialog_livevideo_failed_to_start, 30);
    }

    @Override
    public void showLiveVideo(String cid, String username, String password) {
        // The fragment's listener is set before it is shown, so onLinkSucess, onLinkFailed and
        // onLiveVideoClicked reach this activity.
        mCurrentFragment = LiveVideoFragment.newInstance(cid, username, password);
        ((LiveVideoFragment) mCurrentFragment).setLiveVideoListener(this);
        Utils.showFragment(this, R.id.fragment_container, mCurrentFragment);
    }

    @Override
    public void showVideo(String roomId) {
        // When the room cannot be obtained, the method logs and returns without replacing the
        // current fragment.
        room = Room.obtain(roomId);
        if (room == null) {
            Log.e(getClass().getName(), "joinConference room is null. RoomId=" + roomId);
            return;
        }
        // A random UUID is the user id for each join, with the app's user name as display name.
        String userId = UUID.randomUUID().toString();
        User user = new User(userId, ClientApp.getInstance().getUserName(), "");
        room.join(user, "", new Room.JoinResultListener() {
            @Override
            public void onJoinResult(int err) {
                // Error code 0 closes the progress dialog; any other code logs and shows a retry
                // toast, leaving the progress dialog to its own timeout.
                if (err != 0) {
                    Log.w(getClass().getName(), "join result=" + err);
                    Log.e("加入房间结果", "加入房间失败，请检查系统。错误码：" + err);
                    showToastMsg("开启视频失败，请重试！！！");
                } else {
                    hideProgress();
                }
            }
        });
        // The room fragment is shown right away, without waiting for the join result above.
        mCurrentFragment = RoomFragment.newInstance(roomId);
        Utils.showFragment(this, R.id.fragment_container, mCurrentFragment);
    }

    @Override
    public void leaveRoom() {
        Log.e("离开会议", "!!!!");
        // Uses the room saved by showVideo; the room is left with code 0 and then destroyed.
        room.leave(0);
        Room.destoryRoom(room);
    }

    @Override
    public void showPhotos() {
        // Returning early keeps the existing gallery and its view mode instead of creating a new
        // one.
        if (mCurrentFragment instanceof GalleryFragment) {
            return;
        }
        mCurrentFragment = GalleryFragment.newInstance();
        Utils.showFragment(this, R.id.fragment_container, mCurrentFragment);
    }

    @Override
    public void showStartLiveVideoIcon() {
        // Resets the live video button, closes both popups and hides the online counter, so the
        // panel no longer reflects an open stream.
        isOpen = false;
        panelPagerAdapter.updateItem(0, PanelPagerAdapter.INDEX_LIVE_VIDEO, R.drawable.operation_acti_panel_live_video, getResources().getStringArray(R.array.operation_acti_panel_one)[PanelPagerAdapter.INDEX_LIVE_VIDEO]);
        if (mPopVolume != null) {
            mPopVolume.dismiss();
        }
        if (mPop != null && mPop.isShowing()) {
            mPop.dismiss();
        }
        mLLOnlineNumber.setVisibility(View.GONE);
    }

    @Override
    public void disMissPop() {
        mPop.dismiss();
    }

    @Override
    public void showStopLiveVideoIcon() {
        // Marks video as open, swaps in the stop icon, asks the presenter for the volume and shows
        // the speak popup along the bottom of the panel pager.
        isOpen = true;
        panelPagerAdapter.updateItem(0, PanelPagerAdapter.INDEX_LIVE_VIDEO, R.drawable.operation_acti_panel_stop_live_video, getResources().getString(R.string.operation_acti_panel_one_stop_livevideo));

        mPresenter.getVolume();
        mPop.showAtLocation((View) findViewById(R.id.operation_panel_pager), Gravity.BOTTOM, 0, 0);

        // 两秒后再开声音，不让主线程沉睡
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed cast fails if another fragment has replaced live video within the
                // two seconds; the exception is caught and printed.
                try {
                    ((LiveVideoFragment) mCurrentFragment).toggleMic(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    @Override
    public void setProgressBar(String volume) {
        // The popup is centred on the container and raised 120 pixels before its contents are set.
        mPopVolume.showAtLocation((View) findViewById(R.id.fl_container), Gravity.CENTER, 0, -120);
        // Firmware versions 208 or lower, compared after Utils.filter, report a small volume step:
        // 0, up to 4, up to 8 and above pick the four icons, and the text is volume*20/3 in
        // integer maths, e.g. 9 gives 60%.
        if (version!=null&&Integer.parseInt(Utils.filter(version))<=208){
            if (Integer.parseInt(volume)==0){
                mVolumen.setBackgroundResource(R.drawable.volume0);
            }else if (Integer.parseInt(volume)<=4){
                mVolumen.setBackgroundResource(R.drawable.volume1);
            }else if (Integer.parseInt(volume)<=8){
                mVolumen.setBackgroundResource(R.drawable.volume2);
            }else {
                mVolumen.setBackgroundResource(R.drawable.volume3);
            }
            mVolumenValue.setText(Integer.parseInt(volume) * 20 / 3+ "%");
        }else {
            // Newer or unknown versions (version null) treat the value as a percentage: 0, up to
            // 35, up to 75 and above pick the icons, e.g. 50 shows the middle icon and "50%".
            if (Integer.parseInt(volume)==0){
                mVolumen.setBackgroundResource(R.drawable.volume0);
            }else if (Integer.parseInt(volume)<=35){
                mVolumen.setBackgroundResource(R.drawable.volume1);
            }else if (Integer.parseInt(volume)<=75){
                mVolumen.setBackgroundResource(R.drawable.volume2);
            }else {
                mVolumen.setBackgroundResource(R.drawable.volume3);
            }
            mVolumenValue.setText(volume + "%");
        }
        // The volume popup closes itself six seconds after each call if still showing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPopVolume != null && mPopVolume.isShowing()) {
                    mPopVolume.dismiss();
                }
            }
        }, 6000);
    }

    @Override
    public void showGuardOnIcon(boolean b) {
        // Both guard methods record the flag passed in and replace the guard button on page 1; the
        // icon differs by method, not by the flag.
        isGuardOn = b;
        panelPagerAdapter.updateItem(1, PanelPagerAdapter.INDEX_GUARD, R.drawable.operation_acti_panel_guard, getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_GUARD]);
    }

    @Override
    public void showGuardOffIcon(boolean b) {
        isGuardOn = b;
        panelPagerAdapter.updateItem(1, PanelPagerAdapter.INDEX_GUARD, R.drawable.operation_acti_panel_guard_off, getResources().getString(R.string.operation_acti_panel_two_guardoff));
    }

    @Override
    public void showGuardOnPeripherals(String json) {
        // A JSON text shorter than 5 characters, such as "[]", is taken as no peripherals at all.
        if (json.length() >= 5) {
            Gson gson = new Gson();
            Peripheral[] peripherals = gson.fromJson(json, Peripheral[].class);
            ArrayList<String> list = new ArrayList<>();
            for (Peripheral p : peripherals) {
                // Only peripherals whose usage is 1 are listed, each as "name-description"; an
                // empty result gives a different toast from an empty array.
                if (p.getUsage() == 1) {
                    list.add(p.getName() + "-" + p.getDescription());
                }
            }
            if (list.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.operation_acti_peripheral_list_title);
                builder.setItems(list.toArray(new String[0]), null);
                final AlertDialog dialog = builder.create();
                dialog.show();
                // The list dialog cancels itself when the three-unit countdown ends.
                SimpleCountDownTimer timer = new SimpleCountDownTimer(3) {
                    @Override
                    public void onFinish() {
                        dialog.cancel();
                    }
                };
                timer.start();
            } else {
                showToastMsg(R.string.operation_acti_no_guardon_peripheral);
            }
        } else {
            showToastMsg(R.string.peripheral_acti_toast_no_peripherals);
        }
    }

    @Override
    public void showChangingGuardStatus(boolean isGuardOnRequest) {
        // A true argument selects the guard-off loading texts and false the guard-on texts, each
        // with a timeout of 10.
        if (isGuardOnRequest) {
            showLoadingDialog(R.string.operation_acti_dialog_loading_guardoff, R.string.operation_acti_dialog_loading_guardoff_failed, 10);
        } else {
            showLoadingDialog(R.string.operation_acti_dialog_loading_guardon, R.string.operation_acti_dialog_loading_guardon_failed, 10);
        }
    }

    @Override
    public void showChangingLocalRecordingStatus(boolean isLocalToBeRecording) {
        // True selects the stop-recording texts and false the start-recording ones.
        if (isLocalToBeRecording) {
            showLoadingDialog(R.string.operation_acti_dialog_loading_stop_recording, R.string.operation_acti_dialog_loading_stop_recording_failed, 10);
        } else {
            showLoadingDialog(R.string.operation_acti_dialog_loading_start_recording, R.string.operation_acti_dialog_loading_start_recording_failed, 10);
        }
    }

    @Override
    public void showStartLocalRecordingIcon() {
        panelPagerAdapter.updateItem(0, PanelPagerAdapter.INDEX_LOCAL_RECORDING, R.drawable.operation_acti_panel_start_local_recording, getResources().getStringArray(R.array.operation_acti_panel_one)[PanelPagerAdapter.INDEX_LOCAL_RECORDING]);
    }

    @Override
    public void showStopLocalRecordingIcon() {
        panelPagerAdapter.updateItem(0, PanelPagerAdapter.INDEX_LOCAL_RECORDING, R.drawable.operation_acti_panel_stop_local_recording, getResources().getString(R.string.operation_acti_panel_two_stop_local_recording));
    }

    @Override
    public void showUnSubscribing() {
        showLoadingDialog(R.string.operation_acti_dialog_loading_unsubscribe, R.string.operation_acti_dialog_loading_unsubscribe_timeout, 5);
    }

    @Override
    public void showFlashWillOpenTip() {
        showToastMsg(R.string.operation_acti_flash_will_open);
    }

    @Override
    public void navigateToDevicesList() {
        // Tears down in order: heartbeat service, subscription and server connection, before
        // opening the device list and finishing this activity.
        stopService(new Intent(this, HeartBeatService.class));
        ClientApp.getInstance().unSubscribe();
        ClientApp.closeServer();
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
        overridePendingTransition(R.transition.slide_up_in, R.transition.slide_down_out);
        finish();
    }

    @Override
    public void navigateToTemActivity(String data) {
        Intent intent = TemperatureRecordsActivity.newIntent(this, data);
        startActivity(intent);
    }

    @Override
    public void onLinkSucess() {
        // Always hides the progress dialog; if an alarm asked for recording, the flag is cleared
        // first so a later link does not start a second recording, and the take-video click is
        // posted rather than run inside this callback.
        hideProgress();

        if (mAutoRecording) {
            mAutoRecording = false;
            MainThreadImpl.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    onOperationPanelClicked(0, PanelPagerAdapter.INDEX_TAKE_VIDEO);
                }
            });
        }
    }

    @Override
    public void onLinkFailed() {
        hideProgress();
    }

    @Override
    public void onLiveVideoClicked() {
        // Toggles between the two layouts: landscape goes back to portrait chrome, portrait goes
        // fullscreen landscape; any other orientation value changes nothing.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            switchView(GalleryFragment.ViewMode.PICTURES_IN_PORTRAIT);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            switchView(GalleryFragment.ViewMode.LIVE_VIDEO_IN_FULLSCREEN);
        }
    }

    @Override
    public void showStartRecordingIcon() {
        panelPagerAdapter.updateItem(0, PanelPagerAdapter.INDEX_TAKE_VIDEO, R.drawable.operation_acti_panel_take_video, getResources().getStringArray(R.array.operation_acti_panel_one)[PanelPagerAdapter.INDEX_TAKE_VIDEO]);
    }

    @Override
    public void showStopRecordingIcon() {
        panelPagerAdapter.updateItem(0, PanelPagerAdapter.INDEX_TAKE_VIDEO, R.drawable.operation_acti_panel_stop_recording, getResources().getString(R.string.operation_acti_panel_one_stop_recording));
    }

    @Override
    public void showTakingPictureProgress() {
        showLoadingDialog(R.string.operation_acti_dialog_photo_taking, R.string.operation_acti_dialog_photo_taking_failed, 30);
    }

    @Override
    public void showDownloadingPictureProgress() {
        showDownLoadingDialog(R.string.operation_acti_dialog_loading_downloading_picture, R.string.operation_acti_dialog_loading_download_time_out, 50);
    }

    @Override
    public void showGettingStatusProgress() {
        // After the first status has arrived, later status requests show no loading dialog.
        if (mHaveQueryStatus) {
            return;
        }
        showLoadingDialog(R.string.operation_acti_dialog_loading_get_status, R.string.operation_acti_dialog_loading_get_status_failed, 15);
    }

    @Override
    public void showText(int id) {
        showToastMsg(id);
    }

    @Override
    public void showStatus(DeviceStatus status) {
        // Swaps the loading placeholder for the status views and closes the status dialog once, on
        // the first call.
        mDeviceLoading.setVisibility(View.GONE);
        mDeviceLoaded.setVisibility(View.VISIBLE);

        if (!mHaveQueryStatus) {
            dismissDialog();
            mHaveQueryStatus = true;
        }
        // Guard on, guard off and at-home each set their icon and clear mAutoRecording; any other
        // guard status counts as an alarm.
        if (status.getGuardStatus() == DeviceStatus.GuardStatus.GUARD_ON) {
            mBuFang.setBackgroundResource(R.drawable.operation_acti_status_guardon);
            mAutoRecording = false;
        } else if (status.getGuardStatus() == DeviceStatus.GuardStatus.GUARD_OFF) {
            mBuFang.setBackgroundResource(R.drawable.operation_acti_status_guardoff);
            mAutoRecording = false;
        } else if (status.getGuardStatus() == DeviceStatus.GuardStatus.ATHOME) {
            mBuFang.setBackgroundResource(R.drawable.at_home);
            mAutoRecording = false;
        } else {
            mBuFang.setBackgroundResource(R.drawable.operation_acti_status_alarm);
            // On alarm, a running live video starts recording if it is not already; otherwise live
            // video is started through the panel handler and mAutoRecording makes onLinkSucess
            // start recording once connected.
            if (mCurrentFragment instanceof LiveVideoFragment) {
                LiveVideoFragment liveVidefragment = (LiveVideoFragment) mCurrentFragment;
                if (!liveVidefragment.isRecordingVideo()) {
                    liveVidefragment.toggleRecordingState(600, true);
                }
            } else {
                mAutoRecording = true;
                onOperationPanelClicked(0, PanelPagerAdapter.INDEX_LIVE_VIDEO);
            }
        }

        // Strength buckets are 0–30, 31–60, 61–90 and above, e.g. 75 picks the 90 icon; mobile
        // gets the mobile set and every other network status the Wi-Fi set.
        int xinhao = status.getNetworkStrength();
        if (status.getNetworkStatus() == DeviceStatus.NetworkStatus.MOBILE) {
            if (xinhao <= 30) {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_30);
            } else if (xinhao <= 60) {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_60);
            } else if (xinhao <= 90) {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_90);
            } else {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_mobile_network_full);
            }
        } else {
            if (xinhao <= 30) {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_wifi_30);
            } else if (xinhao <= 60) {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_wifi_60);
            } else if (xinhao <= 90) {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_wifi_90);
            } else {
                mXinHao.setBackgroundResource(R.drawable.operation_acti_status_wifi_full);
            }
        }

        int dianliang = status.getBatteryRemaining();
        // Charging overrides the level; otherwise 10 or less, 11–20, 21–40, 41–60, 61–85 and above
        // pick the six icons, e.g. 50 picks the one named charging_40. The text shows the raw
        // percentage.
        if (status.getBatteryStatus() == DeviceStatus.BatteryStatus.CHARGING) {
            mDianLiang.setBackgroundResource(R.drawable.operation_acti_status_battery_charge);
        } else if (dianliang <= 10) {
            mDianLiang.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_0);
        } else if (dianliang <= 20 && dianliang > 10) {
            mDianLiang.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_10);
        } else if (dianliang <= 40 && dianliang > 20) {
            mDianLiang.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_20);
        } else if (dianliang <= 60 && dianliang > 40) {
            mDianLiang.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_40);
        } else if (dianliang <= 85 && dianliang > 60) {
            mDianLiang.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_60);
        } else {
            mDianLiang.setBackgroundResource(R.drawable.operation_acti_status_battery_charging_full);
        }
        mDianLiangZhi.setText(dianliang + "%");
        mTemper.setText(status.getTemperature());
        mModeView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPictureTaken(String url) {
        // Only a visible gallery is told about the new picture; other fragments ignore it.
        if (mCurrentFragment instanceof GalleryFragment){
            ((GalleryFragment) mCurrentFragment).welcomNewPicture();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps out of gallery modes first: grid returns to portrait, landscape returns to
        // the mode before it, and only from other modes is the device unsubscribed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentFragment instanceof GalleryFragment) {
                GalleryFragment.ViewMode currentMode = ((GalleryFragment) mCurrentFragment).getCurrentViewMode();
                if (currentMode == GalleryFragment.ViewMode.PICTURES_IN_GRID) {
                    switchView(GalleryFragment.ViewMode.PICTURES_IN_PORTRAIT);
                    ((GalleryFragment) mCurrentFragment).setViewMode(GalleryFragment.ViewMode.PICTURES_IN_PORTRAIT);
                    ((GalleryFragment) mCurrentFragment).welcomNewPicture();
                } else if (currentMode == GalleryFragment.ViewMode.PICTURES_IN_LANDSCAPE) {
                    GalleryFragment.ViewMode lastMode = ((GalleryFragment) mCurrentFragment).getLastViewMode();
                    switchView(lastMode);
                    ((GalleryFragment) mCurrentFragment).setViewMode(lastMode);
                    if (lastMode == GalleryFragment.ViewMode.PICTURES_IN_PORTRAIT) {
                        ((GalleryFragment) mCurrentFragment).welcomNewPicture();
                    }
                } else {
                    // A real key event just unsubscribes; the null event from the toolbar arrow
                    // first deduplicates stored messages and saves the unread count for this
                    // serial number.
                    if (event != null) {
                        mPresenter.unsubscribe();
                    } else {
                        mMessageData=removeRepeat(mMsgRepository.getMessages(mSn));
                        ClientApp.getInstance().setmUnReadMsgNumber(mSn, getMsgNumber(mMessageData));
                        // Both branches unsubscribe; the login-status check only changes which
                        // return is taken, and both return true.
                        if (ClientApp.getInstance().getDeviceLoginStatus(mSn) != null
                                && ClientApp.getInstance().getDeviceLoginStatus(mSn).equals(1)) {
                            mPresenter.unsubscribe();
                            return true;
                        } else {
                            mPresenter.unsubscribe();
                        }
                    }
                }
            } else if (mCurrentFragment instanceof LiveVideoFragment || mCurrentFragment instanceof RoomFragment) {
                // In live video or room view, back first closes the volume popup, then leaves
                // fullscreen if the decor flag equals exactly SYSTEM_UI_FLAG_FULLSCREEN, otherwise
                // unsubscribes.
                if (mPopVolume.isShowing()) {
                    mPopVolume.dismiss();
                }
                if(getWindow().getDecorView().getSystemUiVisibility() == View.SYSTEM_UI_FLAG_FULLSCREEN){
                    onLiveVideoClicked();
                }else {
                    mPresenter.unsubscribe();
                }
            }
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            //音量调节
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
        }
        // Every key that reaches this method is reported handled, so the default back handling of
        // the activity never runs from here.
        return true;
    }

    public void confirmDeleteAllPicture(final List<List<PictureStatus>> deleteFiles) {
        showConfirmDialog(R.string.common_confirm_dialog_title, R.string.operation_acti_confirm_delete_this_picture, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes every file in every inner list regardless of its choose flag, then
                // reloads the gallery.
                for (int j = 0; j < deleteFiles.size(); j++) {
                    for (int i = 0; i < deleteFiles.get(j).size(); i++) {
                        File file = new File(deleteFiles.get(j).get(i).getFile());
                        file.delete();
                    }
                }
                ((GalleryFragment) mCurrentFragment).updatePictures();
                dismissDialog();
            }
        });
    }

    public void confirmToDeleteMorePicture(final List<List<PictureStatus>> deleteFiles) {
        showConfirmAndCancelDialog(R.string.common_confirm_dialog_title, R.string.operation_acti_confirm_delete_this_picture, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int j = 0; j < deleteFiles.size(); j++) {
                    for (int i = 0; i < deleteFiles.get(j).size(); i++) {
                        // Only entries marked chosen are deleted; cancelling refreshes the gallery
                        // adapter without deleting anything.
                        if (deleteFiles.get(j).get(i).isChoose()) {
                            File file = new File(deleteFiles.get(j).get(i).getFile());
                            file.delete();
                        }
                    }
                }
                ((GalleryFragment) mCurrentFragment).updatePictures();
                dismissDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
                ((GalleryFragment) mCurrentFragment).updateAdapter();
            }
        });
    }

    public void confirmToDeletePicture(final List<PictureStatus> delFiles) {
        showConfirmAndCancelDialog(R.string.common_confirm_dialog_title, R.string.operation_acti_confirm_delete_this_picture, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flat-list version of the chosen-only delete; cancel just closes the dialog.
                for (int i = 0; i < delFiles.size(); i++) {
                    if (delFiles.get(i).isChoose()) {
                        File file = new File(delFiles.get(i).getFile());
                        file.delete();
                    }
                }
                ((GalleryFragment) mCurrentFragment).updatePictures();
                dismissDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
    }


    public void switchView(GalleryFragment.ViewMode mode) {
        switch (mode) {
            // Portrait restores all chrome and visible system UI, and re-shows the speak popup
            // when video is on screen.
            case PICTURES_IN_PORTRAIT:
                mStatusBar.setVisibility(View.VISIBLE);
                mOperationPanelPager.setVisibility(View.VISIBLE);
                mOperationPanelIndicator.setVisibility(View.VISIBLE);
                mToolBar.setVisibility(View.VISIBLE);
                mDivider.setVisibility(View.VISIBLE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                if (mPresenter.isShowVideo()) {
                    mPop.showAtLocation((View) findViewById(R.id.operation_panel_pager), Gravity.BOTTOM, 0, 0);
                }
                break;
            // Grid and landscape both hide the status bar and panel but keep the toolbar.
            case PICTURES_IN_GRID:
            case PICTURES_IN_LANDSCAPE:
                mStatusBar.setVisibility(View.GONE);
                mOperationPanelPager.setVisibility(View.GONE);
                mOperationPanelIndicator.setVisibility(View.GONE);
                mToolBar.setVisibility(View.VISIBLE);
                mDivider.setVisibility(View.VISIBLE);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                break;
            // Fullscreen hides all chrome and the speak popup; onKeyDown later tests this same
            // flag to decide whether back should leave fullscreen.
            case LIVE_VIDEO_IN_FULLSCREEN:
                mStatusBar.setVisibility(View.GONE);
                mOperationPanelPager.setVisibility(View.GONE);
                mOperationPanelIndicator.setVisibility(View.GONE);
                mToolBar.setVisibility(View.GONE);
                mDivider.setVisibility(View.GONE);
                mPop.dismiss();
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    @Override
    public void getMsgSucess(Memos objects) {
        MemoMsg[] datas = objects.getMemos().getData();
        // Messages are handled from the last array element to the first.
        for (int i = datas.length - 1; i >= 0; i--) {
            MemoMsg msg = datas[i];
            String xml = msg.getXml();
            parseAndDownloadMsgFromXml(xml);
        }
    }

    @Override
    public void downloadFailed(String url) {
    }

    @Override
    public void downloadDone(String filePath) {
        // Same key rule as parseAndDownloadMsgFromXml: the name from the last slash, e.g.
        // ".../x/a.amr" gives "/a.amr"; an unknown key falls back to the current time.
        String key = filePath.substring(filePath.lastIndexOf("/"));
        String createTime = mMsgFileNameToCreateTimeMap.get(key);
        if (createTime == null) {
            createTime = DateAndTime.getTimeInFormat(DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);
        }
        Log.e("createTime", createTime);
        insertMsg(filePath, createTime);
    }

    @Override
    public void failedToGetMsg(String cause) {
    }

    @Override
    public void parseAndDownloadMsgFromXml(String xml) {
        try {
            String msgType = Utils.getXmlElementByTag(xml, "MemoType");
            // A memo without MemoType or Url is skipped silently.
            if (msgType == null) {
                return;
            }
            String data = Utils.getXmlElementByTag(xml, "Url");
            if (data == null) {
                return;
            }

            // A read receipt maps the Url to the local path of the sent file, marks that message
            // read and broadcasts with an empty time and duration -1.
            if (msgType.equals("msg_have_read")) {
                String msgSender = ClientApp.getInstance().getCurrentSN();
                String filePath = LocalStorageDirectory.getFileLocalPath(msgSender, LocalStorageDirectory.FileType.MEDIA_SEND, null, data);
                mMsgRepository.updateStatus(filePath, MultiMediaMsg.Status.SEND_READ);
                Intent intent = MsgActivity.newIntent(filePath, "", -1, "");
                sendBroadcast(intent);
            } else if (msgType.equals("multimedia_message")) {

                String creationTime = Utils.getXmlElementByTag(xml, "CreateTime");
                if (creationTime == null) {
                    return;
                }

                // CreateTime is epoch milliseconds; the formatted time is stored under the
                // file-name key so downloadDone can date the message.
                Date date = new Date(Long.valueOf(creationTime));
                List<String> URLs = new ArrayList<>();
                URLs.add(data);
                String key = data.substring(data.lastIndexOf("/"));
                mMsgFileNameToCreateTimeMap.put(key, DateAndTime.getTimeInFormat(date, DateAndTime.Format.YYYY_MM_DD_HH_MM_SS));
                DownloadFileInteractorImpl interactor = new DownloadFileInteractorImpl(URLs, ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.MEDIA_RECEIVED, this);
                interactor.execute();


            } else if (msgType.equals("alarm")) {
                String creationTime = Utils.getXmlElementByTag(xml, "CreateTime");
                if (creationTime == null) {
                    return;
                }
                String ts = DateAndTime.getTimeInFormat(new Date(Long.valueOf(creationTime)), DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);

                // Alarm Urls starting with "http" are downloaded into alarm storage and stored by
                // AlarmFileHandler; any other Url is stored at once as the alarm's local path.
                if (data.substring(0, 4).equals("http")) {
                    List<String> URLs = new ArrayList<>();
                    URLs.add(data);
                    String key = data.substring(data.lastIndexOf("/"));
                    mMsgFileNameToCreateTimeMap.put(key, ts);
                    DownloadFileInteractorImpl interactor = new DownloadFileInteractorImpl(URLs, ClientApp.getInstance().getCurrentSN(), LocalStorageDirectory.FileType.ALARM_FILES, new AlarmFileHandler());
                    interactor.execute();
                } else {
                    AlarmMsg alarm = new AlarmMsg();
                    alarm.setDate(ts);
                    alarm.setLocalPath(data);
                    alarm.setState(AlarmMsg.State.NOT_READ);
                    alarm.setSender(ClientApp.getInstance().getCurrentSN());
                    AlarmMsgRepositoryImpl repository = new AlarmMsgRepositoryImpl(this);
                    repository.insert(alarm);
                    markLastCheckTime();

                    Intent intent = AlarmRecordsActivity.newIntent(data, ts);
                    sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            Log.e("留言==", "" + e.getMessage());
        }
    }

    /**
     * Download callback for alarm files: mirrors downloadDone but stores an unread AlarmMsg and
     * broadcasts to the alarm records screen.
     */
    class AlarmFileHandler implements DownloadFileInteractor.Callback {

        @Override
        public void downloadDone(String filePath) {
            String key = filePath.substring(filePath.lastIndexOf("/"));
            String createTime = mMsgFileNameToCreateTimeMap.get(key);
            if (createTime == null) {
                createTime = DateAndTime.getTimeInFormat(DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);
            }

            AlarmMsg msg = new AlarmMsg();
            msg.setDate(createTime);
            msg.setLocalPath(filePath);
            msg.setState(AlarmMsg.State.NOT_READ);
            msg.setSender(ClientApp.getInstance().getCurrentSN());
            AlarmMsgRepositoryImpl repository = new AlarmMsgRepositoryImpl(OperationActivity.this);
            repository.insert(msg);
            markLastCheckTime();
            Intent intent = AlarmRecordsActivity.newIntent(filePath, createTime);
            sendBroadcast(intent);
        }

        @Override
        public void downloadFailed(String filePath) {

        }
    }

    private void vibratePhone() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 1000 ms.
        vibrator.vibrate(1000);
    }

    private void markLastCheckTime() {
        Calendar calendar = Calendar.getInstance();
        // One second is added so the next offline query starts past the current second, e.g. a
        // save at 12:00:00 stores 12:00:01.
        calendar.add(Calendar.SECOND, 1);
        String newLastCheckTime = DateAndTime.getTimeInFormat(calendar.getTime(), DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);
        SimpleSharedPreference.getInstance(ClientApp.getInstance().getApplicationContext()).put(getLastCheckTimeLabel(), newLastCheckTime);
    }

    private void exitApp() {
        // Records the check time before exiting so offline messages seen so far are not fetched
        // again.
        markLastCheckTime();
        ClientApp.getInstance().exit();
    }

    private void insertMsg(String filePath, String createTime) {
        MultiMediaMsg msg = new MultiMediaMsg();
        msg.setMsgCreationTime(createTime);
        msg.setMsgFilePath(filePath);

        int duration;
        // File type comes from the extension: .jpg is a picture with a fixed duration of 10, .mp4
        // a video, and anything else audio; both non-picture types read their duration from
        // MediaManager.
        if (filePath.endsWith(".jpg")) {
            duration = 10;
            msg.setMsgFileType(MultiMediaMsg.FileType.PICTURE);
        } else if (filePath.endsWith(".mp4")) {
            duration = MediaManager.getDuration(filePath);
            msg.setMsgFileType(MultiMediaMsg.FileType.VIDEO);
        } else {
            duration = MediaManager.getDuration(filePath);
            msg.setMsgFileType(MultiMediaMsg.FileType.AUDIO);
        }
        msg.setMsgDuration(duration);
        msg.setMsgSender(ClientApp.getInstance().getCurrentSN());
        // Stored as received and unread with receiver "ALL", then the check time moves on and the
        // message screen is notified by broadcast.
        msg.setMsgReceiver("ALL");
        msg.setMsgStatus(MultiMediaMsg.Status.RECEIVED_NOT_READ);
        mMsgRepository.insert(msg);
        markLastCheckTime();

        Intent intent = MsgActivity.newIntent(filePath, createTime, duration, ClientApp.getInstance().getCurrentSN());
        sendBroadcast(intent);
    }


    private void initPopupWindow() {
        mView = getLayoutInflater().inflate(R.layout.popup_menu, null);
        mPop = new PopupWindow(mView,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Outside touches reach the interceptor; returning true while the popup is not focusable
        // consumes them, so a tap outside does not dismiss it.
        mPop.setOutsideTouchable(true);

        mPop.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return !mPop.isFocusable();
                }
                return false;
            }
        });

    }

    private void initPopupVolume() {
        mViewVolume = getLayoutInflater().inflate(R.layout.popup_volume, null);
        // Same setup as the speak popup but sized to its content; it closes through its own timer,
        // back or showStartLiveVideoIcon.
        mPopVolume = new PopupWindow(mViewVolume, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mPopVolume.setOutsideTouchable(true);

        mPopVolume.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return !mPopVolume.isFocusable();
                }
                return false;
            }
        });
    }

    private void changePopupWindow() {
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        // Space left under the toolbar, status bar, fragment, a 1 dp divider and the system status
        // bar is halved and 20 dp added; e.g. 1920 px, 168, 120, 1080, 3 px and 72 px leave 477,
        // halved to 238 plus 60 gives 298 at 3x density.
        int height = wm.getDefaultDisplay().getHeight();

        RelativeLayout speak = (RelativeLayout) mView.findViewById(R.id.ll_speak);
        RelativeLayout.LayoutParams speakParams = (RelativeLayout.LayoutParams) speak.getLayoutParams();
        speakParams.height = (height - mToolBarHeight - mStatusBarHeight - mFragmentHeight - Utils.dp2px(this, 1.0F) - getStateHeight()) / 2 + Utils.dp2px(this, 20.0F);
        speak.setLayoutParams(speakParams);

        RelativeLayout fillLight = (RelativeLayout) mView.findViewById(R.id.rl_speak);
        LinearLayout.LayoutParams fillLightParams = (LinearLayout.LayoutParams) fillLight.getLayoutParams();
        // The fill light row is the speak row plus 30 dp, e.g. 298 + 90 = 388 pixels at 3x
        // density.
        fillLightParams.height = speakParams.height + Utils.dp2px(this, 30.0F);
        fillLight.setLayoutParams(fillLightParams);
    }

    private void setupViews() {
        mSpeak = (TextView) mView.findViewById(R.id.tv_speak);
        mSpeaking = (ImageView) mView.findViewById(R.id.iv_speak);
        mOpenFillLight = (TextView) mView.findViewById(R.id.tv_open_fill_light);

        mSpeak.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press opens the mic only when video is showing; returning false lets the
                // touch listener still see the release.
                if (mPresenter.isShowVideo()) {
                    mSpeaking.setVisibility(View.VISIBLE);
                    ((LiveVideoFragment) mCurrentFragment).toggleMic(true);
                } else {
                    showToastMsg(R.string.wait_for_a_moment);
                }
                return false;
            }
        });

        mSpeak.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Release always hides the indicator and closes the mic, whether or not the long
                // press opened it.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mSpeaking.setVisibility(View.INVISIBLE);
                    ((LiveVideoFragment) mCurrentFragment).toggleMic(false);
                }
                return false;
            }
        });

        mOpenFillLight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // One command a tap
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mPresenter.openFlashTouch();
                }
                return false;
            }
        });
    }

    private void setupVolume() {
        mVolumen = (ImageView) mViewVolume.findViewById(R.id.iv_volume);
        mVolumenValue = (TextView) mViewVolume.findViewById(R.id.tv_volume);
    }

    private void updataStatusBar() {
    }

    /**
     * 获得状态栏的高度
     */
    private int getStateHeight() {
        // Returns -1 when the system dimension is not found, which in changePopupWindow adds one
        // pixel to the space instead of removing the bar height.
        int result = -1;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean audioAccepted = true;
        switch (requestCode) {
            case RESULT_CODE_STARTAUDIO: {
                // Only the first grant result is read; for other request codes audioAccepted stays
                // true and no toast appears.
                audioAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
        if (!audioAccepted) {
            showToastMsg(R.string.audio_permission);
        }
    }
    /**
     * Deduplicated stored messages for this device, refreshed in onKeyDown before the unread count
     * is saved.
     */
    private List<MultiMediaMsg> mMessageData;

    private List<MultiMediaMsg> removeRepeat(List<MultiMediaMsg> data){
        // Keeps the first message for each creation time and removes later ones in place; scanning
        // j downward keeps removals from shifting unchecked entries. E.g. times A,B,A,C,B become
        // A,B,C.
        for(int i=0;i<data.size()-1;i++){
            for(int j=data.size()-1;j>i;j--){
                if(data.get(j).getMsgCreationTime().equals(data.get(i).getMsgCreationTime())){
                    data.remove(j);
                }
            }
        }
        return data;
    }

    private Integer getMsgNumber(List<MultiMediaMsg> data){
        int count=0;
        // Counts messages still in RECEIVED_NOT_READ; an empty list gives 0.
        for (int i=0;i<data.size();i++){
            if (data.get(i).getMsgStatus().equals(MultiMediaMsg.Status.RECEIVED_NOT_READ)){
                count++;
            }
        }
        return count;
    }
}
