/*
 * Builds the icon-and-text items that show a device's status from a DeviceStatus, and a one-item
 * offline list when there is no status. The caller passes a sign string that names the screen.
 * "OperationPresenterImpl" and "DevicesAdapter" each get their own text rules, and any other sign
 * gets icons with no network or battery text. Items come back in a fixed order: guard, network,
 * battery, then temperature for OperationPresenterImpl only.
 */
package cn.daltetro.sce.presentation.converter;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.model.DeviceStatus;
import cn.daltetro.sce.presentation.model.IconWithText;

import java.util.LinkedList;
import java.util.List;

public class StatusItemConverter {

    /**
     * 转换设备状态为Item列表，包含布防状态/网络信号/电量，
     * 对OperationPresenterImpl另加温度。
     */
    public static List<IconWithText> convertStatusToItems(
            DeviceStatus deviceStatus, String sign) {
        // Both deviceStatus and sign must be non-null, since getters and equals are called on
        // them.
        List<IconWithText> list = new LinkedList<>();

        // 布防状态
        IconWithText guardItem = new IconWithText();
        // A null guard status matches none of the three checks, so it falls to the alarm branch,
        // as ALARM does.
        if (deviceStatus.getGuardStatus() == DeviceStatus.GuardStatus.GUARD_ON) {
            guardItem.setIconResId(R.drawable.operation_acti_status_guardon);
            guardItem.setText("报警布防");
        } else if (deviceStatus.getGuardStatus() == DeviceStatus.GuardStatus.GUARD_OFF) {
            guardItem.setIconResId(R.drawable.operation_acti_status_guardoff);
            guardItem.setText("已撤防");
        } else if (deviceStatus.getGuardStatus() == DeviceStatus.GuardStatus.ATHOME) {
            // 在家布防
            guardItem.setIconResId(R.drawable.at_home);
            guardItem.setText("在家布防");
        } else {
            guardItem.setIconResId(R.drawable.operation_acti_status_alarm);
            guardItem.setText("报警中");
        }
        // OperationPresenterImpl不显示布防文字
        if (sign.equals("OperationPresenterImpl")) {
            guardItem.setText("");
        }

        list.add(guardItem);

        // 网络信号
        IconWithText networkItem = new IconWithText();
        // Strength is the raw byte times ten from DeviceStatus.from, so byte 5 gives 50, which
        // picks the _60 icon. The limits 30, 60 and 90 are inclusive upper bounds, and anything
        // above 90 uses the full icon.
        int strength = deviceStatus.getNetworkStrength();

        // Any status other than MOBILE, including null, is drawn with the WiFi icons.
        if (deviceStatus.getNetworkStatus() == DeviceStatus.NetworkStatus.MOBILE) {
            if (strength <= 30) {
                networkItem.setIconResId(R.drawable.operation_acti_status_mobile_network_30);
            } else if (strength <= 60) {
                networkItem.setIconResId(R.drawable.operation_acti_status_mobile_network_60);
            } else if (strength <= 90) {
                networkItem.setIconResId(R.drawable.operation_acti_status_mobile_network_90);
            } else {
                networkItem.setIconResId(R.drawable.operation_acti_status_mobile_network_full);
            }

            // Only DevicesAdapter labels the network item; for every other sign its text stays
            // null.
            if(sign.equals("DevicesAdapter")){
                networkItem.setText("手机流量在线");
            }
        } else {
            if (strength <= 30) {
                networkItem.setIconResId(R.drawable.operation_acti_status_wifi_30);
            } else if (strength <= 60) {
                networkItem.setIconResId(R.drawable.operation_acti_status_wifi_60);
            } else if (strength <= 90) {
                networkItem.setIconResId(R.drawable.operation_acti_status_wifi_90);
            } else {
                networkItem.setIconResId(R.drawable.operation_acti_status_wifi_full);
            }
            if(sign.equals("DevicesAdapter")){
                networkItem.setText("WIFI在线");
            }
        }

        list.add(networkItem);

        // 电量
        IconWithText batteryItem = new IconWithText();
        int batteryRemaining = deviceStatus.getBatteryRemaining();

        // Charging overrides the level, so the charging icon is shown whatever the remaining
        // percentage is.
        if (deviceStatus.getBatteryStatus() == DeviceStatus.BatteryStatus.CHARGING) {
            batteryItem.setIconResId(R.drawable.operation_acti_status_battery_charge);
        } else {
            // Example: 40 is above 35 and at most 55, so the _20 icon is used. The icon suffixes
            // do not match the ranges they cover, so check the limits here before changing an
            // icon.
            if (batteryRemaining <= 10) {
                batteryItem
                        .setIconResId(R.drawable.operation_acti_status_battery_charging_0);
            } else if (batteryRemaining <= 35) {
                batteryItem
                        .setIconResId(R.drawable.operation_acti_status_battery_charging_10);
            } else if (batteryRemaining <= 55) {
                batteryItem
                        .setIconResId(R.drawable.operation_acti_status_battery_charging_20);
            } else if (batteryRemaining <= 75) {
                batteryItem
                        .setIconResId(R.drawable.operation_acti_status_battery_charging_40);
            } else if (batteryRemaining <= 85) {
                batteryItem
                        .setIconResId(R.drawable.operation_acti_status_battery_charging_60);
            } else {
                batteryItem
                        .setIconResId(R.drawable.operation_acti_status_battery_charging_full);
            }
        }

        // For signs other than these two, the battery item's text stays null.
        if (sign.equals("OperationPresenterImpl")) {
            batteryItem.setText(batteryRemaining + "%");
        } else if (sign.equals("DevicesAdapter")) {
            batteryItem.setText("电量" + batteryRemaining + "%");
        }

        list.add(batteryItem);

        //是否显示温度传感器值
        if (sign.equals("OperationPresenterImpl")) {
            // The temperature item has text only, for example "23.5°C/60%", and its icon id is
            // left at the int default 0.
            IconWithText text = new IconWithText();
            String temperatureValue = deviceStatus.getTemperature();
            text.setText(temperatureValue);
            list.add(text);
        }
        return list;
    }

    /**
     * 生成只包含一个离线状态的Item列表
     */
    public static List<IconWithText> convertStatusToItems() {
        // Returns a new list on each call, holding the single offline item.
        List<IconWithText> list = new LinkedList<>();

        // 离线状态
        IconWithText guardItem = new IconWithText();

        guardItem.setIconResId(R.drawable.off_line);
        guardItem.setText("离线");

        list.add(guardItem);
        return list;
    }
}
