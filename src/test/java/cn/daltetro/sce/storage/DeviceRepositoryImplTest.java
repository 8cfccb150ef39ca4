/*
 * Tests DeviceRepositoryImpl against the stub servers, starting each test from a repository
 * emptied by removeAll. It checks which stored devices getAllDevices lists. It also checks that
 * devices read back carry the device server's local address and port, and that a refused refresh
 * of bound devices leaves stored entries in place. The last test checks that an unknown serial
 * gets no address and shows the server's error as a toast.
 */
package cn.daltetro.sce.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.DeviceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryImplTest {
    private DeviceRepositoryImpl mRepository;

    @Before
    public void setUp() {
        Servers.start();
        mRepository = new DeviceRepositoryImpl(ClientApp.getInstance());
        mRepository.removeAll();
    }

    @Test
    public void listsStoredDevicesWithTheirAddress() {
        mRepository.insert(new Device(Servers.SN, Servers.PASSWORD, "客厅", 0, 0, null, null, null));
        mRepository.insert(new Device(Servers.SN2, Servers.PASSWORD2, "卧室", 0, 1, "13800000000", null, null));

        // A tourist sees the devices added without an account.
        List<Device> devices = mRepository.getAllDevices();
        // Only 客厅 is listed, since 卧室 was inserted with a mobile number and this test logs in no
        // account.
        assertEquals(1, devices.size());
        assertEquals("客厅", devices.get(0).getName());
        assertEquals("127.0.0.1", devices.get(0).getAddress());
        assertEquals(String.valueOf(DeviceServer.PORT), devices.get(0).getPort());

        // getDeviceBySN still finds the second device that the list left out, and fills in the
        // same local address for it.
        Device device = mRepository.getDeviceBySN(Servers.SN2);
        assertEquals(1, device.getIsMaster());
        assertEquals("127.0.0.1", device.getAddress());

        // A refresh of the bound devices that the cloud refuses (the session ended) keeps them.
        ClientApp.getInstance().setSessionId("ended");
        mRepository.getBunldDevice();
        assertEquals("卧室", mRepository.getDeviceBySN(Servers.SN2).getName());
    }

    @Test
    public void unknownDeviceHasNoAddressAndShowsTheServerError() {
        mRepository.insert(new Device("DY09999999", "111111", "未知", 0, 0, null, null, null));
        Device device = mRepository.getDeviceBySN("DY09999999");
        assertNull(device.getAddress());
        // The error toast may be posted to the main thread, so the looper is idled before the
        // latest toast is read.
        ShadowLooper.idleMainLooper();
        assertEquals("设备不存在或密码错误", ShadowToast.getTextOfLatestToast());
    }
}
