/*
 * Robolectric tests cover the peripheral list, the pairing guide and the edit screen against a
 * stub device. Its peripherals list of JSON objects and its pairing fields are set and read
 * directly by the tests. setUp saves a master Device record under the key "DEVICE" and sets the
 * user name before opening the device. openList waits until the row of the stub's last peripheral
 * is filled, so each test starts with the list loaded. The pairing helper opens a mode from the
 * list's menu dialog and builds the guide from the intent it starts. Tests set mDevice.pairing
 * first to decide which peripheral the device reports.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.daltetro.sce.Devices;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import fit.Fit;
import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class PeripheralsListActivityTest {
    private String mSN;
    /**
     * The stub server's live state for this serial; tests change its peripherals and pairing
     * fields, and the app sees the changes on its next request.
     */
    private DeviceServer.DeviceState mDevice;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        mSN = Users.newDevice("111111");
        mDevice = DeviceServer.device(mSN);
        ClientApp.getInstance().setUserName("13800000000");
        Device master = new Device(mSN, "111111", "客厅", 0, 1, "13800000000", null, null);
        Fit.save(ClientApp.getInstance(), "DEVICE", master);
        Devices.open(mSN, "111111");
    }

    /**
     * The list loads asynchronously, so this waits until the row at the stub's last index has
     * text.
     */
    private PeripheralsListActivity openList() throws Exception {
        final PeripheralsListActivity list = Robolectric.buildActivity(PeripheralsListActivity.class,
                new Intent(ClientApp.getInstance(), PeripheralsListActivity.class).putExtra("isGuardOn", false)).setup().get();
        Waits.until("list", () -> !row(list, mDevice.peripherals.size() - 1).isEmpty());
        return list;
    }

    private static List<String> row(PeripheralsListActivity list, int position) {
        return Screens.row(list, R.id.peripherals_list, position);
    }

    /** Opens the pairing screen from the list's menu, in the mode chosen there. */
    private ActivityController<PeripheralAddingGuideActivity> pairing(PeripheralsListActivity list, int modeView) {
        // The menu item opens a mode dialog, and clicking the mode view starts the guide. The
        // controller is returned so tests can also drive the guide's lifecycle.
        shadowOf(list).clickMenuItem(R.id.menu_item_add_peripheral);
        Screens.clickInDialog(modeView);
        return Robolectric.buildActivity(PeripheralAddingGuideActivity.class, shadowOf(list).getNextStartedActivity())
                .setup();
    }

    private PeripheralAddingGuideActivity pair(PeripheralsListActivity list, int modeView) {
        return pairing(list, modeView).get();
    }

    /**
     * Pairing appends to the stub's list, so the last entry is the newly paired peripheral.
     */
    private JSONObject last() {
        return mDevice.peripherals.get(mDevice.peripherals.size() - 1);
    }

    @Test
    public void listShowsEachPeripheralWithItsStatus() throws Exception {
        // This status value on the first peripheral produces the bracketed pair of state labels
        // expected in row 0.
        mDevice.peripherals.get(0).put("status", 6);
        PeripheralsListActivity list = openList();
        assertEquals(Arrays.asList("门磁", "( 未闭合 低电量 )", "大门", "编辑", "删除"), row(list, 0));
        assertTrue(((CheckBox) Screens.rowView(list, R.id.peripherals_list, 0, R.id.cb_mark_for_alarm)).isChecked());
        assertEquals(Arrays.asList("SOS按钮", "卧室", "编辑", "删除"), row(list, 1));
        // Each row spans the list.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.peripherals_list);
        // Child widths exist only after layout, so the list is laid out at 1080 by 1600 before the
        // width is checked.
        Screens.layOut(rows, 1080, 1600);
        assertEquals(1080, rows.getChildAt(0).getWidth());
    }

    @Test
    public void pairADoorMagnetAtAPresetPlace() throws Exception {
        // Must be set before the guide opens, since it decides what the device reports as found.
        mDevice.pairing = mDevice.newPeripheral(14, 0, "门磁", "", 1, 0);
        PeripheralAddingGuideActivity guide = pair(openList(), R.id.house_mode);
        Screens.chooseInList(0);
        Screens.clickInDialog(R.id.tv_p_address2);
        // Back before the device confirms: the new peripheral stays.
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The description is written asynchronously after the back press, appended as the third
        // peripheral with subtype 1.
        Waits.until("updated", () -> "@卧室".equals(last().optString("description")));
        assertEquals(3, mDevice.peripherals.size());
        assertEquals(1, last().getInt("subtype"));
    }

    @Test
    public void pairAPirAtANursingPlace() throws Exception {
        mDevice.pairing = mDevice.newPeripheral(10, 0, "人体感应", "", 1, 0);
        final PeripheralAddingGuideActivity guide = pair(openList(), R.id.nursing_mode);
        Waits.until("address dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.building_number) != null);
        // The four address fields, building 3, floor 2, room 201 and bed 1, are joined with their
        // unit words behind a leading "#" to give the description checked below.
        for (int[] field : new int[][]{{R.id.building_number, 3}, {R.id.floor_number, 2}, {R.id.room_number, 201}, {R.id.bed_number, 1}}) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(field[0])).setText(String.valueOf(field[1]));
        }
        Screens.clickInDialog(R.id.save_address);
        Waits.until("updated", guide::isFinishing);
        assertEquals("#3栋2楼201室1床", last().getString("description"));
    }

    @Test
    public void editTheNursingPlaceRenameMarkAndDelete() throws Exception {
        // Added before the list opens so it becomes row 2; the row shows its description without
        // the leading "#".
        JSONObject bed = mDevice.newPeripheral(10, 0, "人体感应", "#3栋2楼201室1床", 0, 0);
        mDevice.peripherals.add(bed);
        final PeripheralsListActivity list = openList();
        assertTrue(row(list, 2).contains("3栋2楼201室1床"));

        Screens.rowView(list, R.id.peripherals_list, 2, R.id.edit).performClick();
        // The edit dialog splits the stored description back into fields, so the room field reads
        // 201.
        assertEquals("201", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.room_number)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.bed_number)).setText("2");
        Screens.clickInDialog(R.id.save_address);
        Waits.until("moved", () -> row(list, 2).contains("3栋2楼201室2床"));

        Screens.rowView(list, R.id.peripherals_list, 2, R.id.tv_name).performClick();
        PeripheralEditActivity edit = Robolectric.buildActivity(PeripheralEditActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.device_description)).setText("#3栋2楼202室1床");
        edit.findViewById(R.id.btn_set_device).performClick();
        // bed is the same object the stub holds, so the stub's update to it is visible here.
        Waits.until("renamed", () -> "#3栋2楼202室1床".equals(bed.getString("description")));

        // Each click on the checkbox flips usage, first to 1 and then back to 0.
        Screens.rowView(list, R.id.peripherals_list, 2, R.id.cb_mark_for_alarm).performClick();
        Waits.until("marked", () -> bed.getInt("usage") == 1);
        Screens.rowView(list, R.id.peripherals_list, 2, R.id.cb_mark_for_alarm).performClick();
        Waits.until("unmarked", () -> bed.getInt("usage") == 0);

        Screens.rowView(list, R.id.peripherals_list, 2, R.id.delete).performClick();
        // Deletion waits for confirmation with the dialog's left button.
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        Waits.until("deleted", () -> row(list, 2).isEmpty());
        assertFalse(mDevice.peripherals.contains(bed));

        // A pairing given up afterwards deletes its own peripheral, not another row of the list.
        mDevice.pairing = mDevice.newPeripheral(14, 0, "门磁", "", 1, 0);
        // Cancelling the address dialog rolls the pairing back, leaving the stub and the adapter
        // with their initial two peripherals.
        pair(list, R.id.house_mode);
        Screens.chooseInList(0);
        ShadowDialog.getLatestDialog().cancel();
        Waits.until("rolled back", () -> mDevice.peripherals.size() == 2);
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.peripherals_list)).getAdapter().getItemCount());
    }

    @Test
    public void pairingBranchesAndAnEmptyOrSilentDevice() throws Exception {
        PeripheralsListActivity list = openList();
        // Reporting an already listed peripheral makes the guide finish with the already-exists
        // toast.
        mDevice.pairing = mDevice.peripherals.get(0);
        ActivityController<PeripheralAddingGuideActivity> exists = pairing(list, R.id.house_mode);
        Waits.until("exists", exists.get()::isFinishing);
        assertTrue(Screens.toasted("该配件已存在"));
        // Each guide is destroyed after its case so it cannot react to the next pairing.
        exists.pause().stop().destroy();

        // A peripheral type the app does not support yields a dialog instead of a new row.
        mDevice.pairing = mDevice.newPeripheral(3, 0, "未知", "", 0, 0);
        final ActivityController<PeripheralAddingGuideActivity> unknown = pairing(list, R.id.house_mode);
        Waits.until("unknown", () -> unknown.get().getSupportFragmentManager().findFragmentByTag("mCommonDialog") != null);
        assertEquals("未知类型的配件，无法添加", Screens.dialogText(R.id.dialog_default_msg));
        unknown.pause().stop().destroy();

        // Given up: the pairing is cancelled, and the countdown does not outlive the screen.
        ActivityController<PeripheralAddingGuideActivity> given = pairing(list, R.id.house_mode);
        Waits.until("pairing", () -> mDevice.pairingOpen);
        given.get().findViewById(R.id.bt_cancel).performClick();
        Waits.until("cancelled", () -> !mDevice.pairingOpen);
        given.pause().stop().destroy();
        // Advancing the main looper runs any countdown left by the destroyed guide. The new
        // pairing staying open after both advances shows that no leftover countdown closed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        pair(list, R.id.house_mode);
        Waits.until("pairing again", () -> mDevice.pairingOpen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        Thread.sleep(200);
        assertTrue(mDevice.pairingOpen);

        // With no peripherals the list shows the none-available toast; after closeServer, the
        // fetch fails and the retry toast appears.
        mDevice.peripherals.clear();
        Robolectric.buildActivity(PeripheralsListActivity.class).setup();
        Waits.until("none", () -> Screens.toasted("没有可用的配件"));

        ClientApp.closeServer();
        Robolectric.buildActivity(PeripheralsListActivity.class).setup();
        Waits.until("failed", () -> Screens.toasted("获取配件失败，请重试"));
    }
}
