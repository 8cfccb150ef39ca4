/*
 * Drives the device screen (OperationActivity) under Robolectric against servers started afresh
 * for every test. Each test makes an account and a device, binds them, and opens the device from
 * the list the way a user would. It then taps panel buttons and checks labels, toasts, dialogs,
 * started activities and services, and the state the device server records. Panel buttons are
 * addressed as (page, index): the page is a child of the panel's ViewPager and the index is an
 * adapter position in that page's RecyclerView. Waits.until polls for each asynchronous result,
 * and pictures and clips are counted in the device's local storage folders.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.livevideo.LiveVideoViewerHelper;
import cn.daltetro.sce.presentation.services.HeartBeatService;
import cn.daltetro.sce.presentation.ui.fragments.GalleryFragment;
import cn.daltetro.sce.presentation.ui.fragments.LiveVideoFragment;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.storage.AlarmMsgRepositoryImpl;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import stubs.Accounts;
import stubs.CloudServer;
import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest {
    /**
     * The account's mobile, returned by Users.newAccount; openLoggedIn logs in with it and the
     * password given here.
     */
    private String mMobile;
    /**
     * Serial of the device made with password "111111"; it keys the device's intent extra and the
     * local folders that files counts.
     */
    private String mSN;
    /**
     * Server-side state of the device; tests set online, deviceType and newFirmware before opening
     * it, and read status and fillLight after taps.
     */
    private DeviceServer.DeviceState mDevice;

    /**
     * Every test gets new servers, a new account and a new device, so counters and stored files
     * start from zero; the name bound here is the one the first test finds in the intent and on
     * screen.
     */
    @Before
    public void setUp() {
        Servers.start();
        mMobile = Users.newAccount("abc123");
        mSN = Users.newDevice("111111");
        mDevice = DeviceServer.device(mSN);
        Accounts.bind(mMobile, mSN, true, "客厅");
    }

    /** Opens the first device of the list, as a user taps it, once its state is shown. */
    private static OperationActivity open(final String listed) throws Exception {
        final DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Clicking before the row shows the expected text would open the device before its list
        // state is loaded; callers pass the battery text, or the offline or wrong-password text,
        // to wait on.
        Waits.until("the list", () -> Screens.row(list, R.id.rv_devices, 0).contains(listed));
        Screens.rowView(list, R.id.rv_devices, 0, R.id.login_list_item).performClick();
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // here and the screen is built from it by hand, carrying the list's extras.
        Intent device = shadowOf(list).getNextStartedActivity();
        assertEquals(OperationActivity.class.getName(), device.getComponent().getClassName());
        return Robolectric.buildActivity(OperationActivity.class, device).setup().get();
    }

    /**
     * Shared start of most tests: log in, open the row that shows the battery, and wait until the
     * loaded-status layout is visible so panel buttons reflect the device's state.
     */
    private OperationActivity openLoggedIn() throws Exception {
        Users.logIn(mMobile, "abc123");
        final OperationActivity device = open("80%");
        Waits.until("status", () -> device.findViewById(R.id.ll_device_loaded).getVisibility() == View.VISIBLE);
        return device;
    }

    /**
     * The page is taken as the ViewPager's child index, so it relies on pager children following
     * page order; the index is an adapter position inside that page's grid.
     */
    private static View button(OperationActivity device, int page, int index) {
        RecyclerView grid = (RecyclerView) ((ViewPager) device.findViewById(R.id.operation_panel_pager)).getChildAt(page);
        if (grid.findViewHolderForAdapterPosition(index) == null) {
            // The panel changed since the last frame: lay it out again.
            Screens.layOut(grid, grid.getWidth(), grid.getHeight());
        }
        // If the holder is still missing after the layout pass, this dereference throws and the
        // test fails at the tap.
        return grid.findViewHolderForAdapterPosition(index).itemView;
    }

    private static void tap(OperationActivity device, int page, int index) {
        button(device, page, index).performClick();
    }

    private static String label(OperationActivity device, int page, int index) {
        // The label is taken to be the first text found in the button's view tree.
        return Screens.texts(button(device, page, index)).get(0);
    }

    private static Fragment shown(OperationActivity device) {
        // Tests check whether the gallery or the live video fragment fills the container.
        return device.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * getAllFiles groups the device's files of one type by day; the count adds up every day's
     * list, so no files at all gives 0.
     */
    private int files(LocalStorageDirectory.FileType type) {
        int count = 0;
        for (List<String> day : LocalStorageDirectory.getAllFiles(mSN, type)) {
            count += day.size();
        }
        return count;
    }

    @Test
    public void aDeviceOpensFromTheListWithItsStatusAndPanel() throws Exception {
        OperationActivity device = openLoggedIn();
        Intent intent = device.getIntent();
        // Extras set by the list: isMaster 1 for the binding made in setUp, the serial, the bound
        // name and device type "N".
        assertEquals(Arrays.asList(1, mSN, "客厅", "N"), Arrays.asList(intent.getIntExtra("isMaster", 0),
                intent.getStringExtra("SN"), intent.getStringExtra("name"), intent.getStringExtra("deviceType")));
        assertTrue(Screens.texts(device).containsAll(Arrays.asList("客厅", "80%", "25.5°C/60%", "在家", "实时视频", "设置")));
        // Page 1, index 0 is the arm button; while the device is disarmed it shows the arm text.
        assertEquals("布防", label(device, 1, 0));
        assertTrue(shown(device) instanceof GalleryFragment);
    }

    @Test
    public void backReturnsToTheList() throws Exception {
        OperationActivity device = openLoggedIn();
        // The toolbar's ImageButton is its navigation button; pressing it restarts the list,
        // finishes this screen and stops the heartbeat service.
        Screens.find(device.findViewById(R.id.toolbar), ImageButton.class).performClick();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(device).getNextStartedActivity().getComponent().getClassName());
        assertTrue(device.isFinishing());
        assertEquals(HeartBeatService.class.getName(), shadowOf(device).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void armAndDisarmShowingTheArmedPeripherals() throws Exception {
        final OperationActivity device = openLoggedIn();
        tap(device, 1, 0);
        Waits.until("armed", () -> label(device, 1, 0).equals("撤防"));
        // The server keeps arming in status[0]: 1 once armed, 0 after the second tap disarms.
        assertEquals(1, mDevice.status[0]);
        // The armed-peripherals dialog may appear after the label changes, so it is polled until
        // it holds the door sensor's text.
        Waits.until("armed peripherals", () -> ShadowDialog.getLatestDialog() != null
                && Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("门磁-@大门"));

        tap(device, 1, 0);
        Waits.until("disarmed", () -> label(device, 1, 0).equals("布防"));
        assertEquals(0, mDevice.status[0]);
    }

    @Test
    public void aPictureTakenByTheDeviceShowsInTheGallery() throws Exception {
        final OperationActivity device = openLoggedIn();
        // With the gallery shown, the capture button (page 0, index 2) has the device take a
        // picture, which is downloaded into local storage and then shown in the picture pager.
        tap(device, 0, 2);
        Waits.until("downloaded", () -> files(LocalStorageDirectory.FileType.PICTURE) == 1);
        final ViewPager pictures = (ViewPager) device.findViewById(R.id.picture_pager);
        Waits.until("shown", () -> pictures.getAdapter().getCount() == 1 && pictures.getChildAt(0).hasOnClickListeners());
    }

    private OperationActivity openLiveVideo() throws Exception {
        // Both the audio permission and the video service login must be in place before the device
        // opens, or live video cannot start with sound.
        shadowOf(ClientApp.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LiveVideoViewerHelper.getInstance(ClientApp.getInstance()).login();
        final OperationActivity device = openLoggedIn();
        // Page 0, index 0 toggles live video; the view's keep-screen-on flag marks that playback
        // has started.
        tap(device, 0, 0);
        Waits.until("live video", () -> shown(device) instanceof LiveVideoFragment
                && device.findViewById(R.id.livevideo_view).getKeepScreenOn());
        return device;
    }

    /** Whether the stand-in video view plays the sound, and whether it sends the phone's. */
    private static List<Boolean> sound(OperationActivity device) {
        View view = device.findViewById(R.id.livevideo_view);
        // Private fields read by reflection, in the order [sound on, sending audio].
        return Arrays.asList(ReflectionHelpers.<Boolean>getField(view, "mSoundOn"), ReflectionHelpers.<Boolean>getField(view, "mSendingAudio"));
    }

    private static void touch(OperationActivity device, int page, int index, int action) {
        // A raw touch at (5, 5) rather than a click, so a press can be held down and checked
        // before it is released.
        button(device, page, index).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    @Test
    public void liveVideoOpensWithTheSoundOnAndShowsHowManyWatch() throws Exception {
        final OperationActivity device = openLiveVideo();
        // The sound comes on two seconds after the video, while the screen stays responsive.
        assertEquals(Arrays.asList(false, false), sound(device));
        Waits.until("sound on", () -> sound(device).equals(Arrays.asList(true, false)));
        Waits.until("viewers", () -> device.findViewById(R.id.ll_online_number).getVisibility() == View.VISIBLE);
        // This single client is the only viewer, so the count reads 1.
        assertEquals("1", ((TextView) device.findViewById(R.id.tv_online_number)).getText().toString());
    }

    @Test
    public void theCallButtonTalksWhileLiveVideoIsShown() throws Exception {
        OperationActivity idle = openLoggedIn();
        // Page 0, index 7: with no live video, a press and release acts as a click and opens the
        // number settings screen.
        touch(idle, 0, 7, MotionEvent.ACTION_DOWN);
        touch(idle, 0, 7, MotionEvent.ACTION_UP);
        // The click is posted to the main looper, so it is run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(".presentation.ui.activities.DeviceNumberSettingActivity", next(idle));

        OperationActivity device = openLiveVideo();
        touch(device, 0, 7, MotionEvent.ACTION_DOWN);
        // With live video shown, holding the button stops playing the device's sound and sends the
        // phone's instead.
        assertEquals(Arrays.asList(false, true), sound(device));
        touch(device, 0, 7, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        // Release restores the sound and starts no activity, unlike the idle case above.
        assertEquals(Arrays.asList(true, false), sound(device));
        assertNull(shadowOf(device).getNextStartedActivity());
    }

    @Test
    public void liveVideoTakesAPictureAndRecordsAClip() throws Exception {
        final OperationActivity device = openLiveVideo();
        // While live video is on, the first button's label changes to the close-video text.
        assertEquals("关闭视频", label(device, 0, 0));

        // One tap on the fill light switches it once.
        View light = Screens.inPopup(device, R.id.tv_open_fill_light);
        light.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        light.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Waits.until("light on", () -> mDevice.fillLight);
        // After the light is seen on, the 300 ms pause gives a second, unwanted toggle time to
        // show before the check.
        Thread.sleep(300);
        assertTrue(mDevice.fillLight);

        tap(device, 0, 2);
        // Capturing from the live stream is immediate: the toast and the single local file are
        // there without waiting, unlike a capture taken by the device.
        assertEquals("拍照成功，已存入相册", Screens.toast());
        assertEquals(1, files(LocalStorageDirectory.FileType.PICTURE));
        tap(device, 0, 1);
        // The record button (page 0, index 1) toggles its label; the clip is written once
        // recording stops, giving one RECORD_VIDEO file.
        assertEquals("停止录像", label(device, 0, 1));
        tap(device, 0, 1);
        assertEquals("录像", label(device, 0, 1));
        assertEquals(1, files(LocalStorageDirectory.FileType.RECORD_VIDEO));

        // Tapping the first button again closes live video and returns the gallery.
        tap(device, 0, 0);
        Waits.until("gallery", () -> shown(device) instanceof GalleryFragment);
        assertEquals("实时视频", label(device, 0, 0));
    }

    @Test
    public void liveVideoRefusedWhileTheDeviceRecordsAndACaptureWithoutStream() throws Exception {
        shadowOf(ClientApp.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The video service is logged out here, which the second half of the test relies on.
        LiveVideoViewerHelper.getInstance(ClientApp.getInstance()).logout();
        final OperationActivity device = openLoggedIn();
        // Page 0, index 4 starts the device's own recording; while it runs, a live video request
        // is refused with a toast and the gallery stays.
        tap(device, 0, 4);
        Waits.until("recording", () -> label(device, 0, 4).equals("停止本地录像"));
        tap(device, 0, 0);
        Waits.until("refused", () -> Screens.toasted("主机正在录像，暂时不能开启视频"));
        assertTrue(shown(device) instanceof GalleryFragment);

        // With the video service logged out the stream never links: no picture from it.
        tap(device, 0, 4);
        Waits.until("stopped", () -> label(device, 0, 4).equals("本地录像"));
        tap(device, 0, 0);
        Waits.until("live video", () -> shown(device) instanceof LiveVideoFragment);
        tap(device, 0, 2);
        // With no linked stream, capture fails at once and no file is written.
        assertEquals("拍照失败", Screens.toast());
        assertEquals(0, files(LocalStorageDirectory.FileType.PICTURE));
    }

    /**
     * Each day gets one one-byte picture named after the day, inside that day's folder under the
     * device's picture folder.
     */
    private void savePictures(String... days) throws Exception {
        for (String day : days) {
            String path = LocalStorageDirectory.getFileLocalPath(mSN, LocalStorageDirectory.FileType.PICTURE, null, day + "/" + day + ".jpg");
            new File(path).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(new byte[]{1});
            }
        }
    }

    private static RecyclerView day(OperationActivity device, int row) {
        RecyclerView days = (RecyclerView) device.findViewById(R.id.gallery);
        // A fixed 1080x1600 layout makes holders exist for the visible day rows before one is
        // looked up.
        Screens.layOut(days, 1080, 1600);
        // Each day row holds its own RecyclerView of that day's pictures.
        return (RecyclerView) days.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.pictures_one_day);
    }

    private static void tick(OperationActivity device, int row) {
        // Clicks the first picture of that day; in edit mode the click toggles whether it is
        // chosen.
        day(device, row).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_history_pic).performClick();
    }

    private static String shared(OperationActivity device) {
        shadowOf(device).clickMenuItem(R.id.menu_item_share);
        // Sharing starts a chooser, and the share intent sits inside it as EXTRA_INTENT; its
        // EXTRA_STREAM Uri gives the file path.
        Intent share = shadowOf(device).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
    }

    @Test
    public void galleryPicturesViewedSharedAndDeletedOneSeveralAndAll() throws Exception {
        savePictures("20261201", "20261202", "20261203", "20261204", "20261205", "20261206");
        final OperationActivity device = openLoggedIn();
        final ViewPager pictures = (ViewPager) device.findViewById(R.id.picture_pager);
        // The pager lists the newest day first, so item 1 is the second newest picture.
        Waits.until("pictures", () -> pictures.getAdapter().getCount() == 6);

        // A tap turns the newest picture to landscape; the next one is shared (twice the same),
        // and deleted once a first delete is cancelled.
        pictures.getChildAt(0).performClick();
        GalleryFragment gallery = (GalleryFragment) shown(device);
        assertEquals(GalleryFragment.ViewMode.PICTURES_IN_LANDSCAPE, gallery.getCurrentViewMode());
        pictures.setCurrentItem(1);
        String second = shared(device);
        assertTrue(second.endsWith("20261205.jpg"));
        assertEquals(second, shared(device));
        shadowOf(device).clickMenuItem(R.id.menu_item_delete);
        // The right button cancels the first delete and the left one confirms the second, so
        // exactly one file goes: six become five.
        Screens.clickInDialog(R.id.dialog_default_rightButton);
        shadowOf(device).clickMenuItem(R.id.menu_item_delete);
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertFalse(new File(second).exists());
        assertEquals(5, files(LocalStorageDirectory.FileType.PICTURE));

        // The grid: two ticked are deleted; then all but one unticked.
        Waits.until("reloaded", () -> pictures.getAdapter().getCount() == 5);
        // Page 0, index 6 switches the gallery to its grid of days; the delete menu item then
        // enters edit mode.
        tap(device, 0, 6);
        shadowOf(device).clickMenuItem(R.id.menu_item_delete);
        tick(device, 0);
        // Every saved day holds one picture, so ticking rows 0 and 1 chooses two pictures and
        // leaves three.
        tick(device, 1);
        device.findViewById(R.id.tv_delete).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertEquals(3, files(LocalStorageDirectory.FileType.PICTURE));

        Waits.until("grid reloaded", () -> ((RecyclerView) device.findViewById(R.id.gallery)).getAdapter().getItemCount() == 3);
        shadowOf(device).clickMenuItem(R.id.menu_item_delete);
        device.findViewById(R.id.tv_check_all).performClick();
        // Check all chooses the three left, and unticking row 0 keeps one.
        tick(device, 0);
        device.findViewById(R.id.tv_delete).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertEquals(1, files(LocalStorageDirectory.FileType.PICTURE));

        Waits.until("last reloaded", () -> ((RecyclerView) device.findViewById(R.id.gallery)).getAdapter().getItemCount() == 1);
        shadowOf(device).clickMenuItem(R.id.menu_item_delete);
        device.findViewById(R.id.tv_check_all).performClick();
        device.findViewById(R.id.tv_delete).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        assertEquals(0, files(LocalStorageDirectory.FileType.PICTURE));
    }

    @Test
    public void theDevicesOwnRecordingStartsAndStops() throws Exception {
        final OperationActivity device = openLoggedIn();
        tap(device, 0, 4);
        Waits.until("recording", () -> label(device, 0, 4).equals("停止本地录像"));
        // The server marks the device's own recording in status[9].
        assertEquals(1, mDevice.status[9]);
        tap(device, 0, 4);
        Waits.until("stopped", () -> label(device, 0, 4).equals("本地录像"));
    }

    private static String next(OperationActivity device) {
        // The short class name is relative to the app package, so it is compared with
        // ".presentation.ui.activities." plus the class.
        return shadowOf(device).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void eachScreenOfTheDeviceOpensFromIt() throws Exception {
        OperationActivity device = openLoggedIn();
        // Pairs with screens by position: buttons[i] holds the {page, index} of the button that
        // must open screens[i].
        int[][] buttons = {{0, 3}, {0, 5}, {0, 7}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 7}};
        String[] screens = {"MsgActivity", "HistoryVideosActivity", "DeviceNumberSettingActivity", "AlarmRecordsActivity",
                "ActivityRecordsActivity", "TemperatureRecordsActivity", "PeripheralsListActivity", "PhoneNumbersActivity",
                "SettingActivity", "AboutProductActivity"};
        for (int i = 0; i < buttons.length; i++) {
            tap(device, buttons[i][0], buttons[i][1]);
            Intent started = shadowOf(device).getNextStartedActivity();
            assertEquals(".presentation.ui.activities." + screens[i], started.getComponent().getShortClassName());
            if (screens[i].equals("SettingActivity")) {
                assertEquals("N", started.getStringExtra("deviceType"));
                assertEquals(1, started.getIntExtra("isMaster", 0));
            } else if (screens[i].equals("TemperatureRecordsActivity")) {
                // The temperature is passed as the same string shown in the status line.
                assertEquals("25.5", started.getStringExtra("current_temp"));
            }
        }
        shadowOf(device).clickMenuItem(R.id.action_voice_call);
        assertEquals(".presentation.ui.activities.NetworkCallActivity", next(device));
        shadowOf(device).clickMenuItem(R.id.action_video_call);
        assertEquals(".presentation.ui.activities.VideoChatViewActivity", next(device));

        // The album from the gallery's grid; the debug console from five taps on the title.
        tap(device, 0, 6);
        shadowOf(device).clickMenuItem(R.id.menu_item_album);
        assertEquals(".presentation.ui.activities.HistoryPictureActivity", next(device));
        // Five clicks on the toolbar open the debug console.
        for (int i = 0; i < 5; i++) {
            device.findViewById(R.id.toolbar).performClick();
        }
        assertEquals(".presentation.ui.activities.DebugConsoleActivity", next(device));
    }

    @Test
    public void theDebugConsoleListsTheStationsTheDeviceReports() throws Exception {
        OperationActivity device = openLoggedIn();
        for (int i = 0; i < 5; i++) {
            device.findViewById(R.id.toolbar).performClick();
        }
        final DebugConsoleActivity console = Robolectric.buildActivity(DebugConsoleActivity.class,
                shadowOf(device).getNextStartedActivity()).setup().get();
        DeviceServer.reportStation(mSN, 1, 2, 7, "10.0.0.9", "一号车");
        Waits.until("report", () -> Screens.texts(console).size() == 1);
        // Only the row's ending is compared; what comes before the " : " is not checked.
        assertTrue(Screens.texts(console).get(0).endsWith(" : 中山西路虹桥路(DOWN, 2, 7) (" + mSN + ", 10.0.0.9) 一号车"));
    }

    /** The heartbeat service last started, or null. */
    private static Intent startedService(OperationActivity device) {
        // Drains every started service and keeps the last heartbeat intent; as the queue is
        // emptied, a second call returns null unless something was started in between.
        Intent heartbeat = null;
        for (Intent started; (started = shadowOf(device).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(HeartBeatService.class.getName())) {
                heartbeat = started;
            }
        }
        return heartbeat;
    }

    @Test
    public void openingSubscribesFetchesMemosAndKeepsTheConnectionAlive() throws Exception {
        // A memo a minute old is on the cloud before the screen opens; the screen fetches it as an
        // offline alarm.
        CloudServer.addMemo(mSN, new CloudServer.Memo("alarm", "门磁 @大门 被打开", System.currentTimeMillis() - 60000));
        mDevice.newFirmware = "V2.1.9";
        OperationActivity device = openLoggedIn();
        Waits.until("update offer", () -> ShadowDialog.getLatestDialog() != null
                && "主机有新版本，是否前往升级？".equals(Screens.dialogText(R.id.dialog_default_msg)));
        // The left button accepts the update offer, which opens the new version screen with the
        // version in its result.
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        Intent offer = shadowOf(device).getNextStartedActivity();
        assertEquals(NewAppActivity.class.getName(), offer.getComponent().getClassName());
        assertTrue(offer.getStringExtra("checkResult").contains("V2.1.9"));
        final AlarmMsgRepositoryImpl alarms = new AlarmMsgRepositoryImpl(device);
        Waits.until("offline alarm", () -> alarms.getAlarms(mSN).size() == 1);
        final Accounts.Binding binding = Accounts.binding(mMobile, mSN);
        assertTrue(binding.subscribed > 0);

        // Subscribed, the screen renews the subscription a minute later, and again after that.
        TimerTask renewal = device.mTimerTask;
        // The renewal task is run by hand instead of waiting for its timer; it renews once and
        // sets a new task in mTimerTask.
        renewal.run();
        Waits.until("renewed", () -> binding.refreshes == 1);
        assertNotSame(renewal, device.mTimerTask);

        // A memo pushed by the device while the screen is open is stored as well, making two
        // alarms.
        DeviceServer.pushMemo(mSN, new CloudServer.Memo("alarm", "SOS按钮 @卧室 求救", System.currentTimeMillis()));
        Waits.until("pushed alarm", () -> alarms.getAlarms(mSN).size() == 2);

        Intent heartbeat = startedService(device);
        int before = DeviceServer.HEARTBEATS.get();
        // The heartbeat service is built from the screen's own intent; each run raises the
        // server's heartbeat counter.
        Robolectric.buildService(HeartBeatService.class, heartbeat).create().startCommand(0, 1);
        Waits.until("heartbeat", () -> DeviceServer.HEARTBEATS.get() > before);

        // The settings screen's update check is its own: the device screen does not start again.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("isMaster", 1).putExtra("deviceType", "N")).setup().get();
        settings.findViewById(R.id.update_host).performClick();
        Waits.until("offer", () -> shadowOf(settings).getNextStartedActivity() != null);
        // Both queues were drained above, so null here shows the settings screen's update check
        // started nothing from the device screen.
        assertNull(startedService(device));
        assertNull(shadowOf(device).getNextStartedActivity());
    }

    @Test
    public void anOfflineDeviceAndAWrongPassword() throws Exception {
        // The server reports the device offline, so its row shows the offline text that open waits
        // on.
        mDevice.online = false;
        Users.logIn(mMobile, "abc123");
        final OperationActivity offline = open("离线");
        Waits.until("offline", () -> Screens.texts(offline).contains("设备离线"));
        assertEquals("设备不在线", Screens.dialogText(R.id.dialog_default_msg));
        tap(offline, 0, 0);
        assertEquals("设备不在线", Screens.toast());
        tap(offline, 0, 5);
        // Page 0, index 5 (recorded videos) still opens while the device is offline.
        assertEquals(".presentation.ui.activities.HistoryVideosActivity", next(offline));

        // A device kept with a password changed since: listed as refused, and no status when opened.
        mDevice.online = true;
        // With no session or user name the list comes from local storage, where the device is kept
        // with "222222" while it was made with "111111".
        ClientApp.getInstance().setSessionId(null);
        ClientApp.getInstance().setUserName(null);
        new DeviceRepositoryImpl(ClientApp.getInstance()).insert(new Device(mSN, "222222", "客厅", 0, 0, null, null, null));
        final OperationActivity refused = open("密码错误");
        // Ten seconds of main-looper time pass, and the screen still shows the fetching text with
        // the loaded layout hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(Screens.texts(refused).contains("正在获取设备状态…"));
        assertEquals(View.GONE, refused.findViewById(R.id.ll_device_loaded).getVisibility());
    }

    @Test
    public void aTouristAndADeviceWithoutCamera() throws Exception {
        // Stored locally with its right password and no login, the device opens as a tourist's.
        new DeviceRepositoryImpl(ClientApp.getInstance()).insert(new Device(mSN, "111111", "客厅", 0, 0, null, null, null));
        final OperationActivity tourist = open("80%");
        Waits.until("status", () -> tourist.findViewById(R.id.ll_device_loaded).getVisibility() == View.VISIBLE);
        // Without an account: no arming and no peripherals.
        tap(tourist, 1, 0);
        assertEquals("权限不足", Screens.toast());
        tap(tourist, 1, 4);
        assertEquals("权限不足", Screens.toast());
        assertNull(shadowOf(tourist).getNextStartedActivity());
        // The refused arm tap changed nothing on the server.
        assertEquals(0, mDevice.status[0]);

        // A device without camera: no live video, but messages.
        mDevice.deviceType = "C";
        OperationActivity noCamera = openLoggedIn();
        tap(noCamera, 0, 0);
        assertEquals("该设备没有摄像头", Screens.toast());
        tap(noCamera, 0, 3);
        assertEquals(".presentation.ui.activities.MsgActivity", next(noCamera));
    }
}
