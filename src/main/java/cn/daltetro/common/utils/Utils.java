/*
 * Stateless static helpers. Apart from showFragment, which swaps a fragment, each one reads system
 * state or its string input and returns a value.
 */
package cn.daltetro.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

public class Utils {

    /**
     * 手机的 Android ID
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 手机的厂商、型号和系统版本
     */
    public static String getDeviceInfo(Context context) {
        // Built only from Build constants, in the form "maker model Android release".
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * 当前网络是否为 Wi-Fi
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case is reported
        // as not Wi-Fi.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getDate() {
        return DateAndTime.getTimeInFormat(DateAndTime.Format.YYYY_MM_DD_HH_MM_SS);
    }

    /**
     * 用 fragment 替换容器中原有的内容，立即生效（返回时 fragment 的视图已建好）
     */
    public static void showFragment(FragmentActivity activity, int containerId, Fragment fragment) {
        // commitNowAllowingStateLoss runs the transaction synchronously and does not throw if the
        // activity state was already saved, but such a change can be lost when the activity is
        // restored.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .commitNowAllowingStateLoss();
    }

    /**
     * 取 xml 中第一个 &lt;tag&gt; 元素的内容，没有时返回 null
     */
    public static String getXmlElementByTag(String xml, String tag) {
        // Plain text search rather than an XML parser: only the literal "<tag>" with no attributes
        // or whitespace matches.
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf("<" + tag + ">");
        if (start < 0) {
            return null;
        }
        // Example: xml "<r><Url>x</Url></r>" with tag "Url": "<Url>" is at 3, start becomes 3 + 3
        // + 2 = 8, "</Url>" is found at 9, and the result is "x". An empty element gives "".
        start += tag.length() + 2;
        int end = xml.indexOf("</" + tag + ">", start);
        return end < 0 ? null : xml.substring(start, end);
    }

    /**
     * 是否已获得录音权限
     */
    public static boolean isHasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 只保留字符串中的数字，如 "V2.0.8" 得到 "208"
     */
    public static String filter(String text) {
        // Every non-digit is removed, so "V10.2" gives "102", and text with no digits gives "".
        return text.replaceAll("[^0-9]", "");
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest integer: 1 dp at
        // density 2.75 is 2.75 + 0.5 = 3.25, giving 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getAppVersion(Context context) {
        try {
            // Looks up this app's own package; if that lookup fails, the result is "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
