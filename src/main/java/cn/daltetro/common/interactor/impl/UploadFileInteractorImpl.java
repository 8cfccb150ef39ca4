/*
 * Uploads one local file as a multipart form with parts "sn" and "file" to upload.php on the API
 * host and directory that ClientApp supplies, blocking the pool thread for the request. The
 * trimmed response body is taken as the file's download URL. Only a successful status with a
 * non-empty body posts fileUploaded on the UI thread; every other outcome is only logged, so the
 * callback hears nothing in that case.
 */
package cn.daltetro.common.interactor.impl;

import android.content.Context;
import android.util.Log;

import cn.daltetro.common.interactor.UploadFileInteractor;
import cn.daltetro.common.interactor.base.AbstractInteractor;
import cn.daltetro.sce.app.ClientApp;

import java.io.File;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 把本地文件上传到留言服务器（与 qMemo.php 同一服务目录下的 upload.php），
 * 附带当前主机 SN；服务器返回文件的下载地址。
 */
public class UploadFileInteractorImpl extends AbstractInteractor implements UploadFileInteractor {
    private Context mContext;
    private String mLocalFilePath;
    private Callback mCallback;

    public UploadFileInteractorImpl(Context context, String localFilePath, Callback callback) {
        mContext = context;
        mLocalFilePath = localFilePath;
        mCallback = callback;
    }

    @Override
    public void run() {
        // Requires the application object to be a ClientApp.
        ClientApp app = (ClientApp) mContext.getApplicationContext();
        File file = new File(mLocalFilePath);
        String sn = app.getCurrentSN();
        // A null SN is sent as an empty "sn" field, so the form always carries both parts. The
        // file part is sent from disk as application/octet-stream under the file's own name.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("sn", sn == null ? "" : sn)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder()
                .url(String.format(Locale.CHINA, "http://%s/%s/upload.php",
                        app.getApiHostName(), app.getApiDirName()))
                .post(body).build();
        try {
            Response response = new OkHttpClient().newCall(request).execute();
            // The body is read before the status is checked, so a non-2xx reply's text is logged
            // below. Trimming makes a whitespace-only body count as empty.
            final String url = response.body().string().trim();
            if (response.isSuccessful() && !url.isEmpty()) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.fileUploaded(url);
                    }
                });
            } else {
                Log.e("上传失败", response.code() + " " + url);
            }
        } catch (Exception e) {
            Log.e("上传失败", mLocalFilePath + " " + e);
        }
    }
}
