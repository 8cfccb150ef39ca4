/*
 * Exercises single device-setting screens under Robolectric: resolution, activity alarm, phone and
 * voice reminders, Wi-Fi and hotspot. setUp registers and opens a stub device as a logged-in user,
 * and open() builds each screen with no extras. Each test first polls a widget until the stub's
 * answer has loaded. It then acts as a user would, with clicks, number pickers, dialogs and
 * follow-up screens, and checks toasts and the stub's fields. The selected state of an option is
 * read from the drawable resource its background was created from.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.daltetro.sce.Devices;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private String mSN;
    private DeviceServer.DeviceState mDevice;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        mSN = Users.newDevice("111111");
        mDevice = DeviceServer.device(mSN);
        ClientApp.getInstance().setUserName("13800000000");
        Devices.open(mSN, "111111");
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * getCreatedFromResId gives the drawable's resource id, so checked and unchecked states
     * compare against R.drawable constants.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void pictureAndVideoResolution() throws Exception {
        final ResolvingControlActivity activity = open(ResolvingControlActivity.class);
        // Loading is over once the 720p video option shows as checked; the photo option 720 is
        // checked too.
        Waits.until("loaded", () -> background(activity.findViewById(R.id.iv_720p)) == R.drawable.video_720p_checked);
        assertEquals(R.drawable.photo_1280_720_checked, background(activity.findViewById(R.id.iv_720)));
        activity.findViewById(R.id.ll_1440).performClick();
        activity.findViewById(R.id.ll_1080p).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        Waits.until("saved", () -> Screens.toasted("视频分辨率已设置"));
        // The 1440 photo and 1080p video choices are both stored on the stub as 2.
        assertEquals(2, mDevice.photoResolution);
        assertEquals(2, mDevice.videoResolution);
        // Still on the screen, going back to the first video resolution is sent too.
        activity.findViewById(R.id.ll_720p).performClick();
        activity.findViewById(R.id.btn_save).performClick();
        // Back to 720p, the stub stores 1 again, and saving does not close the screen.
        Waits.until("saved again", () -> mDevice.videoResolution == 1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void activityAlarmHoursAndDoorMagnet() throws Exception {
        final ActivityAlarmSettingActivity activity = open(ActivityAlarmSettingActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.avaliable_doormagnet_list);
        Waits.until("door magnets", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Only the door magnet is offered (the SOS button is not), with the hours it watches.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(Arrays.asList("门磁 @大门", "8点-20点"), Screens.texts(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.doormagnet_check).getVisibility());

        // Clicking the row asks for the start hour, then the end hour, in two number pickers.
        list.performItemClick(row, 1, 1);
        Screens.pickNumber(9);
        Screens.pickNumber(21);
        Waits.until("hours", () -> mDevice.alarmStart == 9 && mDevice.alarmEnd == 21);

        // The switch turns the alarm on both on the stub and in the screen's label.
        activity.findViewById(R.id.alarmer_switcher).performClick();
        Waits.until("on", () -> mDevice.alarmOn && Screens.texts(activity).contains("活动报警已开启"));

        // End before start is refused.
        list.performItemClick(row, 1, 1);
        Screens.pickNumber(10);
        Screens.pickNumber(9);
        // Start 10 with end 9 is refused with a toast.
        assertEquals("结束时间必须晚于开始时间", Screens.toast());
    }

    @Test
    public void phoneReminderAndItsInterval() throws Exception {
        final ReminderSettingActivity activity = open(ReminderSettingActivity.class);
        Waits.until("status", () -> Screens.texts(activity).contains("电话提醒已关闭"));
        // Turning the reminder on first asks for the interval in days; 7 is saved and shown as
        // "(7天)".
        activity.findViewById(R.id.reminder_switcher).performClick();
        Screens.pickNumber(7);
        Waits.until("saved", () -> Screens.texts(activity).containsAll(Arrays.asList("电话提醒已开启", "(7天)")));
        assertTrue(mDevice.reminderOn);
        assertEquals(7, mDevice.reminderDays);
    }

    @Test
    public void voiceReminderSlotsWithARecordedClip() throws Exception {
        final SoundRecordingActivity activity = open(SoundRecordingActivity.class);
        // The load finds no voice set on the device and says so.
        Waits.until("no voice yet", () -> Screens.toasted("没有设置语音"));

        activity.findViewById(R.id.iv_record_play).performClick();
        // The spoken bytes begin with the AMR file header; after the second tap the stub holds a
        // voice URL.
        Devices.speak(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        Thread.sleep(1600);
        activity.findViewById(R.id.iv_record_play).performClick();
        Waits.until("voice set", () -> mDevice.voiceUrl != null);

        activity.findViewById(R.id.rl_alarm_clock1).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        // Built from the captured intent, so its result has to be handed back with receiveResult
        // for the slot to show 07:30 and the two days.
        SetClockTimeActivity clock = Robolectric.buildActivity(SetClockTimeActivity.class, edit).setup().get();
        TimePicker time = (TimePicker) clock.findViewById(R.id.time_picker);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        clock.findViewById(R.id.iv_week1).performClick();
        clock.findViewById(R.id.iv_week3).performClick();
        // Saved with the toolbar's button, as a user does.
        TextView save = Screens.find(clock.findViewById(R.id.toolbar), ActionMenuItemView.class);
        assertEquals("保存", save.getText().toString());
        save.performClick();
        shadowOf(activity).receiveResult(edit, shadowOf(clock).getResultCode(), shadowOf(clock).getResultIntent());
        assertTrue(Screens.texts(activity).containsAll(Arrays.asList("07:30", "周一,周三")));

        activity.findViewById(R.id.tv_sound_save).performClick();
        Waits.until("saved", () -> Screens.toasted("设置成功!"));
        // Bytes 1 and 2 are the hour and minute 7 and 30; bytes 3 to 9 hold one flag per weekday,
        // set at 3 and 5 for the first and third day.
        assertArrayEquals(new byte[]{1, 7, 30, 1, 0, 1, 0, 0, 0, 0}, mDevice.schedules[0]);

        // Reopened, the slot shows what the device holds, and one tap switches it off.
        final SoundRecordingActivity again = open(SoundRecordingActivity.class);
        Waits.until("loaded", () -> Screens.texts(again).contains("07:30"));
        again.findViewById(R.id.ll_clock_switch1).performClick();
        // One tap on the reopened slot redraws it as off at once.
        assertEquals(R.drawable.switcher_off, background(again.findViewById(R.id.iv_clock_img1)));
    }

    @Test
    public void wifiOnOffListSwitchAndAdd() throws Exception {
        // A second saved network is added, so the list holds four rows: position 1 is the stub's
        // "Home" and position 2 is this "Guest".
        mDevice.wifi.add(new JSONObject().put("mSSID", "Guest").put("mStrength", 40).put("mStatus", 2).put("mNetworkId", 2));
        ActivityController<WifiSettingActivity> controller = Robolectric.buildActivity(WifiSettingActivity.class).setup();
        final WifiSettingActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.avaliable_wifi_list);
        Waits.until("list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Home"), Screens.texts(list.getAdapter().getView(1, null, list)));

        activity.findViewById(R.id.wifi_switcher).performClick();
        Waits.until("off", () -> Screens.texts(activity).contains("Wi-Fi已关闭"));
        assertFalse(mDevice.wifiOn);
        activity.findViewById(R.id.wifi_switcher).performClick();
        Waits.until("on", () -> Screens.texts(activity).contains("Wi-Fi已开启"));

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Waits.until("switched", () -> Screens.toasted("Wi-Fi已切换"));
        // After the switch, the entry at index 1, "Guest", has status 0 on the stub.
        assertEquals(0, mDevice.wifi.get(1).getInt("mStatus"));

        shadowOf(activity).clickMenuItem(R.id.add_wifi);
        Intent add = shadowOf(activity).getNextStartedActivity();
        final WifiSettingAddActivity adding = Robolectric.buildActivity(WifiSettingAddActivity.class, add).setup().get();
        final Spinner ssids = (Spinner) adding.findViewById(R.id.wifi_ssid);
        // Networks already saved are not offered again.
        Waits.until("scan", () -> ssids.getAdapter() != null && ssids.getAdapter().getCount() == 1);
        // Only the scanned network that is not yet saved, "Office", remains to choose.
        assertEquals("Office", ssids.getSelectedItem());
        ((EditText) adding.findViewById(R.id.wifi_passwd)).setText("office123");
        adding.findViewById(R.id.confirm_wifi).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        Waits.until("added", adding::isFinishing);
        // The added network is appended after the two saved ones.
        assertEquals("Office", mDevice.wifi.get(2).getString("mSSID"));

        // Back on the list after the device has forgotten every network: none is shown.
        mDevice.wifi.clear();
        // Pause, stop and restart bring the screen back to the front, which reloads the list; the
        // two rows left are the ones that are not networks.
        controller.pause().stop().restart();
        Waits.until("emptied", () -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void hotSpotAndItsPassword() throws Exception {
        final WifiApActivity activity = open(WifiApActivity.class);
        Waits.until("status", () -> Screens.texts(activity).contains(mDevice.apName));
        EditText password = (EditText) activity.findViewById(R.id.ap_password);
        password.setText("87654321");
        activity.findViewById(R.id.confirm_set_password).performClick();
        // A hotspot password is refused while the hotspot is off.
        assertEquals("请先开启热点", Screens.toast());

        activity.findViewById(R.id.wifi_ap_switcher).performClick();
        Waits.until("on", () -> mDevice.apOn);
        password.setText("1234567");
        activity.findViewById(R.id.confirm_set_password).performClick();
        // Seven characters fall below the 8-to-20 range; "87654321" sits at its lower bound and is
        // accepted.
        assertEquals("热点密码需要8到20位", Screens.toast());
        password.setText("87654321");
        activity.findViewById(R.id.confirm_set_password).performClick();
        Waits.until("changed", () -> Screens.toasted("热点密码已修改"));
        assertEquals("87654321", mDevice.apPassword);
    }
}
