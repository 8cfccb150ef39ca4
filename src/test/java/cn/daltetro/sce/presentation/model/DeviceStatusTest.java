/*
 * Feeds DeviceStatus.from hand-built status frames of fourteen, eight, twelve and eleven bytes. It
 * asserts the guard, battery, network, temperature and counter values read from each frame.
 */
package cn.daltetro.sce.presentation.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {

    @Test
    public void readsTheStatusFrame() {
        // A full fourteen-byte frame; every getter is checked against it.
        DeviceStatus status = DeviceStatus.from(new byte[]{1, 80, 0, 1, 9, 25, 5, 60, 0, 0, 44, 2, 1, 0});
        assertEquals(DeviceStatus.GuardStatus.GUARD_ON, status.getGuardStatus());
        assertEquals(80, status.getBatteryRemaining());
        assertEquals(DeviceStatus.BatteryStatus.NORMAL, status.getBatteryStatus());
        assertEquals(DeviceStatus.NetworkStatus.WIFI, status.getNetworkStatus());
        assertEquals(90, status.getNetworkStrength());
        assertEquals("25.5°C/60%", status.getTemperature());
        assertEquals(300, status.getmActiveNumber());
        assertEquals(2, status.getmDeviceNotReadNumber());
    }

    @Test
    public void shortFramesAndOtherValues() {
        // Eight bytes end before the counter fields, yet parsing succeeds and the active count
        // reads as zero.
        DeviceStatus eight = DeviceStatus.from(new byte[]{2, 10, 1, 0, 3, 20, 0, 50});
        assertEquals(DeviceStatus.GuardStatus.ALARM, eight.getGuardStatus());
        assertEquals(DeviceStatus.BatteryStatus.CHARGING, eight.getBatteryStatus());
        assertEquals(DeviceStatus.NetworkStatus.MOBILE, eight.getNetworkStatus());
        assertEquals(0, eight.getmActiveNumber());

        // (byte) 200 is stored as -56 in Java's signed byte, so the expected 200 shows that the
        // counter is read as unsigned.
        DeviceStatus twelve = DeviceStatus.from(new byte[]{5, 10, 0, 1, 3, 20, 0, 50, 0, 0, (byte) 200, 1});
        assertEquals(DeviceStatus.GuardStatus.ATHOME, twelve.getGuardStatus());
        assertEquals(200, twelve.getmActiveNumber());

        // With eleven bytes the active count is still read, but the unread count falls back to
        // zero.
        DeviceStatus eleven = DeviceStatus.from(new byte[]{0, 10, 0, 1, 3, 20, 0, 50, 0, 0, 7});
        assertEquals(7, eleven.getmActiveNumber());
        assertEquals(0, eleven.getmDeviceNotReadNumber());
    }
}
