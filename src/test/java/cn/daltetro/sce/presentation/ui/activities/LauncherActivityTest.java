/*
 * Tests that the launcher scans each stored device through the cloud and then opens the device
 * list. One stored device has the right password and one the wrong one, and the scan must reach
 * the list either way. It must also leave login status 0 and a status for the right one.
 */
package cn.daltetro.sce.presentation.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.daltetro.sce.Waits;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void scansEachStoredDeviceThenOpensTheList() throws Exception {
        Servers.start();
        // The user name matches the owner stored with both devices.
        ClientApp.getInstance().setUserName("13800000000");
        DeviceRepositoryImpl repository = new DeviceRepositoryImpl(ClientApp.getInstance());
        // The second has the wrong password, so the cloud gives it no address; the scan goes on.
        repository.insert(new Device(Servers.SN, Servers.PASSWORD, "客厅", 0, 1, "13800000000", null, null));
        repository.insert(new Device(Servers.SN2, "000000", "卧室", 0, 1, "13800000000", null, null));
        // The launcher's work finishes off the main thread, so the list it starts is polled for.
        Robolectric.buildActivity(LauncherActivity.class).setup();

        final ShadowApplication app = shadowOf(ClientApp.getInstance());
        // The list is started from the application context, so the application's queue is checked.
        Waits.until("device list", () -> app.peekNextStartedActivity() != null);
        Intent next = app.getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        // Login status 0 and a stored status for the device with the right password show its scan
        // got through.
        assertEquals(Integer.valueOf(0), ClientApp.getInstance().getDeviceLoginStatus(Servers.SN));
        assertNotNull(ClientApp.getInstance().getDeviceStatus(Servers.SN));
    }
}
