/*
 * Posts a heartbeat immediately when started, then every 30 s through a self-rescheduling Runnable
 * on the main thread's Handler, until the service is destroyed.
 */
package cn.daltetro.sce.presentation.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import cn.daltetro.sce.app.ClientApp;

/**
 * 心跳：运行期间每隔一段时间向主机服务器发一次心跳，保持连接
 */
public class HeartBeatService extends Service {
    private static final int INTERVAL_MILLIS = 30 * 1000;

    /**
     * Created during service construction on the main thread, so it runs the Runnable on the main
     * looper.
     */
    final Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            ClientApp.getInstance().sendHeartBeat();
            // Reposting at the end makes the 30 s interval run from the end of one send to the
            // start of the next.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 重复启动时只保留一个心跳
        handler.removeCallbacks(runnable);
        handler.post(runnable);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending post so no heartbeat fires after the service is gone.
        handler.removeCallbacks(runnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
