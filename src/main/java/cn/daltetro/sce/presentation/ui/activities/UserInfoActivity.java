/*
 * Binds a phone number to the current device in two steps, request an SMS code and then check it,
 * over the app's command socket. Both buttons send command 49 with the current SN, a subtype byte
 * (-92 to request, -91 to check) and the phone number, plus the code when checking. Replies arrive
 * as command 51 through EventBus on the main thread and are routed by the subtype byte in argument
 * 1. A check that counts as bound stores the returned username and super flag in shared
 * preferences, sets the app's current user name and closes the screen. EventBus registration in
 * onCreate is paired with unregistration in onDestroy.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.storage.SimpleSharedPreference;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Preference keys under which a bound check stores the username and the super flag; they are
     * public, so the values can be read back elsewhere with the same keys.
     */
    public static final String USERNAME = "user_info_activity_username";
    public static final String IS_SUPER = "user_info_activity_is_super";

    private EditText mPhoneEditText;
    private EditText mVerifyCodeEditText;
    private Button mGetVerifyCodeButton;
    private Button mCheckVerifyCodeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_user_info);

        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.user_info_acti_title);

        mPhoneEditText = (EditText) findViewById(R.id.phone_number);
        mVerifyCodeEditText = (EditText) findViewById(R.id.verify_code);
        mGetVerifyCodeButton = (Button) findViewById(R.id.get_verify_code);
        mGetVerifyCodeButton.setOnClickListener(this);
        mCheckVerifyCodeButton = (Button) findViewById(R.id.check_verify_code);
        mCheckVerifyCodeButton.setOnClickListener(this);

        // Replies reach onCommand only while the activity is registered, from here until
        // onDestroy.
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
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


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        // Only command 51 replies are handled, and only those whose argument 1 starts with one of
        // the two subtype bytes this activity sends.
        if (command.getCmd() == 51) {
            byte type = command.getArgument(1)[0];
            if (type == -92) {
                // Closes the loading dialog that onClick opened, before the outcome is reported.
                hideProgress();
                // Argument 2 is a result code decoded with the default charset; "000000" and
                // "160040" each map to their own message, and any other code, for example
                // "160001", is put into the error string's format placeholder.
                String result = new String(command.getArgument(2));
                switch (result) {
                    case "000000":
                        showToastMsg(R.string.user_info_acti_verifycode_get_sucess);
                        break;
                    case "160040":
                        showToastMsg(R.string.user_info_acti_verifycode_exceed);
                        break;
                    default:
                        String errorMsg = getResources().getString(R.string.user_info_acti_verifycode_get_error);
                        showToastMsg(String.format(Locale.CHINA, errorMsg, result));
                }
            } else if (type == -91) {
                hideProgress();
                String result = new String(command.getArgument(2));
                // Argument 3 carries the username that is saved if the check counts as bound.
                final String username = new String(command.getArgument(3));
                final int VERIFY_OK = 0;
                final int VERIFY_FAILED = 1;
                final int VERIFY_ERROR = 2;
                final int VERIFY_USE_EXIST = 3;
                final int VERIFY_USE_NOT_EXIST = 4;
                final int VERIFY_USE_ERROR = 5;
                int verifyCode;
                // Maps the one-character status to a local constant; any other text, including an
                // empty argument, becomes -1, which reaches the default branch below and blocks
                // the bind.
                switch (result) {
                    case "0":
                        verifyCode = VERIFY_OK;
                        break;
                    case "1":
                        verifyCode = VERIFY_FAILED;
                        break;
                    case "2":
                        verifyCode = VERIFY_ERROR;
                        break;
                    case "3":
                        verifyCode = VERIFY_USE_EXIST;
                        break;
                    case "4":
                        verifyCode = VERIFY_USE_NOT_EXIST;
                        break;
                    case "5":
                        verifyCode = VERIFY_USE_ERROR;
                        break;
                    default:
                        verifyCode = -1;
                        break;
                }
                // bindSuccess stays true for OK, FAILED, USE_EXIST and USE_NOT_EXIST; isSuper
                // becomes true only for OK and USE_EXIST. For example, status "4" shows the exist
                // message, falls through to FAILED's break, and saves the username with isSuper
                // false.
                boolean bindSuccess = true;
                boolean isSuper = false;
                switch (verifyCode) {
                    case VERIFY_OK:
                        isSuper = true;
                        break;
                    case VERIFY_USE_NOT_EXIST:
                        showToastMsg(R.string.user_info_acti_verifycode_check_exist);
                        // fall through
                    case VERIFY_FAILED:
                        break;
                    case VERIFY_USE_EXIST:
                        showToastMsg(R.string.user_info_acti_verifycode_check_exist);
                        isSuper = true;
                        break;
                    case VERIFY_ERROR:
                        showToastMsg(R.string.user_info_acti_verifycode_check_error);
                        bindSuccess = false;
                        break;
                    case VERIFY_USE_ERROR:
                        showToastMsg(R.string.user_info_acti_verifycode_insert_failed);
                        bindSuccess = false;
                        break;
                    default:
                        bindSuccess = false;
                        break;
                }
                // The username and flag are written to preferences before the app-wide name is set
                // and the screen finishes, so they are stored before this activity goes away.
                if (bindSuccess) {
                    SimpleSharedPreference sp = SimpleSharedPreference.getInstance(UserInfoActivity.this);
                    sp.put(USERNAME, username);
                    sp.put(IS_SUPER, isSuper);
                    ClientApp.getInstance().setCurrentUserName(username);
                    showToastMsg(R.string.user_info_acti_bind_sucess);
                    UserInfoActivity.this.finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // An empty phone number stops both buttons before any request is sent.
        String phone = mPhoneEditText.getText().toString();
        if (phone.length() == 0) {
            showToastMsg(R.string.user_info_acti_invalid_phone_number);
            return;
        }

        if (v.getId() == R.id.get_verify_code) {
            // Disables the request button for 60 seconds while the timer shows the seconds left,
            // e.g. 59400 ms remaining displays "59". The button is re-enabled only in onFinish,
            // whatever the server replies.
            mGetVerifyCodeButton.setEnabled(false);
            new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mGetVerifyCodeButton.setText(String.valueOf(millisUntilFinished / 1000));
                }
                @Override
                public void onFinish() {
                    mGetVerifyCodeButton.setEnabled(true);
                    mGetVerifyCodeButton.setText(R.string.user_info_acti_get_code_button);
                }
            }.start();
            showLoadingDialog(R.string.user_info_acti_loading_get_code,
                    R.string.user_info_acti_loading_timeout,
                    10);
            // The second constructor argument matches the number of arguments added next: 3 here
            // (SN, subtype, phone) and 4 for the check.
            Command command = new Command((short) 49, 3);
            command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            command.addArgument(new byte[]{-92});
            command.addArgument(phone.getBytes());
            ClientApp.getInstance().sendCommand(command);
        } else if (v.getId() == R.id.check_verify_code) {
            String verifyCode = mVerifyCodeEditText.getText().toString();
            // The code must be exactly six characters long; its content is not checked further
            // before it is sent.
            if (verifyCode.length() != 6) {
                showToastMsg(R.string.user_info_acti_invalid_verify_code);
                return;
            }
            showLoadingDialog(R.string.user_info_acti_loading_check_code,
                    R.string.user_info_acti_loading_timeout,
                    10);
            Command command = new Command((short) 49, 4);
            command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            command.addArgument(new byte[]{-91});
            command.addArgument(phone.getBytes());
            command.addArgument(verifyCode.getBytes());
            ClientApp.getInstance().sendCommand(command);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
