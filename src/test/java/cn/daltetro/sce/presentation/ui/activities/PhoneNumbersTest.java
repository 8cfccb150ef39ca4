/*
 * Exercises the phone-book screen and the device-number screen under Robolectric against a stub
 * device server. setUp starts the stubs, registers a device, seeds its numbers and first note, and
 * opens the device before any screen is built. Each test builds an activity, types into its fields
 * and clicks. It then checks both the widgets and the stub's live arrays, which change only when
 * the app's save reaches the server. openPhoneBook returns only after the load reply has filled
 * the first number field, so no assertion reads a half-loaded screen.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import cn.daltetro.sce.Devices;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.storage.SimpleSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumbersTest {
    /**
     * Live state the stub server holds for this device; the assertions read it directly to see
     * what a save actually sent.
     */
    private DeviceServer.DeviceState mDevice;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        String sn = Users.newDevice("111111");
        mDevice = DeviceServer.device(sn);
        // Only slots one and six hold numbers, and empty strings mark unused slots; arraycopy
        // writes into the stub's existing array, so the server sees the seeded values.
        String[] numbers = {"13900000001", "", "", "", "", "13900000006"};
        System.arraycopy(numbers, 0, mDevice.numbers, 0, 6);
        // Only the first note is seeded; the other notes keep whatever the stub starts with.
        mDevice.notes[0] = "儿子";
        Devices.open(sn, "111111");
    }

    /**
     * isMaster travels as an intent extra, with 1 for a master and 0 for a tourist. The wait
     * treats a non-empty first number as the end of loading, which holds because slot one is
     * seeded.
     */
    private static PhoneNumbersActivity openPhoneBook(int isMaster) throws Exception {
        Intent intent = new Intent(ClientApp.getInstance(), PhoneNumbersActivity.class).putExtra("isMaster", isMaster);
        final PhoneNumbersActivity activity = Robolectric.buildActivity(PhoneNumbersActivity.class, intent).setup().get();
        Waits.until("phone book", () -> text(activity, R.id.number_one).length() > 0);
        return activity;
    }

    /**
     * EditText extends TextView, so this one cast reads both input fields and plain labels.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The back key goes straight to the activity's onKeyDown, so its own back handling decides
     * between finishing and asking to save.
     */
    private static void leave(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadEditSaveAndReadBackTheSixNumbersAndFiveNotes() throws Exception {
        PhoneNumbersActivity activity = openPhoneBook(1);
        assertEquals("儿子", text(activity, R.id.number_one_txt));
        assertEquals("13900000006", text(activity, R.id.number_six));

        type(activity, R.id.number_two, "13900000002");
        // The bar typed into the note does not survive: the saved and reloaded note is the text
        // without it.
        type(activity, R.id.number_two_txt, "女|儿");
        type(activity, R.id.number_fifth, "13900000005");
        type(activity, R.id.number_fifth_txt, "邻居");
        activity.findViewById(R.id.btn_phone_save).performClick();
        Waits.until("saved", () -> Screens.toasted("电话本已保存"));
        assertTrue(activity.isFinishing());
        // Slots one and six keep their seeds, two and five take the typed numbers, and three and
        // four stay empty.
        assertArrayEquals(new String[]{"13900000001", "13900000002", "", "", "13900000005", "13900000006"}, mDevice.numbers);
        assertArrayEquals(new String[]{"儿子", "女儿", "", "", "邻居"}, mDevice.notes);

        // A second screen loads from the stub again, so these checks prove the saved values
        // round-trip.
        PhoneNumbersActivity again = openPhoneBook(1);
        assertEquals("女儿", text(again, R.id.number_two_txt));
        assertEquals("邻居", text(again, R.id.number_fifth_txt));
        assertEquals("13900000006", text(again, R.id.number_six));
    }

    @Test
    public void leavingAsksToSaveOnlyAfterAnEditAndATouristCannotSave() throws Exception {
        PhoneNumbersActivity unchanged = openPhoneBook(1);
        // Leaving with no edit finishes at once, with no save prompt.
        leave(unchanged);
        assertTrue(unchanged.isFinishing());

        PhoneNumbersActivity edited = openPhoneBook(1);
        type(edited, R.id.number_six, "13900000066");
        leave(edited);
        assertFalse(edited.isFinishing());
        // The prompt's left button saves; only then does slot six change on the stub.
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        Waits.until("saved", () -> "13900000066".equals(mDevice.numbers[5]));
        assertEquals("儿子", mDevice.notes[0]);

        // With isMaster 0, both the save button and the toolbar's save item show the permission
        // toast, and the stub's first number stays as seeded.
        PhoneNumbersActivity tourist = openPhoneBook(0);
        type(tourist, R.id.number_one, "13900000009");
        tourist.findViewById(R.id.btn_phone_save).performClick();
        assertEquals("权限不足", Screens.toast());
        shadowOf(tourist).clickMenuItem(R.id.action_save);
        assertEquals("权限不足", Screens.toast());
        assertEquals("13900000001", mDevice.numbers[0]);
    }

    @Test
    public void saveAndDialTheDevicesOwnNumber() throws Exception {
        // This screen keeps the number in shared preferences, not on the stub device.
        DeviceNumberSettingActivity activity = Robolectric.buildActivity(DeviceNumberSettingActivity.class).setup().get();
        type(activity, R.id.et_device_number, "13912345678");
        activity.findViewById(R.id.tv_save_number).performClick();
        assertEquals("主机号码已保存", Screens.toast());
        activity.findViewById(R.id.tv_dial_number).performClick();
        // Dialling starts an ACTION_DIAL intent whose data is the number prefixed with "tel:".
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13912345678", dial.getDataString());

        // The device screen reads it under this key; the screen shows it when reopened.
        assertEquals("13912345678", SimpleSharedPreference.getInstance(activity)
                .get(DeviceNumberSettingActivity.getPhoneNumberLabel(), ""));
        DeviceNumberSettingActivity again = Robolectric.buildActivity(DeviceNumberSettingActivity.class).setup().get();
        assertEquals("13912345678", text(again, R.id.et_device_number));

        // An invalid number is neither kept nor dialled.
        type(again, R.id.et_device_number, "1391234");
        // The seven-digit entry shows the error toast, starts no activity, and leaves the stored
        // number as it was.
        again.findViewById(R.id.tv_dial_number).performClick();
        assertEquals("请输入正确的手机号码", Screens.toast());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("13912345678", SimpleSharedPreference.getInstance(again)
                .get(DeviceNumberSettingActivity.getPhoneNumberLabel(), ""));
    }
}
