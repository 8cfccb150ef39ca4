/*
 * One-shot check: each start asks every enabled provider for its last known fix, logs the newest
 * one or a failure message, and stops the service for that start.
 */
package cn.daltetro.sce.presentation.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

/**
 * 定位服务：向 LocationManager 取手机最近的位置并记录到日志。
 */
public class LocationSvc extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // getProviders(true) lists only enabled providers; with none enabled, best stays null.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Picks the fix with the largest getTime across providers, regardless of accuracy.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the loop stops, and whatever fix was found before the
            // exception is kept.
            Log.e("定位", "没有定位权限");
        }
        Log.e("定位", best == null ? "无法获取位置" : best.getLatitude() + "," + best.getLongitude());
        // Finishes within this call, so the service never stays running.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
