/*
 * Logs an account in through a presenter, then stores the credentials and decides where to go
 * next. The phone and password fields are filled from the intent extras when present, otherwise
 * from the last saved login. When the presenter succeeds it calls saveUser. That method records
 * the account in the application object, connects to the RTC server and saves the login to
 * preferences. It then either returns a result to the add-device screen or opens the device list.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.EditText;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.presenters.LoginPresenter;
import cn.daltetro.sce.presentation.presenters.impl.LoginPresenterImpl;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.rtc.RTCServerConnector;

import com.umeng.analytics.MobclickAgent;

/**
 * 账号登录。由添加设备页面打开时（tag 为 AddDeviceActivity）登录成功返回结果码 18，
 * 否则进入设备列表。
 */
public class LoginActivity extends BaseActivity implements LoginPresenter.View, View.OnClickListener {
    /**
     * Result code the caller sees when login succeeds and it was opened from the add-device
     * screen.
     */
    static final int RESULT_LOGGED_IN = 18;

    private EditText mPhone;
    private EditText mPassword;
    private LoginPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.login);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mPhone = (EditText) findViewById(R.id.et_login_phone);
        mPassword = (EditText) findViewById(R.id.et_login_password);
        findViewById(R.id.tv_login).setOnClickListener(this);

        // 注册后带入手机号和密码，否则用上次登录的账号
        SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        String mobile = getIntent().getStringExtra("mobile");
        // An extra wins over the saved value even when empty; only a missing extra falls back to
        // the stored user name.
        mPhone.setText(mobile != null ? mobile : config.getString("username", ""));
        String password = getIntent().getStringExtra("password");
        mPassword.setText(password != null ? password : config.getString("password", ""));

        mPresenter = new LoginPresenterImpl(this, this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        String phone = mPhone.getText().toString();
        String password = mPassword.getText().toString();
        // Checks only the length, not the digits, so any eleven characters pass to the presenter.
        if (phone.length() != 11) {
            showToastMsg(R.string.enter_correct_phone_number);
        } else if (password.equals("")) {
            showToastMsg(R.string.enter_psw);
        } else {
            // Only reached with an eleven-character phone and a non-empty password; the presenter
            // reports success through saveUser.
            mPresenter.login(phone, password);
        }
    }

    @Override
    public void saveUser(String name, String pwd, String token) {
        ClientApp.getInstance().setUserName(name);
        ClientApp.getInstance().setPassWord(pwd);
        // Connects to the RTC server with the same credentials right after the application object
        // receives them.
        RTCServerConnector.getInstance(ClientApp.getInstance()).connect(name, pwd);
        SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
        editor.putString("username", name);
        editor.putString("password", pwd);
        editor.putString("sessionId", token);
        // commit() writes synchronously, so the values are on disk before the next screen starts.
        editor.commit();

        // The tag extra must equal "AddDeviceActivity" exactly; any other value or none opens the
        // device list instead.
        if ("AddDeviceActivity".equals(getIntent().getStringExtra("tag"))) {
            setResult(RESULT_LOGGED_IN);
        } else {
            startActivity(new Intent(this, DeviceListActivity.class));
        }
        // Finishes in both branches, so this screen never stays on the back stack after a
        // successful login.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
