/*
 * Entry screen offering register, login, guest and product-info choices, driving two presenters
 * from one activity. onCreate logs in the live-video helper, builds a FirstPresenterImpl and a
 * LoginPresenterImpl with this activity as their view, then asks for a version check. The
 * presenters report back through view callbacks: down() offers an update, login() replays stored
 * credentials, and saveUser() stores a successful login in the "config" preferences before moving
 * on to the device list. That same "config" file is what login() reads on the next start.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.livevideo.LiveVideoViewerHelper;
import cn.daltetro.sce.presentation.presenters.FirstPresenter;
import cn.daltetro.sce.presentation.presenters.LoginPresenter;
import cn.daltetro.sce.presentation.presenters.impl.FirstPresenterImpl;
import cn.daltetro.sce.presentation.presenters.impl.LoginPresenterImpl;
import cn.daltetro.sce.presentation.services.DownloadService;
import cn.daltetro.sce.rtc.RTCServerConnector;
import cn.daltetro.sce.storage.ListDataSave;

public class FirstActivity extends BaseActivity implements View.OnClickListener, LoginPresenter.View, FirstPresenter.View {

    private TextView mRegister;
    private TextView mLogin;
    private TextView mTourist;
    private TextView mProductMsg;

    private FirstPresenter mPresenter;
    private LoginPresenter mLoginPresenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_first_activity);

        // Installs a thread policy that permits every operation, so StrictMode flags no disk or
        // network access made on this thread from here on.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        initView();
        LiveVideoViewerHelper.getInstance(getApplicationContext()).login();

        mPresenter = new FirstPresenterImpl(FirstActivity.this, this);
        mLoginPresenter = new LoginPresenterImpl(FirstActivity.this, this);
        // The version check runs only after both presenters exist, so a callback into login() can
        // already use mLoginPresenter.
        mPresenter.checkVersion();

        ClientApp.getInstance().addActivity(this);
    }

    private void initView() {
        mRegister = (TextView) findViewById(R.id.tv_register);
        mLogin = (TextView) findViewById(R.id.tv_login);
        mTourist = (TextView) findViewById(R.id.tv_tourist);
        mProductMsg = (TextView) findViewById(R.id.tv_product_msg);
        mRegister.setOnClickListener(this);
        mLogin.setOnClickListener(this);
        mTourist.setOnClickListener(this);
        mProductMsg.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.tv_product_msg:
                Intent intent = new Intent(this, AboutProductActivity.class);
                intent.putExtra("tag", "FirstActivity");
                startActivity(intent);
                break;
            case R.id.tv_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            // Guest entry opens the device list without logging in and closes this screen so Back
            // does not return here. The ListDataSave built for "DEVICE_S09" is dropped at once, so
            // any effect comes only from its constructor.
            case R.id.tv_tourist:
                startActivity(new Intent(this, DeviceListActivity.class));
                new ListDataSave(ClientApp.getInstance(), "DEVICE_S09");
                finish();
                break;
        }
    }

    /**
     * Confirming hands apkUrl to DownloadService, so the download runs outside this activity;
     * either button closes the dialog.
     */
    @Override
    public void down(final String apkUrl, String message) {
        showConfirmAndCancelDialog2("发现新版本，是否更新？", message, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FirstActivity.this, DownloadService.class);
                intent.putExtra("apkUrl", apkUrl);
                startService(intent);
                dismissDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    /**
     * Reads the credentials written by saveUser(); a stored empty password, or none at all, skips
     * the automatic login.
     */
    @Override
    public void login() {
        //获取sharePerferences对象
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        String username = sharedPreferences.getString("username", "");
        String password = sharedPreferences.getString("password", "");

        if (username != null && !"".equals(password)) {
            mLoginPresenter.login(username, password);// 已经登录过了
        }
    }

    /**
     * Stores the account in ClientApp, then connects to the RTC server with the same credentials.
     * Name, password and session id are persisted to "config" with a synchronous commit, so they
     * are on disk before this screen finishes and opens the device list.
     */
    @Override
    public void saveUser(String name, String psw, String sessionId) {
        ClientApp.getInstance().setUserName(name);
        ClientApp.getInstance().setPassWord(psw);
        RTCServerConnector.getInstance(ClientApp.getInstance()).connect(name, psw);
        SharedPreferences preferences = this.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", name);
        editor.putString("password", psw);
        editor.putString("sessionId", sessionId);
        editor.commit();

        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens an exit confirmation that ends the app through ClientApp.exit(). The method
        // returns true for every key, so no key press, Back included, falls through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmDialog(-1, R.string.login_acti_dialog_exit_msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientApp.getInstance().exit();
                }
            });
        }
        return true;
    }
}
