/*
 * Downloads a list of URLs one after another on the pool thread that runs this interactor. Each
 * body is written to a path that LocalStorageDirectory builds from the SN, the file type and the
 * last URL segment. After each attempt a callback is posted to the UI thread: downloadDone with
 * the local path, or downloadFailed with the URL. Because the posts go to one handler in loop
 * order, results arrive in list order.
 */
package cn.daltetro.common.interactor.impl;

import android.util.Log;

import cn.daltetro.common.interactor.DownloadFileInteractor;
import cn.daltetro.common.interactor.base.AbstractInteractor;
import cn.daltetro.common.utils.LocalStorageDirectory;

import java.io.FileOutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 逐个下载文件到本地存储，文件名取 URL 的最后一段；图片存入当天的日期文件夹。
 */
public class DownloadFileInteractorImpl extends AbstractInteractor implements DownloadFileInteractor {
    private List<String> mUrls;
    private String mSN;
    private LocalStorageDirectory.FileType mFileType;
    private Callback mCallback;
    private OkHttpClient mOkHttp = new OkHttpClient();

    public DownloadFileInteractorImpl(List<String> urls, String sn, LocalStorageDirectory.FileType fileType, Callback callback) {
        mUrls = urls;
        mSN = sn;
        mFileType = fileType;
        mCallback = callback;
    }

    @Override
    public void run() {
        // Downloads run sequentially on this one background thread, so a slow URL delays every
        // later one.
        for (final String url : mUrls) {
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            // Pictures use the three-argument overload, which the class comment says files them
            // under the day's date folder; other types use the four-argument overload with null in
            // the extra slot.
            final String localPath = mFileType == LocalStorageDirectory.FileType.PICTURE
                    ? LocalStorageDirectory.getFileLocalPath(mSN, mFileType, fileName)
                    : LocalStorageDirectory.getFileLocalPath(mSN, mFileType, null, fileName);
            // Stays false on a non-2xx response or any exception, which selects downloadFailed
            // below.
            boolean done = false;
            try {
                Response response = mOkHttp.newCall(new Request.Builder().url(url).build()).execute();
                if (response.isSuccessful()) {
                    FileOutputStream out = new FileOutputStream(localPath);
                    // The whole body is read into memory before it is written, so the file size is
                    // bounded by available heap.
                    out.write(response.body().bytes());
                    out.close();
                    done = true;
                }
                response.close();
            } catch (Exception e) {
                Log.e("下载失败", url + " " + e);
            }
            // Copied into a local because done is reassigned, and the anonymous Runnable can
            // capture only effectively final values.
            final boolean success = done;
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        mCallback.downloadDone(localPath);
                    } else {
                        mCallback.downloadFailed(url);
                    }
                }
            });
        }
    }
}
