/*
 * Asks a version endpoint whether a newer client build exists, then tells the view either to
 * download it (link and change log from the reply) or to go on to login. It posts a small JSON
 * body naming the project and reads `currentVersion` from the reply. The remote and the installed
 * `versionName` are both turned into plain digit strings by `padMinor` and compared as integers.
 * Every failure path, whether a non-2xx reply or any exception, falls back to `login()`, so the
 * user is never left stuck at this step.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import cn.daltetro.sce.presentation.presenters.FirstPresenter;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FirstPresenterImpl implements FirstPresenter {

    private Context mContext;

    private View mView;

    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient mOkHttp = new OkHttpClient();

    public FirstPresenterImpl(Context context, View view){
        mContext = context;
        mView = view;
    }

    @Override
    public void checkVersion() {
        Gson gson =new Gson();
        // Gson quotes and escapes each string, so this builds
        // `{"projectName":"S09XXY_Client_Android"}` without a JSON object model.
        String requestJson = "{" + gson.toJson("projectName") +
                ":" + gson.toJson("S09XXY_Client_Android") + "}";

        Request request = new Request.Builder().url("http://svr.cloudservice.example:8080/version/lastVersion.do")
                .post(RequestBody.create(MEDIA_TYPE_JSON,
                        requestJson)).build();

        try {
            // `execute()` is synchronous and blocks the calling thread until the reply arrives or
            // the call fails.
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                Log.e("版本检测====", result);
                JSONObject jsonObject = new JSONObject(result);
                String currentVersion = jsonObject.getString("currentVersion");
                if (currentVersion != null) {
                    // an unreadable local version ends in the catch below
                    String newVersion = padMinor(currentVersion);
                    String mVersion = getVersion();
                    // Example: installed 1.9 gives 109 and remote 1.10 gives 110; since 109 < 110,
                    // `down` is called. Equal versions go to `login`.
                    if (Integer.parseInt(mVersion) < Integer.parseInt(newVersion)) {
                        mView.down(jsonObject.getString("updateLink"), jsonObject.getString
                                ("updateLog"));
                    } else {
                        mView.login();
                    }
                }

            } else {
                // A non-2xx status is not treated as an error for the user; they still proceed to
                // login.
                Log.e("response.message=", response.message());
                mView.login();
            }
        } catch (Exception e) {
            // This catch takes network errors, malformed JSON, missing keys, and version strings
            // without a dot or with a non-numeric part; all of them lead to login.
            e.printStackTrace();
            mView.login();
        }
    }

    /**
     * Returns the installed `versionName` in `padMinor` form, or null if the package lookup or the
     * padding throws.
     */
    public String getVersion() {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String versionName = pi.versionName;
            int versionCode = pi.versionCode;
            // Only the first two parts count, so "1.2.3" becomes "102".
            String version = padMinor(versionName);
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // "major.minor" -> "major" and a two-digit minor, so 1.10 reads 110 and 2.0 reads 200; both
    // versions go through here so that they compare alike
    private static String padMinor(String version) {
        // Only the minor part is parsed here; the major part is passed through as text and fails
        // later, at `Integer.parseInt`, if it is not a number.
        return version.split("\\.")[0] + String.format("%02d", Integer.parseInt(version.split("\\.")[1]));
    }
}
