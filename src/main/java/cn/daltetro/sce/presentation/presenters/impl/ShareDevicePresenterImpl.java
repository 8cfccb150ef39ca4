/*
 * Manages the list of phone numbers a device is shared with by posting form requests to the device
 * server and passing the results to the View. getdate fetches the sharers of a serial number,
 * addSharer binds a mobile to it and unBindMobie removes one; those last two also send the
 * ClientApp session id as a JSESSIONID header. Each call uses execute(), so it blocks the calling
 * thread until a reply or an exception arrives.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.util.Log;

import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.presenters.ShareDevicePresenter;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareDevicePresenterImpl implements ShareDevicePresenter {

    /**
     * Receives every result and message; it is set once in the constructor and never replaced.
     */
    private View mView;
    /**
     * One client per presenter, reused by all three requests.
     */
    private OkHttpClient mOkHttp = new OkHttpClient();

    public ShareDevicePresenterImpl(View view) {
        mView = view;
    }

    @Override
    public void getdate(String mSN) {

        String url = "http://device-server.example:8080/device/list.do";
        // The list request names the device only by its serial and, unlike bind and unbind,
        // carries no session header.
        FormBody body = new FormBody.Builder()
                .add("device", mSN)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        try {
            // An IO or JSON failure goes to the catch below and is only printed, so the view then
            // gets neither data nor a toast.
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String jsonStr = response.body().string();
                JSONObject jsonObject = new JSONObject(jsonStr);
                // The reply must hold a "block" array, and each element's "mobile" is collected in
                // order; for example [{"mobile":"a"},{"mobile":"b"}] gives [a, b]. An empty array
                // still reaches setDatas as an empty list.
                JSONArray jsonArray = jsonObject.getJSONArray("block");
                List<String> sharerMobiles = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject sharer = (JSONObject) jsonArray.get(i);
                    sharerMobiles.add(sharer.getString("mobile"));
                    Log.e("mobile===", sharer.getString("mobile"));

                }

                mView.setDatas(sharerMobiles);

            } else {
                // A non-2xx status shows the network toast instead of updating the list.
                mView.showToastMsg("连接失败，请检查网络!");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addSharer(String mMobile, String mSN) {
        String url = "http://device-server.example:8080/mobile/bind.do";
        // The binding type is always sent as Normal.
        FormBody body = new FormBody.Builder()
                .add("binding-device", mSN)
                .add("binding-mobile", mMobile)
                .add("binding-type", "Normal")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(body)
                .build();

        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject json = new JSONObject(result);
                // An HTTP 200 reply can still fail: the boolean "success" decides, and on false
                // the server's "errMsg" text is shown.
                if (json.getBoolean("success")) {
                    mView.addSharer();
                } else {
                    mView.showToastMsg(json.getString("errMsg"));
                }
            } else {
                mView.showToastMsg("连接失败，请检查网络!");

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void unBindMobie(String mobile, String mSN) {
        String url = "http://device-server.example:8080/mobile/unbind.do";
        // Build FormBody
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Unbinding sends only the mobile and serial, with no binding type.
        formBuilder.add("binding-mobile", mobile);
        formBuilder.add("binding-device", mSN);

        FormBody body = formBuilder.build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(body)
                .build();
        try {

            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                Log.e("删除分享", result);

                JSONObject json = new JSONObject(result);
                if (json.getBoolean("success")) {
                    mView.unBindShare();

                } else {
                    mView.showToastMsg(json.getString("errMsg"));
                }
            } else {
                mView.showToastMsg("连接失败，请检查网络!");

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


}
