/*
 * Exercises the account screens end to end against the stub servers: registering with the code the
 * stub issued, logging in, changing the password, logging out, and the validation and server error
 * messages. Each test types into the real views and clicks. It then checks the toast shown, the
 * stub's account records, the "config" preferences and the activities started next.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowApplication;

import fit.Fit;
import stubs.Accounts;
import stubs.CallServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void setUp() {
        Servers.start();
    }

    /**
     * Casts without checking, so the id must name an EditText in the activity's layout.
     */
    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the "config" preferences file the app writes its login data to. Mode 0 is private
     * mode, and a missing key yields null.
     */
    private static String config(String key) {
        return ClientApp.getInstance().getSharedPreferences("config", 0).getString(key, null);
    }

    @Test
    public void registerWithTheCodeFromTheStandIn() throws Exception {
        // "137" plus a random number zero-padded to eight digits gives an eleven-digit mobile. For
        // example, 0.0042 times 100000000 is 420000, padded to 00420000, giving 13700420000. A
        // fresh number avoids the already-registered reply that the last test shows for a known
        // mobile.
        String phone = "137" + String.format("%08d", (int) (Math.random() * 100000000));
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.et_phone_numb, phone);
        activity.findViewById(R.id.tv_get_code).performClick();
        assertEquals("获取成功!", Screens.toast());
        type(activity, R.id.et_password, "pw1234");
        type(activity, R.id.et_confirm_password, "pw1234");
        // The stub keeps the code it issued for each phone, so the test types the exact code a
        // user would receive.
        type(activity, R.id.et_code, Accounts.code(phone));
        activity.findViewById(R.id.tv_register).performClick();

        // Registration is checked on both sides: the stub holds the chosen password, and the app
        // holds the new user name.
        assertEquals("pw1234", Accounts.password(phone));
        assertEquals(phone, ClientApp.getInstance().getUserName());
        // Registering starts two activities in order: the login screen with the mobile as an
        // extra, then the launcher.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(phone, login.getStringExtra("mobile"));
        assertEquals(LauncherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back from the login screen, the splash goes on to the list: without a session it fetches no bound devices.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        final ShadowApplication app = shadowOf(ClientApp.getInstance());
        // The splash moves on asynchronously. Peeking leaves the intent in place so the next line
        // can take it.
        Waits.until("device list", () -> app.peekNextStartedActivity() != null);
        Intent list = app.getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        assertNull(shadowOf(Robolectric.buildActivity(DeviceListActivity.class, list).setup().get()).getNextStartedService());
    }

    @Test
    public void loginOpensTheListOrAnswersTheAddScreen() {
        Users.logIn(Accounts.MOBILE, Accounts.PASSWORD);
        // Logging in persists the user name and the same session id the app holds in memory.
        assertEquals(Accounts.MOBILE, config("username"));
        assertEquals(ClientApp.getInstance().getSessionId(), config("sessionId"));

        // The "tag" extra marks a login opened from the add-device screen. Such a login answers
        // with result code 18 and opens no screen of its own.
        Intent fromAdd = new Intent(ClientApp.getInstance(), LoginActivity.class).putExtra("tag", "AddDeviceActivity");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, fromAdd).setup().get();
        login.findViewById(R.id.tv_login).performClick();
        assertEquals(18, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void changePasswordWithACode() {
        // Users.newAccount returns the mobile of a new stub account with the given password.
        String mobile = Users.newAccount("old123");
        Users.logIn(mobile, "old123");
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The phone field is prefilled with the logged-in mobile, so only the code and the new
        // password are typed.
        assertEquals(mobile, ((EditText) activity.findViewById(R.id.et_centert_phone_numb)).getText().toString());
        activity.findViewById(R.id.tv_centert_get_code).performClick();
        type(activity, R.id.et_centert_code, Accounts.code(mobile));
        type(activity, R.id.et_centert_password, "new456");
        activity.findViewById(R.id.tv_modify_psw).performClick();

        assertEquals("修改成功!", Screens.toast());
        assertEquals("new456", Accounts.password(mobile));
        // The new password is written to the "config" preferences as well as to the stub.
        assertEquals("new456", config("password"));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutForgetsTheAccountAndItsDevices() throws Exception {
        Users.logIn(Accounts.MOBILE, Accounts.PASSWORD);
        // A bound local device and an opened row give the logout something to forget: the
        // repository entry and the stored current device, both checked below.
        DeviceRepositoryImpl repository = new DeviceRepositoryImpl(ClientApp.getInstance());
        repository.insert(new Device(Servers.SN, Servers.PASSWORD, "客厅", 0, 1, Accounts.MOBILE, null, null));
        final DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Waits.until("list", () -> !Screens.row(list, R.id.rv_devices, 0).isEmpty());
        Screens.rowView(list, R.id.rv_devices, 0, R.id.login_list_item).performClick();

        // Both screens offer logout through the same menu item. Each pass logs in again at its
        // end, so the next screen starts from a logged-in account.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(UserCenterActivity.class, ChangePasswordActivity.class)) {
            // Waits until the account is online so the test can then see it go offline.
            Waits.until("on the call platform", () -> CallServer.online(Accounts.MOBILE));
            android.app.Activity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(activity).clickMenuItem(R.id.action_save);
            Waits.until("off the call platform", () -> !CallServer.online(Accounts.MOBILE));
            assertEquals(FirstActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertNull(ClientApp.getInstance().getUserName());
            assertNull(ClientApp.getInstance().getSessionId());
            // The password is cleared to an empty string rather than removed, while the name and
            // session become null.
            assertEquals("", config("password"));
            assertNull(repository.getDeviceByMobile(Accounts.MOBILE));
            // The "DEVICE" object stored through Fit loses its serial number too.
            assertNull(Fit.get(ClientApp.getInstance(), "DEVICE", Device.class).getSn());
            Users.logIn(Accounts.MOBILE, Accounts.PASSWORD);
        }
    }

    @Test
    public void accountRulesAndServerErrors() {
        // Each click is stopped by the first rule still broken, so fixing one field at a time
        // walks the checks in order. They run: missing phone, a ten-digit phone, missing code,
        // unequal passwords, then the stub's answers for a wrong code and for an already
        // registered mobile.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.tv_register).performClick();
        assertEquals("请输入手机号码", Screens.toast());
        type(register, R.id.et_phone_numb, "1360000000");
        register.findViewById(R.id.tv_get_code).performClick();
        assertEquals("请输入正确的手机号码", Screens.toast());
        type(register, R.id.et_phone_numb, "13600000001");
        register.findViewById(R.id.tv_register).performClick();
        assertEquals("请输入验证码", Screens.toast());
        type(register, R.id.et_code, "123456");
        type(register, R.id.et_password, "a");
        type(register, R.id.et_confirm_password, "b");
        register.findViewById(R.id.tv_register).performClick();
        assertEquals("两次输入的密码不一致", Screens.toast());
        type(register, R.id.et_confirm_password, "a");
        register.findViewById(R.id.tv_register).performClick();
        assertEquals("验证码错误", Screens.toast());
        type(register, R.id.et_phone_numb, Accounts.MOBILE);
        register.findViewById(R.id.tv_register).performClick();
        assertEquals("该手机号已注册", Screens.toast());

        // A wrong password leaves no session and keeps the login screen open.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_phone, Accounts.MOBILE);
        type(login, R.id.et_login_password, "wrong");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("手机号或密码错误", Screens.toast());
        assertNull(ClientApp.getInstance().getSessionId());
        assertTrue(!login.isFinishing());
    }
}
