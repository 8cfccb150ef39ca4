/*
 * Exercises the device settings screen and the screens it opens, under Robolectric against a stub
 * device. setUp starts the stubs, registers a device, sets a user name and opens the device.
 * open() builds the settings screen as master with device type "N" and keeps its controller. It
 * returns once the version text from the stub appears, which marks the end of loading. Tests click
 * rows, answer dialogs and check toasts and the stub's fields. Before a follow-up screen is built
 * from a captured intent, the settings controller is paused so that the new screen is the one in
 * front.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.daltetro.sce.Devices;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private String mSN;
    private DeviceServer.DeviceState mDevice;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        mSN = Users.newDevice("111111");
        mDevice = DeviceServer.device(mSN);
        // With a user name set, the password row opens a dialog; the tourist test clears it and
        // gets a separate password screen instead.
        ClientApp.getInstance().setUserName("13800000000");
        Devices.open(mSN, "111111");
    }

    /**
     * Set by each call to open(), so that tests moving to another screen can pause the settings
     * screen.
     */
    private ActivityController<SettingActivity> mController;

    private SettingActivity open() throws Exception {
        Intent intent = new Intent(ClientApp.getInstance(), SettingActivity.class)
                .putExtra("isMaster", 1).putExtra("deviceType", "N");
        mController = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        final SettingActivity activity = mController.get();
        Waits.until("settings", () -> Screens.texts(activity).contains("(主机版本V2.2.0)"));
        return activity;
    }

    @Test
    public void factoryResetAndRebootAskFirst() throws Exception {
        SettingActivity activity = open();
        // Set after loading, so the reset shows itself as the stub's volume returning to 60.
        mDevice.volume = 10;
        activity.findViewById(R.id.factory_setting).performClick();
        assertEquals("恢复出厂设置将清除主机上的所有设置，确定继续吗？", Screens.dialogText(R.id.dialog_default_msg));
        // In these confirm dialogs the left button accepts.
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        Waits.until("reset", () -> Screens.toasted("已恢复出厂设置"));
        assertEquals(60, mDevice.volume);

        activity.findViewById(R.id.rl_reboot).performClick();
        assertEquals("确定要重启主机吗？", Screens.dialogText(R.id.dialog_default_msg));
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        Waits.until("reboot", () -> Screens.toasted("主机正在重启"));
    }

    @Test
    public void masterChangesTheDevicePasswordInTheDialog() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.password_setting).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_password_setting)).setText("222222");
        Screens.clickInDialog(R.id.bt_password_setting_confirm);
        // A successful change finishes the settings screen, and the new password appears both on
        // the stub and as the app's current password.
        Waits.until("changed", activity::isFinishing);
        assertEquals("222222", mDevice.password);
        assertEquals("222222", ClientApp.getInstance().getCurrentPassword());
    }

    @Test
    public void touristChangesTheStoredDevicePassword() throws Exception {
        ClientApp.getInstance().setUserName(null);
        DeviceRepositoryImpl repository = new DeviceRepositoryImpl(ClientApp.getInstance());
        // The stored device carries the old password, which the password screen shows prefilled.
        repository.insert(new Device(mSN, "111111", "客厅", 0, 0, null, null, null));
        SettingActivity activity = open();
        activity.findViewById(R.id.password_setting).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordSettingActivity.class.getName(), next.getComponent().getClassName());
        // Paused before the password screen is built from the captured intent.
        mController.pause();

        PasswordSettingActivity password = Robolectric.buildActivity(PasswordSettingActivity.class, next).setup().get();
        EditText editor = (EditText) password.findViewById(R.id.password);
        assertEquals("111111", editor.getText().toString());
        editor.setText("333333");
        password.findViewById(R.id.confirm_button).performClick();
        Waits.until("changed", password::isFinishing);
        assertEquals("333333", mDevice.password);
        // The tourist's change updates the locally stored device as well as the stub.
        assertEquals("333333", repository.getDeviceBySN(mSN).getPassword());
        // The settings screen underneath did not act on the reply.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void volumeIsReadAndSet() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.volume_control).performClick();
        // The volume dialog reuses the password dialog's field id; the wait covers the volume
        // being fetched before the dialog shows.
        Waits.until("volume dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_password_setting) != null);
        EditText volume = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_password_setting);
        assertEquals("60", volume.getText().toString());
        // An empty volume is refused with a toast before anything is sent.
        volume.setText("");
        Screens.clickInDialog(R.id.bt_password_setting_confirm);
        assertEquals("音量不能为空!", Screens.toast());
        volume.setText("80");
        Screens.clickInDialog(R.id.bt_password_setting_confirm);
        Waits.until("set", () -> Screens.toasted("音量已设置"));
        assertEquals(80, mDevice.volume);
    }

    @Test
    public void voiceTipIsSwitchedOnItsOwnScreen() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.voice_tip_setting).performClick();
        final ShadowActivity shadow = shadowOf(activity);
        Waits.until("voice tip", () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        // The door-tip state arrives as a byte extra; the default of 9 would show it missing, and
        // 1 is the current setting.
        assertEquals(1, next.getByteExtra("door_not_closed", (byte) 9));

        mController.pause();
        final VoiceTipSettingActivity tip = Robolectric.buildActivity(VoiceTipSettingActivity.class, next).setup().get();
        tip.findViewById(R.id.door_not_closed_tip_switcher).performClick();
        // One tap sends the new state, so the stub's door tip becomes 0 and the switch is redrawn
        // with check_off.
        Waits.until("off", () -> mDevice.doorTip == 0);
        Waits.until("redrawn", () -> shadowOf(tip.findViewById(R.id.door_not_closed_tip_switcher).getBackground())
                .getCreatedFromResId() == R.drawable.check_off);
        // The answer did not open another copy of the screen.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void hostUpdateDownloadsWithProgress() throws Exception {
        // A newer firmware on the stub makes the update row offer it; the offer screen lists the
        // version, size and notes.
        mDevice.newFirmware = "V2.3.0";
        SettingActivity activity = open();
        activity.findViewById(R.id.update_host).performClick();
        final ShadowActivity shadow = shadowOf(activity);
        Waits.until("offer", () -> shadow.peekNextStartedActivity() != null);
        mController.pause();
        NewAppActivity update = Robolectric.buildActivity(NewAppActivity.class, shadow.getNextStartedActivity()).setup().get();
        assertTrue(Screens.texts(update).containsAll(Arrays.asList("V2.3.0", "3.00M", "修复问题\n提升稳定性")));
        update.findViewById(R.id.tv_update).performClick();
        Waits.until("updated", () -> Screens.toasted("下载完成，正在更新重启设备!"));
        // Once the download finishes, the stub reports the new version.
        assertEquals("V2.3.0", mDevice.version);
    }

    @Test
    public void rulesAndUnansweredRequests() throws Exception {
        SettingActivity activity = open();
        activity.findViewById(R.id.password_setting).performClick();
        EditText editor = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_password_setting);
        // Five digits fall short of the six-digit minimum.
        editor.setText("12345");
        Screens.clickInDialog(R.id.bt_password_setting_confirm);
        assertEquals("密码至少需要6位", Screens.toast());
        Thread.sleep(1100);
        activity.findViewById(R.id.password_setting).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_password_setting)).setText("111111");
        Screens.clickInDialog(R.id.bt_password_setting_confirm);
        // Entering the current password again is refused as unchanged.
        assertEquals("密码没有改变", Screens.toast());

        mDevice.status[1] = 30;
        // With the stub's status entry at index 1 set to 30 and pushed into the app, the update
        // row shows the low-battery toast instead of offering an update.
        ClientApp.getInstance().setDeviceStatus(mSN, mDevice.status);
        activity.findViewById(R.id.update_host).performClick();
        assertEquals("主机电量不足，请充电后再升级", Screens.toast());

        // A device that does not answer: the loading times out.
        ClientApp.closeServer();
        // A fresh settings screen built from the same intent gets no answer once the server is
        // closed, so its loading times out.
        Robolectric.buildActivity(SettingActivity.class, activity.getIntent()).setup();
        Waits.until("time out", () -> Screens.toasted("获取设备设置超时，请重试"));
    }
}
