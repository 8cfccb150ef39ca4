/*
 * Tests the device list and add screens for two kinds of user. A tourist's devices live in the
 * local DeviceRepositoryImpl; a logged-in user's devices are bound on the stub account server.
 * Each test fills the repository or the stub, opens the screen, waits for rows to fill in as
 * status arrives, and reads a row's texts through Screens.row. The tests cover adding, editing,
 * deleting, binding, unbinding, edit mode, backup and restore, a long press and the error toasts.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.services.GetDeviceService;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.Accounts;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * Built in setUp on the app context. Tests seed it before opening a screen and check it after
     * the screen acts.
     */
    private DeviceRepositoryImpl mRepository;

    @Before
    public void setUp() {
        Servers.start();
        mRepository = new DeviceRepositoryImpl(ClientApp.getInstance());
    }

    private static List<String> row(DeviceListActivity activity, int position) {
        return Screens.row(activity, R.id.rv_devices, position);
    }

    /**
     * A logged-in list comes from the server and starts GetDeviceService. The first row holds the
     * SN with its name plus the status texts from the stub device.
     */
    @Test
    public void loggedInUserSeesBoundDevicesFromTheServer() throws Exception {
        Users.logIn(Accounts.MOBILE, Accounts.PASSWORD);
        final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Waits.until("list", () -> row(activity, 0).contains("DY09000001(客厅)"));
        assertTrue(row(activity, 0).containsAll(Arrays.asList("私有", "已撤防", "WIFI在线", "80%")));
        assertEquals(GetDeviceService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void touristSeesLocalDevicesWithTheirStatus() throws Exception {
        // The first one's password is wrong: the cloud gives it no address, and the scan goes on to the next.
        mRepository.insert(new Device(Servers.SN2, "000000", "卧室", 0, 0, null, null, null));
        mRepository.insert(new Device(Servers.SN, Servers.PASSWORD, "客厅", 0, 0, null, null, null));
        final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // Row 1 is the second device inserted. Its battery text appears only once its status has
        // arrived, so the wait is on that.
        Waits.until("status", () -> row(activity, 1).contains("80%"));
        assertTrue(row(activity, 1).containsAll(Arrays.asList("DY09000001(客厅)", "公有", "已撤防")));
        // Row 0 is the device with the wrong password, so it shows the password error text.
        assertTrue(row(activity, 0).contains("密码错误"));

        // That row reused for a device that has not answered yet shows no 密码错误.
        ClientApp.getInstance().setDeviceStatus(Servers.SN, null);
        // Removing the login status entry, along with the null status set above, makes this SN
        // look like a device that has not answered yet.
        ReflectionHelpers.<Map<String, Integer>>getField(ClientApp.getInstance(), "mDevicesLoginStatus").remove(Servers.SN);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_devices);
        // Binding position 1 into the holder that showed row 0 checks that the adapter clears the
        // password error left by the earlier bind.
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(reused, 1);
        assertFalse(Screens.texts(reused.itemView).contains("密码错误"));
    }

    @Test
    public void touristAddsEditsAndDeletesADevice() throws Exception {
        // No one is logged in, so the add screen keeps the device in the local repository once the
        // cloud accepts its SN and password.
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.device_sn)).setText(Servers.SN2);
        ((EditText) add.findViewById(R.id.device_password)).setText(Servers.PASSWORD2);
        ((EditText) add.findViewById(R.id.device_name)).setText("卧室");
        add.findViewById(R.id.tv_comfirm).performClick();
        // Confirming finishes the screen asynchronously, so the test waits for that before reading
        // the repository.
        Waits.until("added", add::isFinishing);
        assertEquals("设备添加成功", Screens.toast());
        Device stored = mRepository.getDeviceBySN(Servers.SN2);
        assertEquals("卧室", stored.getName());

        // These extras, including the rowid of the stored device, open the add screen as an editor
        // for that row.
        Intent editIntent = new Intent(add, AddDeviceActivity.class).putExtra("sn", Servers.SN2)
                .putExtra("rowid", stored.getRowid()).putExtra("password", Servers.PASSWORD2).putExtra("name", "卧室");
        AddDeviceActivity edit = Robolectric.buildActivity(AddDeviceActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.device_name)).setText("老人房");
        edit.findViewById(R.id.tv_comfirm).performClick();
        Waits.until("updated", edit::isFinishing);
        assertEquals("老人房", mRepository.getDeviceBySN(Servers.SN2).getName());

        final DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        // The wait covers both the SN with its new name and the battery text that arrives with the
        // device's status.
        Waits.until("row", () -> row(list, 0).contains("DY09000002(老人房)") && row(list, 0).contains("80%"));
        Screens.rowView(list, R.id.rv_devices, 0, R.id.delete).performClick();
        // The dialog's left button confirms the delete.
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        // The row goes from the database first; the toast follows on the main thread.
        Waits.until("deleted", () -> mRepository.getAllDevices().isEmpty() && "删除设备成功".equals(Screens.toast()));
        assertEquals("删除设备成功", Screens.toast());
    }

    @Test
    public void loggedInUserBindsAPrivateDevice() throws Exception {
        String mobile = Users.newAccount("abc123");
        String sn = Users.newDevice("111111");
        Users.logIn(mobile, "abc123");

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.device_sn)).setText(sn);
        ((EditText) add.findViewById(R.id.device_name)).setText("书房");
        add.findViewById(R.id.tv_comfirm).performClick();
        Intent bind = shadowOf(add).getNextStartedActivity();
        // For a logged-in user, confirming opens the binding screen instead of finishing.
        assertEquals(AddBundingDeviceActivity.class.getName(), bind.getComponent().getClassName());

        // Binding happens as the screen opens. Result code 81 reports success, and the stub holds
        // the binding as master, with the typed name as its description.
        AddBundingDeviceActivity binding = Robolectric.buildActivity(AddBundingDeviceActivity.class, bind).setup().get();
        assertEquals("绑定成功!", Screens.toast());
        assertEquals(81, shadowOf(binding).getResultCode());
        assertEquals("书房", Accounts.binding(mobile, sn).describe);
        assertTrue(Accounts.binding(mobile, sn).master);

        // Feeding that result back into the add screen makes it open the list with the new SN in
        // the addDeviceSn extra.
        shadowOf(add).receiveResult(bind, 81, shadowOf(binding).getResultIntent());
        Intent list = shadowOf(add).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(sn, list.getStringExtra("addDeviceSn"));
    }

    @Test
    public void loggedInUserUnbindsADevice() throws Exception {
        String mobile = Users.newAccount("abc123");
        String sn = Users.newDevice("111111");
        // Bound on the stub before login, so the list gets this device from the server under this
        // name.
        Accounts.bind(mobile, sn, true, "阳台");
        Users.logIn(mobile, "abc123");
        final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Waits.until("list", () -> row(activity, 0).contains(sn + "(阳台)"));
        Screens.rowView(activity, R.id.rv_devices, 0, R.id.delete).performClick();
        Screens.clickInDialog(R.id.dialog_default_leftButton);
        // An empty row 0 means the list now holds no device.
        Waits.until("unbound", () -> row(activity, 0).isEmpty());
        assertNull(Accounts.binding(mobile, sn));
        assertTrue(Screens.toasted("删除设备成功"));
    }

    @Test
    public void editModeShowsEachRowsMenu() throws Exception {
        mRepository.insert(new Device(Servers.SN, Servers.PASSWORD, "客厅", 0, 0, null, null, null));
        final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Waits.until("row", () -> !row(activity, 0).isEmpty());
        View more = Screens.rowView(activity, R.id.rv_devices, 0, R.id.ll_more);
        // The per-row menu stays hidden until edit mode is turned on from the options menu.
        assertEquals(View.GONE, more.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_item_edit_devices);
        Waits.until("more", () -> Screens.rowView(activity, R.id.rv_devices, 0, R.id.ll_more).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backupAndRestoreLocalDevices() throws Exception {
        mRepository.insert(new Device(Servers.SN, Servers.PASSWORD, "客厅", 0, 0, null, null, null));
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_item_backup);
        assertEquals("设备已备份", Screens.toast());
        // The repository is cleared between backup and restore, so the restored name can only have
        // come from the backup.
        mRepository.removeAll();
        shadowOf(activity).clickMenuItem(R.id.menu_item_restore);
        assertEquals("设备已恢复", Screens.toast());
        assertEquals("客厅", mRepository.getDeviceBySN(Servers.SN).getName());
    }

    @Test
    public void aLongPressOnARowOpensSharingOnly() throws Exception {
        Users.logIn(Accounts.MOBILE, Accounts.PASSWORD);
        final DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Waits.until("list", () -> !row(activity, 0).isEmpty());
        // Sharing opens, and not the device as well.
        Screens.rowView(activity, R.id.rv_devices, 0, R.id.login_list_item).performLongClick();
        assertEquals(ShareDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ClientApp.getInstance().getCurrentSN());
    }

    @Test
    public void errorsOfTheListAndAddScreens() throws Exception {
        // An expired session: the list call fails.
        ClientApp.getInstance().setSessionId("expired");
        ClientApp.getInstance().setUserName(Accounts.MOBILE);
        Robolectric.buildActivity(DeviceListActivity.class).setup();
        // An unknown session id makes the server list call fail, which the screen reports with the
        // connection failure toast.
        assertEquals("连接失败，请检查网络", Screens.toast());
        // Session and user name are cleared so that the add screen below runs as a tourist.
        ClientApp.getInstance().setSessionId(null);
        ClientApp.getInstance().setUserName(null);

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        EditText sn = (EditText) add.findViewById(R.id.device_sn);
        EditText password = (EditText) add.findViewById(R.id.device_password);
        // Nine characters, one short of the ten the SN rule requires.
        sn.setText("DY0900001");
        add.findViewById(R.id.tv_comfirm).performClick();
        assertEquals("SN号码必须是10位", Screens.toast());
        sn.setText(Servers.SN2);
        add.findViewById(R.id.tv_comfirm).performClick();
        assertEquals("请输入设备密码", Screens.toast());
        // With a well-formed SN and a password the cloud rejects, the screen shows the
        // SN-and-password error and stays open.
        password.setText("000000");
        add.findViewById(R.id.tv_comfirm).performClick();
        assertEquals("请输入正确的SN号和密码", Screens.toast());
        assertFalse(add.isFinishing());
    }
}
