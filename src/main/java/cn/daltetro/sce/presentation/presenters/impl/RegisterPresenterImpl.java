/*
 * Handles sign-up for a phone number through two blocking form POSTs, one that requests a check
 * code and one that registers with that code. Both read a JSON reply whose "success" field is
 * compared with the string "true" and show "errMsg" otherwise. A successful registration tells the
 * view and then opens LoginActivity with the phone number and password as extras. The blocking
 * calls mean Android requires these methods to run off the main thread.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.daltetro.sce.presentation.presenters.RegisterPresenter;
import cn.daltetro.sce.presentation.ui.activities.LoginActivity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class RegisterPresenterImpl implements RegisterPresenter {

    private OkHttpClient mOkHttp = new OkHttpClient();
    RegisterPresenter.View mView;
    Context mContext;

    public RegisterPresenterImpl(Context context, RegisterPresenter.View view) {
        mContext = context;
        mView = view;
    }

    /**
     * The check code sent here is the one requested through getCode. A non-2xx response and any
     * exception give the same network toast.
     */
    @Override
    public void register(String phone, String psw, String code) {

        FormBody formBody = new FormBody.Builder()
                .add("mobile", phone)
                .add("password", psw)
                .add("checkCode", code)
                .build();

        Request request = new Request.Builder()
                .url("http://svr.vendor.example:8080/customer/register.do")
                .post(formBody)
                .build();

        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                if (object.getString("success").equals("true")) {
                    mView.register(phone, psw);
                    mView.showToastMsg("注册成功!");

                    // The extras carry the credentials, so the login screen can use them without
                    // retyping.
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.putExtra("mobile", phone);
                    intent.putExtra("password", psw);
                    mContext.startActivity(intent);
                } else {
                    Log.e("注册错误", object.getString("errMsg") + "!!!");
                    mView.showToastMsg(object.getString("errMsg"));
                }
            }else {
                mView.showToastMsg("连接失败，请检查网络!");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            mView.showToastMsg("连接失败，请检查网络!");
        }
    }

    /**
     * Sends only the phone number. On success the toast is the only signal, and the code itself
     * never reaches this class.
     */
    @Override
    public void getCode(String phone) {
        FormBody formBody = new FormBody.Builder()
                .add("mobile", phone)
                .build();

        Request request = new Request.Builder()
                .url("http://svr.vendor.example:8080/customer/sendCheckCode.do")
                .post(formBody)
                .build();

        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject object = new JSONObject(result);
                if (object.getString("success").equals("true"))
                    mView.showToastMsg("获取成功!");
                else {
                    mView.showToastMsg(object.getString("errMsg"));
                }
            }else {
                mView.showToastMsg("连接失败，请检查网络!");
            }
        }catch (Exception e) {
            e.printStackTrace();
            mView.showToastMsg("连接失败，请检查网络!");
        }
    }
}
