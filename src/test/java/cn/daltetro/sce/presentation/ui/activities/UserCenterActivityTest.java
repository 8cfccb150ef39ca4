/*
 * Checks screens reached from the user centre with Robolectric, with the stub servers started
 * before each test. The first test checks that the centre shows the logged-in mobile and version,
 * and that the shop web view opens with a session cookie. The second checks that the host picker
 * stores the chosen index and switches the API host. The third registers this test on EventBus and
 * waits, through onCommand, for a command with code 28 before building the about screen, which
 * must show the device version and load its log.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Spinner;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Users;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.storage.SimpleSharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.Accounts;
import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class UserCenterActivityTest {
    @Before
    public void setUp() {
        Servers.start();
    }

    @Test
    public void userCenterShowsTheAccountAndOpensTheShop() {
        Users.logIn(Accounts.MOBILE, Accounts.PASSWORD);
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        assertTrue(Screens.texts(center).contains(Accounts.MOBILE));
        assertTrue(Screens.texts(center).contains("当前版本号：1.0"));
        center.findViewById(R.id.ll_shopping).performClick();

        // The click only records an intent, since Robolectric starts no activity itself, so the
        // test builds ShoppingActivity from that recorded intent.
        ShoppingActivity shop = Robolectric.buildActivity(ShoppingActivity.class,
                shadowOf(center).getNextStartedActivity()).setup().get();
        assertEquals("http://store.example/",
                shadowOf((WebView) shop.findViewById(R.id.wv_shopping)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("http://store.example/").contains("STORE_SESSION="));
    }

    @Test
    public void switchHostChangesTheServerInUse() {
        HostNamePickerActivity picker = Robolectric.buildActivity(HostNamePickerActivity.class).setup().get();
        ((Spinner) picker.findViewById(R.id.host_list)).setSelection(1);
        // Idles the main looper so that posted work, such as the spinner's selection callback,
        // runs before the stored index and host are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, SimpleSharedPreference.getInstance(picker).get(ClientApp.HOST_INDEX, 0));
        assertEquals("svr.vendor.example:8080", ClientApp.getInstance().getApiHostName());
    }

    /**
     * May be set on whichever thread EventBus delivers a command on while Waits.until polls it
     * from the test thread, hence volatile.
     */
    private volatile boolean mLoggedIn;

    @Subscribe
    public void onCommand(Command cmd) {
        // With |= the flag stays true once any command with code 28 has arrived; later commands
        // cannot clear it.
        mLoggedIn |= cmd.getCmd() == 28;
    }

    @Test
    public void aboutShowsTheDeviceVersionAndItsLog() throws Exception {
        EventBus.getDefault().register(this);
        ClientApp.getInstance().setCurrentSN(Servers.SN);
        ClientApp.getInstance().setCurrentPassword(Servers.PASSWORD);
        // Connects to the device stub's local port with the SN and password set just above; the
        // wait below lets the test go on only after a code-28 command has arrived.
        ClientApp.connectServer("127.0.0.1", String.valueOf(DeviceServer.PORT));
        Waits.until("logged in", () -> mLoggedIn);
        final AboutProductActivity about = Robolectric.buildActivity(AboutProductActivity.class).setup().get();
        Waits.until("version", () -> Screens.texts(about).contains("关于产品(主机版本V2.2.0)"));

        shadowOf(about).clickMenuItem(R.id.about_product);
        // The LOG menu item has the web view's id too; take the web view from the content.
        final WebView web = (WebView) ((ViewGroup) about.findViewById(R.id.toolbar).getParent()).getChildAt(1);
        // Polls because the log may load after the menu click; the URL must end with the log file
        // name built from the SN.
        Waits.until("log", () -> shadowOf(web).getLastLoadedUrl().endsWith("/log_" + Servers.SN + ".txt"));
        EventBus.getDefault().unregister(this);
    }
}
