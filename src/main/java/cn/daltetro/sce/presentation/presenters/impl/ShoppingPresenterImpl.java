/*
 * Logs in to the store by posting a username and password form under a fixed token header. On
 * success each Set-Cookie value of the reply is handed to the view's openUrl. A 600 status has its
 * JSON "message" logged only, and the network toast appears only when an exception is thrown.
 */
package cn.daltetro.sce.presentation.presenters.impl;

import android.content.Context;
import android.util.Log;

import cn.daltetro.sce.presentation.presenters.ShoppingPresenter;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ShoppingPresenterImpl implements ShoppingPresenter {

    private OkHttpClient mOkHttp = new OkHttpClient();//OkHttpClient实例
    Context mContext;
    private ShoppingPresenter.View mView;

    public ShoppingPresenterImpl(Context context,View view) {
        mContext=context;

        mView = view;

    }

    /**
     * Every request built from this starts with the token header; callers add the URL and body.
     */
    private Request.Builder addHeaders() {

        return new Request.Builder()
                .addHeader("token", "YOUR_SHOP_TOKEN");

    }

    @Override
    public void login(String name, String psw) {
        String url = "http://store.example/login.do";
        FormBody body = new FormBody.Builder().add("username",name).add("password",psw).build();

        Request request = addHeaders()
                .url(url)
                .post(body)
                .build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()) {

                // OkHttp returns one entry per Set-Cookie header, or an empty list when there are
                // none, so the loop then does nothing.
                List<String> cookies = response.headers("Set-Cookie");
                if (cookies != null) {
                    for (String s:cookies) {
                        mView.openUrl(s);
                    }

                }

            } else {
                // Only status 600 is read, and its body must be JSON with a "message" key; any
                // other failure code is ignored.
                if (response.code() == 600) {
                    String error = response.body().string();
                    JSONObject jsonObject = new JSONObject(error);
                    Log.e("erro===",jsonObject.getString("message"));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            mView.showToastMsg("连接失败，请检查网络!");
        }
    }
}
