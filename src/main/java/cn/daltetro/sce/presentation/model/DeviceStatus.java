/*
 * Holds one device's decoded status: guard mode, battery level and charging flag, network type and
 * strength, a temperature/humidity string, and activity and unread counters. from decodes raw
 * status bytes into a new instance. The other methods are plain accessors, read by
 * StatusItemConverter to build display items. Both counters stay 0 when the raw data is too short
 * to carry them.
 */
package cn.daltetro.sce.presentation.model;

import android.util.Log;

import java.util.Locale;

public class DeviceStatus {

    private GuardStatus mGuardStatus;
    private BatteryStatus mBatteryStatus;
    private NetworkStatus mNetworkStatus;

    private int mNetworkStrength;
    private int mBatteryRemaining;

    /**
     * Activity record count; from sets it only when the raw data is longer than 10 bytes.
     */
    private int mActiveNumber;
    /**
     * Unread count; from sets it only when the raw data has at least 12 bytes.
     */
    private int mDeviceNotReadNumber;

    public int getmDeviceNotReadNumber() {
        return mDeviceNotReadNumber;
    }

    public void setmDeviceNotReadNumber(int mDeviceNotReadNumber) {
        this.mDeviceNotReadNumber = mDeviceNotReadNumber;
    }

    public int getmActiveNumber() {
        return mActiveNumber;
    }

    public void setmActiveNumber(int mActiveNumber) {
        this.mActiveNumber = mActiveNumber;
    }

    /**
     * 温度字符串
     */
    private String mTemperature;

    public GuardStatus getGuardStatus() {
        return mGuardStatus;
    }

    public void setGuardStatus(GuardStatus status) {
        mGuardStatus = status;
    }

    public int getNetworkStrength() {
        return mNetworkStrength;
    }

    public void setNetworkStrength(int strength) {
        mNetworkStrength = strength;
    }

    public String getTemperature() {
        return mTemperature;
    }

    public void setTemperature(String temperature) {
        mTemperature = temperature;
    }

    public BatteryStatus getBatteryStatus() {
        return mBatteryStatus;
    }

    public void setBatteryStatus(BatteryStatus status) {
        mBatteryStatus = status;
    }

    public int getBatteryRemaining() {
        return mBatteryRemaining;
    }

    public void setBatteryRemaining(int remaining) {
        mBatteryRemaining = remaining;
    }

    public NetworkStatus getNetworkStatus() {
        return mNetworkStatus;
    }

    public void setNetworkStatus(NetworkStatus mNetworkStatus) {
        this.mNetworkStatus = mNetworkStatus;
    }

    public enum GuardStatus {
        GUARD_OFF, GUARD_ON, ALARM, ATHOME
    }

    public enum NetworkStatus {
        WIFI, MOBILE
    }

    public enum BatteryStatus {
        NORMAL, CHARGING
    }

    /**
     * rawData needs at least 8 bytes, or an ArrayIndexOutOfBoundsException is thrown; bytes 8 and
     * 9 are never read.
     */
    public static DeviceStatus from(byte[] rawData) {
        DeviceStatus status = new DeviceStatus();

        // Byte 0: 0 means off, 1 on, 2 alarm, and any other value, negative ones included, means
        // at-home.
        if (rawData[0] == 0) {
            status.setGuardStatus(GuardStatus.GUARD_OFF);
        } else if (rawData[0] == 1) {
            status.setGuardStatus(GuardStatus.GUARD_ON);
        } else if (rawData[0] == 2) {
            status.setGuardStatus(GuardStatus.ALARM);
        } else {
            status.setGuardStatus(GuardStatus.ATHOME);
        }

        // Byte 1 is the battery percentage read as a signed byte, so values above 127 come out
        // negative.
        status.setBatteryRemaining(rawData[1]);

        if (rawData[2] == 1) {
            status.setBatteryStatus(BatteryStatus.CHARGING);
        } else {
            status.setBatteryStatus(BatteryStatus.NORMAL);
        }

        // Only a value of 1 in byte 3 means WiFi; every other value means mobile.
        if (rawData[3] == 1) {
            status.setNetworkStatus(NetworkStatus.WIFI);
        } else {
            status.setNetworkStatus(NetworkStatus.MOBILE);
        }

        // Byte 4 is in tens, so 7 becomes 70. Bytes 5, 6 and 7 then form the text, so 23, 5 and 60
        // give "23.5°C/60%".
        status.setNetworkStrength(rawData[4] * 10);

        // 温度整数部分、温度小数部分，再是湿度
        status.setTemperature(rawData[5] + "." + rawData[6] + "°C/" + rawData[7] + "%");
        if (rawData.length > 10) {
            // With 11 or 12 bytes, the activity count is byte 10 alone, read unsigned (0 to 255).
            if (rawData.length < 13) {

                status.setmActiveNumber(rawData[10] & 0XFF);
                Log.e("活动记录条数=", (rawData[10] & 0XFF) + "");
            } else {
                // With 13 or more bytes, byte 12 is the high byte and byte 10 the low byte, so
                // 0x01 and 0x2C give 256 + 44 = 300.
                status.setmActiveNumber(((rawData[12] & 0XFF) << 8) + (rawData[10] & 0xFF));
                Log.e("活动记录条数=", (((rawData[12] & 0XFF) << 8) + (rawData[10] & 0xFF)) + "");
            }
            // An 11-byte status has no unread count.
            if (rawData.length > 11) {
                status.setmDeviceNotReadNumber(rawData[11] & 0xFF);
            }
        }

        return status;
    }

    @Override
    public String toString() {
        // Only battery and network are printed; the other fields are left out.
        return String.format(Locale.CHINA, "Battery:%d, Network:%s",
                mBatteryRemaining, mNetworkStatus);

    }
}
