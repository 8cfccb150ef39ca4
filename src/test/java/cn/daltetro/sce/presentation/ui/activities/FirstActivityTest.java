/*
 * Tests the entry screen, FirstActivity, against servers started afresh for each test. It covers
 * the tourist path to the device list, login from credentials saved in the "config" preferences,
 * an update offer when the server's version (Accounts.sCurrentVersion) is newer, the download
 * service that then starts the install, and the product page. Started activities and services are
 * captured and built by hand, since Robolectric only records them.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.daltetro.sce.R;
import cn.daltetro.sce.Screens;
import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.services.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import stubs.Accounts;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {
    @Before
    public void setUp() {
        Servers.start();
    }

    /**
     * sCurrentVersion is static, so it is set back to "1.0" to keep one test's version out of the
     * next.
     */
    @After
    public void tearDown() {
        Accounts.sCurrentVersion = "1.0";
    }

    @Test
    public void startShowsTheEntryScreenAndTouristOpensTheList() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // With no saved account the screen shows only its four entry texts, in this order.
        assertEquals(Arrays.asList("登录", "注册", "游客体验", "产品介绍"), Screens.texts(activity));

        activity.findViewById(R.id.tv_tourist).performClick();
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going on as a tourist finishes the entry screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedAccountLogsInAtStart() {
        ClientApp.getInstance().getSharedPreferences("config", 0).edit()
                .putString("username", Accounts.MOBILE).putString("password", Accounts.PASSWORD).commit();
        // 0.12 is older than the installed 1.0, so no update is offered.
        Accounts.sCurrentVersion = "0.12";
        // The saved mobile and password log in while the screen is set up, so a session and user
        // name exist at once.
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertNotNull(ClientApp.getInstance().getSessionId());
        assertEquals(Accounts.MOBILE, ClientApp.getInstance().getUserName());
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        Accounts.sCurrentVersion = "9.9";
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        assertEquals("发现新版本，是否更新？", Screens.dialogText(R.id.dialog_default_title));
        assertEquals(Accounts.sUpdateLog, Screens.dialogText(R.id.dialog_default_msg));
        // The left button accepts the update, which starts DownloadService.
        Screens.clickInDialog(R.id.dialog_default_leftButton);

        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The service is run from the captured intent; when the download ends, the install view is
        // started from the application context, so the application's queue is polled.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        final ShadowApplication app = shadowOf(ClientApp.getInstance());
        Waits.until("install", () -> app.peekNextStartedActivity() != null);
        Intent install = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Opening the file with the APK MIME type asks the system to install it.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/S09.apk"));
    }

    @Test
    public void productIntroductionOpensTheProductPage() {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.tv_product_msg).performClick();
        AboutProductActivity about = Robolectric.buildActivity(AboutProductActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        // The product page's WebView is checked for the fixed address it loaded last.
        assertEquals("http://docs.example/content/?84.html",
                shadowOf((android.webkit.WebView) about.findViewById(R.id.about_product)).getLastLoadedUrl());
    }
}
