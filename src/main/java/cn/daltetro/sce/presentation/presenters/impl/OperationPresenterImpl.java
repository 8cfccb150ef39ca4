/*
 * Drives a single device's control screen. Each user action sends a socket command through
 * ClientApp, tagged with the current device serial, and the device's replies arrive as Command
 * events on the main thread in onCommand, which updates the View. The flags for live video, guard,
 * local recording and picture arrival are set from those replies and read by later actions. Before
 * sending, most methods set the ClientApp tag to "OperationActivity", and onCommand ignores every
 * event unless the tag still has that value. The constructor registers with EventBus and stop
 * unregisters, so each presenter needs exactly one stop. subscribe and refresh make blocking HTTP
 * calls, so Android requires them to run off the main thread.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.CountDownTimer;
import android.util.Log;

import cn.daltetro.common.interactor.DownloadFileInteractor;
import cn.daltetro.common.interactor.impl.DownloadFileInteractorImpl;
import cn.daltetro.common.socket.Command;
import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.common.utils.SimpleCountDownTimer;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.DeviceStatus;
import cn.daltetro.sce.presentation.presenters.OperationPresenter;
import cn.daltetro.sce.presentation.ui.activities.OperationActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class OperationPresenterImpl
        implements OperationPresenter, DownloadFileInteractor.Callback {

    /**
     * Read only by toggleGuardStatus, where integer division 30 / 6 gives a window of 5, in the
     * unit SimpleCountDownTimer takes.
     */
    private static final int GET_STATUS_INTERVAL_SECONDS = 30;

    private OkHttpClient mOkHttp = new OkHttpClient();
    private OperationPresenter.View mView;
    private String mCid;
    private String mLiveVideoUsername;
    private String mLiveVideoPassword;
    private boolean isPlayingLiveVideo;
    private boolean isGuardOn;
    private boolean isLocalRecording;
    private String mCurrentTemperature;

    /**
     * Non-null only during the short window after toggleGuardStatus is called while disarmed.
     * While it is set, a status reply requests peripherals and a -71 reply is shown. It is cleared
     * when the timer finishes or when that reply arrives.
     */
    private SimpleCountDownTimer shouldPopupPeripheralsResetTimer;
    private Timer mTimer;
    private CountDownTimer mCountDownTimer;
    private boolean isGetStatus;
    private boolean isLogin;
    private boolean isGetPicture;
    /**
     * Counts take-picture commands sent since the last picture arrived. Command 15 resets it to 0,
     * and startTimer stops retrying once it reaches 3.
     */
    private int mGetPicture;
    private int mSubscribeCount;

    private String mSN;
    private boolean isSubscribe;

    private Context mContext;

    /**
     * The EventBus registration made here must be paired with stop, or this presenter keeps
     * receiving commands.
     */
    public OperationPresenterImpl(OperationPresenter.View view) {
        mView = view;
        mCid = null;
        EventBus.getDefault().register(this);
    }

    /**
     * When resume is true the video flag is cleared before it is tested, so the photos view is
     * always shown. When it is false and video was already playing, the video is shown again with
     * the stored cid.
     */
    @Override
    public void resume(boolean resume, Context context) {
        ClientApp.getInstance().setTAG("OperationActivity");
        mContext = context;
        if (resume) {
            isPlayingLiveVideo = false;
        }
        if (isPlayingLiveVideo) {
            mView.showRequestingLiveVideoProgress();
            mView.showVideo(mCid);
            Log.e("onResume", mCid);
        } else {
            mView.showPhotos();
        }
    }

    @Override
    public boolean isShowVideo() {
        return this.isPlayingLiveVideo;
    }

    /**
     * Sends command 54 with the serial. When no serial is selected, nothing is sent. Status
     * payloads are then consumed by the 55 and 56 cases of onCommand.
     */
    private void getDeviceStatus() {
        Log.e("OperationActivity", "获取状态");
        ClientApp.getInstance().setTAG("OperationActivity");
        ClientApp clientApp = ClientApp.getInstance();
        if (null != clientApp.getCurrentSN()) {
            Command commandGetDeviceStatus = new Command((short) 54, 1);
            commandGetDeviceStatus.addArgument(clientApp.getCurrentSN().getBytes());
            clientApp.sendCommand(commandGetDeviceStatus);
        }
    }

    /**
     * Passing true sets isGetPicture, which makes the timer's retry condition false, so no retry
     * happens. Passing false, as the retry itself does, leaves retries enabled until command 15
     * arrives.
     */
    @Override
    public void takePicture(boolean getPicture) {
        ClientApp.getInstance().setTAG("OperationActivity");
        isGetPicture = getPicture;
        // Example: the first call with false makes this 1, and two expiries with no picture make
        // it 2 and then 3. At 3 the next expiry sends nothing, so at most three commands go out.
        mGetPicture += 1;

        mView.showTakingPictureProgress();
        Command commandTakePicture = new Command((short) 35, 1);
        commandTakePicture.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        ClientApp.getInstance().sendCommand(commandTakePicture);
        // Each call replaces mCountDownTimer without cancelling the previous timer. Only command
        // 15 cancels the current one.
        startTimer(10, true);
    }

    @Override
    public void openFlashTouch() {
        ClientApp.getInstance().setTAG("OperationActivity");
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-39});
        ClientApp.getInstance().sendCommand(command);
    }

    // Retries taking a picture (up to 3 attempts) if no picture arrived before the timer ran out
    private void startTimer(int secondsCountDown, final boolean isPhotoTimer) {
        mCountDownTimer = new SimpleCountDownTimer(secondsCountDown) {
            @Override
            public void onFinish() {
                if (mCountDownTimer != null)
                    mCountDownTimer.cancel();
                // The photo flag is captured from the caller, so a timer started with false never
                // retries.
                if (isPhotoTimer && !isGetPicture && mGetPicture < 3)
                    takePicture(false);

            }
        };
        mCountDownTimer.start();
    }

    /**
     * Acts as a toggle. While playing, it closes the popup and stops locally without sending
     * anything. Otherwise it warns when the device is not on Wi-Fi and sends command 49 with -80.
     * The playing flag becomes true only when the -79 reply carries a usable cid.
     */
    @Override
    public void startLiveVideo(boolean showController) {
        if (isPlayingLiveVideo) {
            mView.disMissPop();
            stopLiveVideo();
        } else {
            if (!Utils.isWifi(ClientApp.getInstance().getApplicationContext())) {
                mView.showToastMsg("请注意，当前没有连接WIFI，正在使用移动数据网络！");
            }
            mView.showRequestingLiveVideoProgress();
            ClientApp.getInstance().setTAG("OperationActivity");
            Command command = new Command((short) 49, 2);
            command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            command.addArgument(new byte[]{-80});
            ClientApp.getInstance().sendCommand(command);
        }
    }

    /**
     * Changes only local state and the view. No command reaches the device.
     */
    @Override
    public void stopLiveVideo() {
        mView.showPhotos();
        mView.showStartLiveVideoIcon();
        isPlayingLiveVideo = false;
    }

    @Override
    public void getVolume() {
        ClientApp.getInstance().setTAG("OperationActivity");
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-50});
        ClientApp.getInstance().sendCommand(command);
    }

    /**
     * The view is given the guard state from before the toggle. isGuardOn itself changes only when
     * the next status reply (command 56) is processed.
     */
    @Override
    public void toggleGuardStatus() {
        if (!isGuardOn) {
            // An earlier window is cancelled before a new one replaces it, so there is at most one
            // live timer.
            if (null != shouldPopupPeripheralsResetTimer) {
                shouldPopupPeripheralsResetTimer.cancel();
            }
            shouldPopupPeripheralsResetTimer = new SimpleCountDownTimer(GET_STATUS_INTERVAL_SECONDS / 6) {
                @Override
                public void onFinish() {
                    shouldPopupPeripheralsResetTimer = null;
                }
            };
            shouldPopupPeripheralsResetTimer.start();
        }
        mView.showChangingGuardStatus(isGuardOn);

        ClientApp.getInstance().setTAG("OperationActivity");
        Command command = new Command((short) 37, 1);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        ClientApp.getInstance().sendCommand(command);

    }

    /**
     * The view receives the current recording state. The -59 reply hides progress and re-requests
     * status, and that status reply is what updates isLocalRecording.
     */
    @Override
    public void toggleLocalRecording() {
        mView.showChangingLocalRecordingStatus(isLocalRecording);
        ClientApp.getInstance().setTAG("OperationActivity");
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-59});
        ClientApp.getInstance().sendCommand(command);
    }

    @Override
    public void requestTemperatureRecords() {
        // mCurrentTemperature stays null until the first status reply has been processed.
        mView.navigateToTemActivity(mCurrentTemperature);
    }

    @Override
    public void requestActivities() {

    }

    @Override
    public void unsubscribe() {
        Log.e("退出", "!");
        // Any tag other than "OperationActivity" makes onCommand drop every event until another
        // method here sets the tag back.
        ClientApp.getInstance().setTAG("Cancel");
        mView.navigateToDevicesList();
    }

    /**
     * Makes a blocking POST carrying the current serial and the session id header. Only a reply
     * whose "success" is the string "true" refreshes the view. Failures and exceptions are only
     * logged.
     */
    @Override
    public void subscribe() {

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("device", ClientApp.getInstance().getCurrentSN())
                    .build();

            Request request = new Request.Builder()
                    .url("http://svr.vendor.example:8080/mobile/subscribe.do")
                    .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                    .post(formBody)
                    .build();
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                // getString throws JSONException when the key is absent, and the catch below
                // swallows it.
                if (object.getString("success").equals("true")) {
                    Log.e("订阅成功", "!");
                    mView.refresh();
                } else {
                    Log.e("订阅errMsg", object.getString("errMsg"));
                }
            } else {
                Log.e("订阅失败", "连接失败，请检查网络!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void stop() {
        mCid = null;
        mTimer = null;
        // After this, no more Command events reach this instance. The countdown timers are not
        // cancelled here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void connectDevice() {
    }

    @Override
    public void finish() {
    }

    /**
     * Called by DownloadFileInteractorImpl after the download started in case 15.
     */
    @Override
    public void downloadDone(final String localPath) {
        mView.hideProgress();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 decodes at 1/8 width and height, about 1/64 of the pixels. The result
        // only proves the file is a decodable image and is then discarded.
        options.inSampleSize = 8;
        if (null != BitmapFactory.decodeFile(localPath, options))
            mView.onPictureTaken(localPath);
        else {
            // A file that fails to decode is deleted, and the view is not told.
            new File(localPath).delete();
        }
    }

    @Override
    public void downloadFailed(String localPath) {
        mView.hideProgress();
        mView.showToastMsg("failed to download : " + localPath);
        Log.d("DEBUG", localPath);
    }

    /**
     * Expects "code:message". For example, "504:x" shows the offline alert and calls
     * updateView(true), "1:x" does nothing, and "7:busy" shows "busy". Input with no colon gets
     * the generic error.
     */
    private void checkDeviceStatus(String result) {
        mView.updateCView();
        if (!result.contains(":")) {
            mView.showAlertMsg(R.string.operation_acti_dialog_status_error);
            return;
        }

        String array[] = result.split(":");
        // Integer.valueOf throws NumberFormatException for a non-numeric code, and nothing here
        // catches it.
        int code = Integer.valueOf(array[0]);
        Log.e("code===", "" + code);
        switch (code) {
            case 1:
                break;
            case 504:
                mView.showAlertMsg(R.string.operation_acti_dialog_status_offline);
                mView.updateView(true);
                break;
            default:
                mView.showAlertMsg(array[1]);
                break;
        }
    }

    /**
     * The reply is handled in case -71, which shows the result only while the guard window is
     * open.
     */
    private void getPeripherals() {
        ClientApp.getInstance().setTAG("OperationActivity");
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-71});
        ClientApp.getInstance().sendCommand(command);
    }

    /**
     * Sends a blocking heartbeat POST for the given serial. Only a non-2xx response shows a toast.
     * A false "success" and any exception are only logged.
     */
    @Override
    public void refresh(String sn) {
        FormBody formRefresh = new FormBody.Builder()
                .add("device", sn)
                .build();

        Request refreshRequest = new Request.Builder()
                .url("http://svr.vendor.example:8080/mobile/refresh.do")
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(formRefresh)
                .build();

        try {
            Response response = mOkHttp.newCall(refreshRequest).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                if (object.getString("success").equals("true")) {
                    Log.e(Utils.getDate(), "发送心跳成功!");
                } else {
                    Log.e("心跳", object.getString("errMsg"));
                }
            } else {
                Log.e("发送心跳失败", "请检查网络");
                mView.showToastMsg("连接失败，请检查网络!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * The reply arrives as -41, where OperationActivity.isCheckUp limits the result to one
     * display.
     */
    @Override
    public void checkUpdate() {
        if (ClientApp.getInstance().getCurrentSN().getBytes() != null) {
            ClientApp.getInstance().setTAG("OperationActivity");
            Command command = new Command((short) 49, 2);
            command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            command.addArgument(new byte[]{-41});
            ClientApp.getInstance().sendCommand(command);
        }
    }

    /**
     * ThreadMode.MAIN delivers commands on the main thread, so view calls here need no thread
     * switch. Dispatch goes by command number, and for 51 and 49 also by the first byte of
     * argument 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command cmd) {
        if (ClientApp.getInstance().getTAG().equals("OperationActivity")) {
            switch (cmd.getCmd()) {
                case 28:
                    ClientApp.getInstance().setGetStatus(true);
                    Log.e("主设备页面登陆", "!!!");
                    // Case 28 requests status right away, so the status reply follows from this
                    // case.
                    getDeviceStatus();
                    isLogin = true;
                    break;

                case 15:
                    // A picture has arrived. Resetting the counter and the flag, then cancelling
                    // the timer, stops startTimer from sending a retry.
                    mGetPicture = 0;
                    isGetPicture = true;
                    if (null != mCountDownTimer)
                        mCountDownTimer.cancel();
                    mView.hideProgress();
                    mView.showDownloadingPictureProgress();
                    List<String> remoteFilePaths = new ArrayList<>();
                    remoteFilePaths.add(new String(cmd.getArgument(1)));
                    // The single remote path from argument 1 is downloaded into picture storage
                    // for the current serial. Completion comes back through downloadDone or
                    // downloadFailed.
                    DownloadFileInteractorImpl downloadFileInteractor = new DownloadFileInteractorImpl(
                            remoteFilePaths,
                            ClientApp.getInstance().getCurrentSN(),
                            LocalStorageDirectory.FileType.PICTURE,
                            this);
                    downloadFileInteractor.execute();
                    break;

                case 55:
                    Log.e("设备状态", "ACK");
                    checkDeviceStatus(new String(cmd.getArgument(1)));
                    break;

                case 56:
                    Log.e("设备状态", "RSP");
                    isSubscribe = true;
                    // A fresh payload is cached per serial. A missing payload falls back to the
                    // cache, so the screen can show the last known state.
                    byte[] status = cmd.getArgument(1);
                    ClientApp app = ClientApp.getInstance();
                    if (null != status) {
                        app.setDeviceStatus(app.getCurrentSN(), status);
                    } else {
                        if (null != app.getDeviceStatus(app.getCurrentSN())) {
                            status = app.getDeviceStatus(app.getCurrentSN());
                        }
                    }
                    // Neither the reply nor the cache holds a status.
                    if (null == status) {
                        break;
                    }
                    // Both branches request peripherals while the guard window is open, so the
                    // list is fetched whichever state the device reports.
                    if (0 == status[0]) {   //撤防状态
                        isGuardOn = false;
                        mView.showGuardOnIcon(false);
                        if (null != shouldPopupPeripheralsResetTimer) {
                            getPeripherals();
                        }
                    } else {                //布防状态
                        isGuardOn = true;
                        mView.showGuardOffIcon(true);
                        if (null != shouldPopupPeripheralsResetTimer) {
                            getPeripherals();
                        }
                    }
                    // Indexes 0 to 9 are read without a length check, so a payload shorter than 10
                    // bytes throws here. Index 13 is guarded below.
                    if (0 == status[9]) {   //未在本地录像
                        isLocalRecording = false;
                        mView.showStartLocalRecordingIcon();
                    } else {                //本地录像中
                        isLocalRecording = true;
                        mView.showStopLocalRecordingIcon();
                    }
                    // Bytes are signed and are joined as text. For example, 23 and 5 give "23.5"
                    // and 23 and 15 give "23.15". Values above 127 appear negative.
                    mCurrentTemperature = (int) status[5] + "." + (int) status[6];
                    if(status.length > 13) {
                        mView.upDateMode(status[13]);
                    }
                    mView.showStatus(DeviceStatus.from(status));
                    Log.e("显示状态", "!!!");
                    // isCheckUp is a static flag shared with OperationActivity. The -41 case sets
                    // it, so the update check runs only until the first result is received.
                    if (!OperationActivity.isCheckUp)
                        checkUpdate();
                    break;

                case 51:

                    // The first byte of argument 1 selects the reply sub-type.
                    byte reqType = cmd.getArgument(1)[0];
                    switch (reqType) {
                        case -79:
                            // setmRoomId stores the value before it is checked, so the refusal
                            // values "1", "2" and "3" are stored as well.
                            mCid = new String(cmd.getArgument(2));
                            Log.e("cid===", "" + mCid);
                            ClientApp.getInstance().setmRoomId(mCid);

                            if (mCid.equals("1")) {
                                isPlayingLiveVideo = false;
                                mView.hideProgress();
                                Log.e("mCid", "S09视频SDK没有登陆成功！");
                                mView.showToastMsg(R.string.video_login_failed);
                            } else if (mCid.equals("2")) {
                                isPlayingLiveVideo = false;
                                mView.hideProgress();
                                mView.showToastMsg(R.string.photograph_refuse_open_video);
                            } else if (mCid.equals("3")) {
                                isPlayingLiveVideo = false;
                                mView.hideProgress();
                                mView.showToastMsg(R.string.recording_refuse_open_video);
                            } else {
                                Log.e("视频成功打开", "!!!");
                                isPlayingLiveVideo = true;
                                mLiveVideoUsername = new String(cmd.getArgument(3));
                                mLiveVideoPassword = new String(cmd.getArgument(4));
                                String flashWillBeOpen = new String(cmd.getArgument(5));
                                Log.e("flashWillBeOpen", "" + flashWillBeOpen);
                                // The video user must equal the current serial. The return leaves
                                // onCommand entirely, so the icons and the live view are not
                                // touched.
                                if(!mLiveVideoUsername.equals(ClientApp.getInstance().getCurrentSN())) {
                                    isPlayingLiveVideo = false;
                                    mView.hideProgress();
                                    mView.showAlertMsg("当前设备与视频线路不匹配,请重试");
                                    return;
                                }
                                if(flashWillBeOpen.equals("1")) {
                                    mView.showFlashWillOpenTip();
                                }
                                mView.showLiveVideo(mCid, mLiveVideoUsername, mLiveVideoPassword);
                                mView.showStopLiveVideoIcon();
                            }

                            break;

                        case -39:
                            Log.e("补光=", new String(cmd.getArgument(2)));
                            break;

                        case -59:
                            Log.e("SOC", "SOC_CUSCMD_TOGGLE_LONG_TERM_VIDEO");
                            mView.hideProgress();
                            getDeviceStatus();
                            break;

                        case -71:
                            // A reply is shown only inside the guard window. Nulling the timer
                            // means a second -71 reply in the same window is ignored.
                            if (null != shouldPopupPeripheralsResetTimer) {
                                shouldPopupPeripheralsResetTimer.cancel();
                                shouldPopupPeripheralsResetTimer = null;

                                String peripherals = new String(cmd.getArgument(2));
                                mView.showGuardOnPeripherals(peripherals);
                            }

                            break;

                        case -50:
                            mView.setProgressBar(new String(cmd.getArgument(2)));
                            break;

                        case -41:
                            // Only the device screen's own check; the settings screen handles its own.
                            if (OperationActivity.isCheckUp) {
                                break;
                            }
                            OperationActivity.isCheckUp = true;

                            String existAppVersion = new String(cmd.getArgument(2));
                            String newestAppVersion = new String(cmd.getArgument(3));
                            mView.checkUpdateResult(existAppVersion, newestAppVersion);

                            break;
                        case 54:

                            Log.e("设备状态", "REQ");
                            // Argument 1 is the same array whose first byte selected this case,
                            // and it is cached whole as the device status.
                            byte[] getStatus = cmd.getArgument(1);
                            ClientApp.getInstance().setDeviceStatus(ClientApp.getInstance().getCurrentSN(), getStatus);
                            break;
                    }
                    break;

                case 70:
                    // Argument 3 is handed to the view as XML text. Parsing and any download
                    // happen there.
                    mView.parseAndDownloadMsgFromXml(new String(cmd.getArgument(3)));
                    break;
                case 45:
                    Log.e("CMD_GUARDON_RSP", "CMD_GUARDON_RSP");
                    mView.hideProgress();
                    // Re-requesting status lets the command 56 reply update isGuardOn and the
                    // guard icons.
                    getDeviceStatus();
                    break;
                case 29:
                    // Clears the selected device in ClientApp. Later calls that read
                    // getCurrentSN() without a null check depend on a device being selected again
                    // first.
                    ClientApp.getInstance().setCurrentSN(null);
                    ClientApp.getInstance().setCurrentPassword(null);
                    ClientApp.getInstance().setCurrentDeviceName(null);
                    break;
                case 16:
                    int count = cmd.getArgumentNumber();
                    // Example: two arguments "a" and "b" log "2---a------b---".
                    String text = String.format(Locale.CHINA, "%d", count);
                    for (int i = 0; i < count; i++)
                        text += "---" + new String(cmd.getArgument(i)) + "---";
                    Log.d("DEBUG", text);
                    break;
                case 49:
                    // Only sub-type -42 is handled. Any other sub-type under 49 is ignored.
                    switch (cmd.getArgument(1)[0]) {
                        case -42:
                            String onlinePeopleNum = new String(cmd.getArgument(2));
                            mView.updateOnlineNumber(onlinePeopleNum);
                            break;
                    }
                    break;

            }
        }
    }
}
