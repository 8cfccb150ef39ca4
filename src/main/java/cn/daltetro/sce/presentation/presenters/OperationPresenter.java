/*
 * Contract between the device-operation screen and its presenter, covering guard arming, picture
 * taking, live video, local recording, temperature records, activities, flash, volume, device
 * connection, status refresh, update checks and subscription. The presenter's lifecycle is resume,
 * which takes a login flag and a Context, then stop and finish. The View is a large set of
 * callbacks that toggle icons, show progress, navigate between screens and display device status
 * and online counts.
 */
package cn.daltetro.sce.presentation.presenters;

import android.content.Context;

import cn.daltetro.sce.presentation.model.DeviceStatus;
import cn.daltetro.sce.presentation.ui.BaseView;

public interface OperationPresenter {
    interface View extends BaseView {
        void updateView(boolean isNetWork);
        void updateCView();
        void showUnSubscribing();
        void disMissPop();
        void showGuardOnIcon(boolean show);
        void showGuardOffIcon(boolean show);
        void showChangingGuardStatus(final boolean isGuardOn);
        void showTakingPictureProgress();
        void showGettingStatusProgress();
        void showStartLiveVideoIcon();
        void showStopLiveVideoIcon();
        void showRequestingLiveVideoProgress();
        void showVideo(String url);
        void showLiveVideo(String sn,String streamerIP,String deviceIP);
        void showPhotos();
        void showStartLocalRecordingIcon();
        void showStopLocalRecordingIcon();
        void showChangingLocalRecordingStatus(final boolean isLocalRecording);
        void showDownloadingPictureProgress();
        void setProgressBar(String msg);
        void showFlashWillOpenTip();
        void parseAndDownloadMsgFromXml(String xml);
        void navigateToTemActivity(String sn);
        /**
         * Unlike the click callback, the touch callback also receives the press state through
         * isDown and returns a boolean to its caller.
         */
        boolean onOperationPanelTouched(int page, int buttonIndex, boolean isDown);
        void onOperationPanelClicked(int page, int buttonIndex);
        void showGuardOnPeripherals(String msg);
        void navigateToDevicesList();
        void refresh();
        void updateOnlineNumber(String msg);
        void showStatus(DeviceStatus status);
        void upDateMode(int id);
        void onPictureTaken(String url);
        void leaveRoom();
        void checkUpdateResult(String version,String url);
    }

    /**
     * The login flag and Context are supplied on every resume rather than at construction, so an
     * implementation gets them again each time the screen resumes.
     */
    void resume(boolean isLogin, Context context);


    boolean isShowVideo();
    void stop();

    void toggleGuardStatus();

    /**
     * The caller passes the current guard state in, so the presenter does not have to query it
     * before taking the picture.
     */
    void takePicture(boolean isGuardOn);

    void requestTemperatureRecords();

    void requestActivities();

    /**
     * The showController flag is passed through from the caller; stopLiveVideo is the matching
     * teardown call.
     */
    void startLiveVideo(boolean showController);

    void stopLiveVideo();

    void toggleLocalRecording();

    void connectDevice();
    void getVolume();
    void openFlashTouch();

    void finish();

    void refresh(String sn);
    void checkUpdate();
    void subscribe();

    void unsubscribe();

}
