/*
 * Registration screen that collects a phone number, verification code, password and its
 * confirmation, checks them locally and hands the work to a RegisterPresenter. The presenter
 * reports back through the View methods register and showErroTxt. Requesting a code starts a
 * 60-second countdown on the code button and asks the presenter to send one. On success the
 * credentials are kept in ClientApp and the "config" preferences, then LauncherActivity opens and
 * this screen closes.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.presenters.RegisterPresenter;
import cn.daltetro.sce.presentation.presenters.impl.RegisterPresenterImpl;
import cn.daltetro.sce.presentation.ui.customviews.CountDownTimerView;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

/**
 * Description:注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,RegisterPresenter.View{
    private EditText mPhone;
    private EditText mPassword;
    private EditText mCode;
    private ImageView mDisplay;
    private ImageView mConfirmDisplay;
    private TextView mRegister;
    private TextView mGetCode;
    private TextView mCancel;
    private EditText mConfirmPassword;
    /**
     * False at start, so the first tap on an eye icon reveals the text; each later tap flips it.
     */
    private boolean isOpen;//是否显示密码
    private boolean isConfirmOpen;//是否显示确认密码
    /**
     * Built in onCreate with this activity as both context and view callback; code requests and
     * registration go through it.
     */
    private RegisterPresenter registerPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_register);
        // Above API 9 the thread policy is replaced with one that permits everything, so
        // StrictMode reports nothing on this thread, including disk or network access.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        registerPresenter = new RegisterPresenterImpl(this,this);
        initView();
        ClientApp.getInstance().addActivity(this);
    }

    private void initView() {
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.register);
        mGetCode = (TextView) findViewById(R.id.tv_get_code);
        mPhone = (EditText) findViewById(R.id.et_phone_numb);
        mPassword = (EditText) findViewById(R.id.et_password);
        mConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
        mCode = (EditText) findViewById(R.id.et_code);
        mRegister = (TextView) findViewById(R.id.tv_register);
        mCancel = (TextView) findViewById(R.id.tv_cancel);
        mDisplay = (ImageView) findViewById(R.id.iv_display);
        mConfirmDisplay = (ImageView) findViewById(R.id.iv_confirm_display);
        mGetCode.setOnClickListener(this);
        mRegister.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mDisplay.setOnClickListener(this);
        mConfirmDisplay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_code:
                String code_phone = mPhone.getText().toString();
                if (checkPhone(code_phone)){
                    // Counts down 60 000 ms in 1 000 ms steps on the code button. It starts before
                    // the request whatever the outcome, and each valid tap makes a new timer.
                    CountDownTimerView countDownTimer = new CountDownTimerView(mGetCode, 60 * 1000L, 1000L);
                    countDownTimer.start();
                    registerPresenter.getCode(code_phone);
                }
                break;
            case R.id.tv_register:
                String phone = mPhone.getText().toString();
                String psw = mPassword.getText().toString();
                String confirmPsw = mConfirmPassword.getText().toString();
                String code = mCode.getText().toString();
                // Checks run in the order phone, code, password and stop at the first failure, so
                // only one toast shows. Example: a 10-character phone with an empty code shows
                // only the phone-length toast.
                if (!checkPhone(phone)) {
                    return;
                } else if (!checkCode(code)) {
                    return;
                } else if (!checkPassWord(psw, confirmPsw)) {
                    return;
                }
                registerPresenter.register(phone, psw, code);
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.iv_display://显示/隐藏密码
                // An empty field leaves the state and icon as they are.
                if (this.mPassword.getText() == null || this.mPassword.getText().toString().equals("")) {
                    break;
                }
                if (this.isOpen) {
                    this.isOpen = false;
                    this.mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    this.mDisplay.setBackgroundResource(R.drawable.open);
                } else {
                    this.isOpen = true;
                    // HideReturnsTransformationMethod shows the characters. The icon switches to
                    // close while the text is visible and back to open when it is masked.
                    this.mPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    this.mDisplay.setBackgroundResource(R.drawable.close);
                }
                break;
            case R.id.iv_confirm_display:
                if (this.mConfirmPassword.getText() == null || this.mConfirmPassword.getText().toString().equals("")) {
                    break;
                }
                if (this.isConfirmOpen){
                    this.isConfirmOpen = false;
                    this.mConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    this.mConfirmDisplay.setBackgroundResource(R.drawable.open);
                }else{
                    this.isConfirmOpen = true;
                    this.mConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    this.mConfirmDisplay.setBackgroundResource(R.drawable.close);
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void register(String mPhone,String mPsw) {
        ClientApp.getInstance().setUserName(mPhone);
        ClientApp.getInstance().setPassWord(mPsw);
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", mPhone);
        editor.putString("password", mPsw);
        // commit writes synchronously, so the values are stored before the launcher activity
        // starts.
        editor.commit();
        startActivity(new Intent(RegisterActivity.this, LauncherActivity.class));
        finish();
    }
    @Override
    public void showErroTxt(String txt) {
        showAlertDialog(R.string.base_acti_dialog_alert_common_title,txt);
    }

    private boolean checkPhone(String phone) {
        if (phone == null || phone.equals("")) {
            showToastMsg(R.string.enter_phone_number);
            return false;
        } else if (phone.length() != 11) {
            showToastMsg(R.string.enter_correct_phone_number);
            return false;
        }
        return true;
    }

    private boolean checkPassWord(String psw, String confirmPsw) {
        if (psw == null || psw.equals("")) {
            showToastMsg(R.string.enter_psw);
            return false;
        } else if (!psw.equals(confirmPsw)) {
            showToastMsg(R.string.confirm_psw);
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

}
