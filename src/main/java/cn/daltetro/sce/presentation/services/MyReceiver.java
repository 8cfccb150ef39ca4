/*
 * Starts LocationSvc through an explicit intent whenever any broadcast reaches this receiver,
 * after logging a marker line.
 */
package cn.daltetro.sce.presentation.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //启动定位服务
        Log.e("MyTag", "onclock......................");
        Intent i = new Intent();
        i.setClass(context, LocationSvc.class);
        context.startService(i);
    }
}
