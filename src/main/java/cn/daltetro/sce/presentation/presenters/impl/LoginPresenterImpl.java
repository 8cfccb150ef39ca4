/*
 * Logs a customer in by posting the mobile number, password, device id and a JSON device
 * description to a login endpoint, with a blocking OkHttp call. On success it shows the last login
 * time, stores the session id in `ClientApp`, and asks the view to save the credentials with that
 * session. The server's error text is shown when the reply lacks the expected fields; network or
 * HTTP failures show a generic toast. `queryUserNumber` reuses a session id saved in "config"
 * preferences to request the concurrent-device list, shows an online count, and then stores the
 * session the same way.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.presenters.LoginPresenter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mic.etoast2.EToast2;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPresenterImpl implements LoginPresenter {


    Context mContext;

    private View mView;

    private OkHttpClient mOkHttp = new OkHttpClient();

    public LoginPresenterImpl(Context context, View view) {
        mContext = context;
        mView = view;
    }


    @Override
    public void login(String name, String psw) {
        String deviceId = "";
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // `getDeviceId` may return null; a fixed id is used in that case, so the form always
        // carries a device id.
        deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            deviceId = "C313";
        }
        String deviceType = Build.MODEL;
        Gson gson = new Gson();
        // This yields `{"deviceId":…,"deviceType":<model>,"OS":"Android"}`; Gson escapes each
        // value, so a model name containing quotes still gives valid JSON.
        String deviceInfo = "{" + gson.toJson("deviceId") + ":" + gson.toJson(deviceId) + "," + gson.toJson("deviceType") + ":" + gson.toJson(deviceType) + "," + gson.toJson("OS") + ":" + gson.toJson("Android") + "}";
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("mobile", name)
                .add("password", psw)
                .add("deviceId", deviceId)
                .add("deviceInfo", deviceInfo);
        FormBody formBody = formBuilder.build();


        Request request = new Request.Builder().url("http://svr.cloudservice.example:8080/customer/login.do").post(formBody).build();
        try {
            // This blocks the calling thread until the server answers or the call fails.
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                // 用 Gson 解析 json 数据
                JsonParser parser = new JsonParser();   //创建json解析器
                // A reply that is not a JSON object throws here or on the cast, and ends in the
                // outer catch with the network-failure toast.
                JsonObject json = (JsonObject) parser.parse(result);
                //登陆解析json过程
                JSONObject jsonObject = new JSONObject(result);
                // org.json `getJSONObject` throws when `lastLoginLog` is absent or not an object,
                // which sends control to the `errMsg` toast. If `errMsg` is also missing, that
                // throw reaches the outer catch instead.
                try {
                    JSONObject loginTimeJson = jsonObject.getJSONObject("lastLoginLog");
                    if (loginTimeJson != null) {
                        // A missing `loginTime` only skips the toast; the login still completes.
                        try {
                            if (loginTimeJson.getString("loginTime") != null) {
                                String loginTime = loginTimeJson.getString("loginTime");
                                mView.showToastMsg("上次登录时间"+loginTime);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // If `concurrentAccess` or `sessionId` is missing, `getInt` or `getString`
                        // throws, and the reply is handled as a rejection before any session is
                        // stored.
                        Integer concurrentAccess = jsonObject.getInt("concurrentAccess");
                        // The global session id is set before the view saves it, and both receive
                        // the same value.
                        ClientApp.getInstance().setSessionId(jsonObject.getString("sessionId"));
                        mView.saveUser(name, psw, jsonObject.getString("sessionId"));
                    }
                } catch (Exception e) {
                    // login rejected: show the server's error message
                    mView.showToastMsg(jsonObject.getString("errMsg"));
                }
            } else {
                // A non-2xx status is reported to the user the same way as a network failure.
                mView.showToastMsg("登陆失败，请检查网络!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mView.showToastMsg("登陆失败，请检查网络!");
        }

    }

    private void queryUserNumber(final String username, final String password) {
        SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
        // If no session was saved, the empty default is still sent as the `JSESSIONID` header.
        final String sessionId = sp.getString("sessionId", "");
        FormBody.Builder formBuilder = new FormBody.Builder();
        FormBody formBody = formBuilder.build();


        Request request = new Request.Builder().url("http://svr.cloudservice.example:8080/mobile/concurrent.do")
                .addHeader("JSESSIONID", sessionId)
                .post(formBody).build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {

                String result = response.body().string();
                //登陆解析json过程
                if(result.length()>4) {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("deviceId");
                    mView.showToastMsg("登陆成功!当前在线人数"+(jsonArray.length()+1)+"人");
                }else{
                    mView.showToastMsg("登陆成功!当前在线人数1人");
                }

                // The session id from preferences is stored again globally and passed to the view,
                // as `login` does with a fresh one.
                ClientApp.getInstance().setSessionId(sessionId);
                mView.saveUser(username, password, sessionId);

            } else {
                Log.e("获取绑定设备失败1，请检查网络", "!");
                // Failures here bypass the view and toast directly through `EToast2` with the
                // application context, passing 2000 as the duration.
                EToast2.makeText(ClientApp.getInstance().getApplicationContext(), "连接失败，请检查网络!", 2000).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            EToast2.makeText(ClientApp.getInstance().getApplicationContext(), "连接失败，请检查网络!", 2000).show();
        }
    }
}
