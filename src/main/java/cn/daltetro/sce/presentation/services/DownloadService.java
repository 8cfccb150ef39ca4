/*
 * Each start reads the apkUrl extra, shows a toast, and downloads on a new thread, because the
 * network call blocks. On success it opens the system package installer on the saved file; on
 * failure it logs and shows a toast. Either way it stops itself for that start.
 */
package cn.daltetro.sce.presentation.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import cn.daltetro.common.utils.LocalStorageDirectory;
import cn.daltetro.sce.R;

import com.mic.etoast2.EToast2;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版本安装包（extra apkUrl）到本地存储，完成后打开安装界面。
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String apkUrl = intent.getStringExtra("apkUrl");
        EToast2.makeText(this, R.string.downloading_update, 2000).show();
        // One plain thread per start request, so two starts download in parallel.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(apkUrl);
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // concurrent downloads keep it alive until the latest one finishes.
                stopSelf(startId);
            }
        }).start();
        // Not restarted by the system after being killed, so an interrupted download is not
        // resumed.
        return START_NOT_STICKY;
    }

    private void download(String apkUrl) {
        File apk = new File(LocalStorageDirectory.getFileLocalPath(LocalStorageDirectory.FileType.DATA,
                apkUrl.substring(apkUrl.lastIndexOf("/") + 1)));
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(apkUrl).build()).execute();
            if (!response.isSuccessful()) {
                throw new Exception("HTTP " + response.code());
            }
            FileOutputStream out = new FileOutputStream(apk);
            out.write(response.body().bytes());
            out.close();
        } catch (Exception e) {
            Log.e("下载新版本失败", apkUrl + " " + e);
            EToast2.makeText(this, R.string.download_failed, 2000).show();
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Needed because the installer is started from a Service context rather than from an
        // activity.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
