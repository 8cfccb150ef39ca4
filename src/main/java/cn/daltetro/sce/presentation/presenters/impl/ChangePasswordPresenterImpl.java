/*
 * Presenter for changing a password over HTTP: getCode asks the server to send a check code to a
 * mobile number, and modify posts the mobile, the new password and that code. Each method makes a
 * blocking OkHttp POST, parses the JSON reply and reports to the View through showToastMsg. Only a
 * successful modify also calls View.modify with the phone and password.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.content.Context;

import cn.daltetro.sce.presentation.presenters.ChangePasswordPresenter;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangePasswordPresenterImpl implements ChangePasswordPresenter {
    private OkHttpClient mOkHttp = new OkHttpClient();
    private ChangePasswordPresenter.View mView;
    private Context mContext;

    public ChangePasswordPresenterImpl(Context context, ChangePasswordPresenter.View view) {
        mContext = context;
        mView = view;
    }

    /**
     * The request runs synchronously, so the calling thread blocks and every View callback is made
     * on that same thread.
     */
    @Override
    public void modify(String phone, String password, String code) {
        FormBody formBody = new FormBody.Builder()
                .add("mobile", phone)
                .add("password", password)
                .add("checkCode", code)
                .build();
        Request request = new Request.Builder()
                .url("http://svr.device-server.example:8080/customer/modify.do")
                .post(formBody)
                .build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                // A reply without a success key throws here and is reported by the catch below as
                // a connection failure.
                if (object.getString("success").equals("true")){
                    // View.modify is called before the success toast and only when the server
                    // reports success.
                    mView.modify(phone, password);
                    mView.showToastMsg("修改成功!");
                }else {
                    mView.showToastMsg(object.getString("errMsg"));
                }
            } else {
                // A non-2xx HTTP status gets the same message as a thrown exception, so the user
                // cannot tell them apart.
                mView.showToastMsg("连接失败，请检查网络!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mView.showToastMsg("连接失败，请检查网络!");
        }
    }

    /**
     * Uses the same request and reply pattern as modify but sends only the mobile field; on
     * success it just shows a toast and passes nothing back to the View.
     */
    @Override
    public void getCode(String phone) {
        FormBody formBody = new FormBody.Builder()
                .add("mobile", phone).build();
        Request request = new Request.Builder()
                .url("http://svr.device-server.example:8080/customer/sendCheckCode.do")
                .post(formBody)
                .build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                if (object.getString("success").equals("true")){
                    mView.showToastMsg("获取成功!");
                }else {
                    mView.showToastMsg(object.getString("errMsg"));
                }
            } else {
                mView.showToastMsg("连接失败，请检查网络!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mView.showToastMsg("连接失败，请检查网络!");
        }
    }

}
