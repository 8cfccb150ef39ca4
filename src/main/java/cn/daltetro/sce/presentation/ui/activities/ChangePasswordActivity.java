/*
 * Password-reset screen that uses a phone verification code and also offers logout from its menu.
 * The get-code button checks the phone number, starts a 60-second countdown and asks the presenter
 * for a code. The modify button checks phone, code and password and passes them to the presenter.
 * modify is the view callback that stores the new credentials in ClientApp and the "config"
 * preferences and then opens the login screen. Logout deletes the user's stored devices, clears
 * credentials and session state, closes the server connection and returns to FirstActivity.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.presenters.ChangePasswordPresenter;
import cn.daltetro.sce.presentation.presenters.impl.ChangePasswordPresenterImpl;
import cn.daltetro.sce.presentation.ui.customviews.CountDownTimerView;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.rtc.RTCServerConnector;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import fit.Fit;

import java.util.List;

/**
 * Serves as the view for both the presenter and the device repository, and each of them is
 * constructed with this activity.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener,ChangePasswordPresenter.View,
        DeviceRepository.View {

    private EditText mPhone,mCode;

    private EditText mPassWord;

    private TextView mGetCode;

    private TextView mModify;

    private ChangePasswordPresenter mChangePasswordPresenter;

    private Menu mMenu;

    private DeviceRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Allows everything in this thread's StrictMode policy, so disk or network work done on
        // the main thread from this screen is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        setContentView(R.layout.activity_change_password);
        // Built before initView so the click handlers set up there already have a presenter to
        // call.
        mChangePasswordPresenter = new ChangePasswordPresenterImpl(this,this);
        repository = new DeviceRepositoryImpl(this);
        initView();
    }

    private void initView(){
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);

        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.change_password);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mPhone = (EditText) findViewById(R.id.et_centert_phone_numb);
        mPassWord = (EditText) findViewById(R.id.et_centert_password);
        mCode = (EditText) findViewById(R.id.et_centert_code);
        mGetCode = (TextView) findViewById(R.id.tv_centert_get_code);
        mModify = (TextView) findViewById(R.id.tv_modify_psw);
        // The stored user name is the phone number, so it prefills the phone field.
        mPhone.setText(ClientApp.getInstance().getUserName());
        mGetCode.setOnClickListener(this);
        mModify.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMenu = menu;
        getMenuInflater().inflate(R.menu.activity_add_device, menu);
        // Reuses the add-device menu and gives its save item the logout label, so selecting it
        // runs logout.
        mMenu.findItem(R.id.action_save).setTitle("注销");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            logout();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        String phoneNumb,psw,code;
        switch (view.getId()){
            case R.id.tv_centert_get_code:
                if (checkPhone(mPhone.getText().toString())) {
                    // A 60-second countdown with 1-second ticks on the get-code view; it starts
                    // before the request is sent, whatever the request's outcome.
                    new CountDownTimerView(mGetCode, 60000L, 1000L).start();
                    mChangePasswordPresenter.getCode(mPhone.getText().toString());
                }
                break;
            case R.id.tv_modify_psw:
                phoneNumb = mPhone.getText().toString();
                psw = mPassWord.getText().toString();
                code = mCode.getText().toString();
                // The checks short-circuit in the order phone, code, password, so only the first
                // failing one shows a toast.
                if (checkPhone(phoneNumb) && checkCode(code) && checkPassWord(psw)) {
                    mChangePasswordPresenter.modify(phoneNumb, psw, code);
                }
                break;
        }
    }

    /**
     * Writes the same "username" and "password" keys that logout blanks; commit saves
     * synchronously before the login screen opens, and this activity is not finished.
     */
    @Override
    public void modify(String phoneNumb, String psw) {

        ClientApp.getInstance().setUserName(phoneNumb);
        ClientApp.getInstance().setPassWord(psw);

        /**
         * 保存登录账号和密码
         */
        SharedPreferences sharedPreferences = ChangePasswordActivity.this.getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("username", phoneNumb);
        editor.putString("password", psw);
        editor.commit();
        startActivity(new Intent(ChangePasswordActivity.this, LoginActivity.class));
    }

    /**
     * Only checks for empty input and a length of exactly 11, so "12345" toasts
     * enter_correct_phone_number while any 11-character text passes.
     */
    private boolean checkPhone(String phone){
        if (phone == null || phone.equals("")) {
            showToastMsg(R.string.enter_phone_number);
            return false;
        }
        if (phone.length() != 11) {
            showToastMsg(R.string.enter_correct_phone_number);
            return false;
        }
        return true;
    }

    /**
     * Only rejects empty input; no length or strength rule applies.
     */
    private boolean checkPassWord(String psw) {
        if (psw == null || psw.equals("")) {
            showToastMsg(R.string.enter_psw);
            return false;
        }
        return true;
    }
    private boolean checkCode(String code) {
        if (code == null || code.equals("")) {
            showToastMsg(R.string.enter_code);
            return false;
        }
        return true;
    }

    /**
     * Devices are looked up by the current user name, so this must run before the user name is
     * cleared below.
     */
    private void logout() {
        List<String> deviceSns = repository.getDeviceByMobile(ClientApp.getInstance().getUserName());
        if (deviceSns != null) {
            for (String s : deviceSns) {
                repository.delete(s);
            }
        }
        ClientApp.getInstance().setUserName(null);
        ClientApp.getInstance().setPassWord(null);
        /**
         * 清空登录账号和密码
         */
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Blank strings are stored instead of removing the keys.
        editor.putString("username", "");
        editor.putString("password", "");
        editor.commit();
        ClientApp.getInstance().setCurrentSN(null);
        ClientApp.getInstance().setSessionId(null);
        RTCServerConnector.getInstance(this).close();
        // Clears every stored Device record, not just the ones deleted above.
        Fit.clear(ClientApp.getInstance().getApplicationContext(), Device.class);
        startActivity(new Intent(this, FirstActivity.class));
        // Finishing removes this screen so Back does not return to it after logout.
        finish();
    }
}
