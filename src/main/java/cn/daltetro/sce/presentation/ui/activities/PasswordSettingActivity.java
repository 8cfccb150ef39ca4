/*
 * Lets the user change the password of the current device. onCreate loads the device by the SN
 * held in ClientApp and prefills the editor. The confirm button validates the input, writes it
 * into the loaded Device and sends command 49 with byte 0xc6. Only a command 51 reply carrying
 * 0xc6 saves that Device to the repository, refreshes the password ClientApp uses and closes the
 * screen. The stored record therefore changes only after the device replies.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.repository.DeviceRepository;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PasswordSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra; when it is absent or false, the warning view is hidden.
     */
    public static final String EXTRAL_WARNING = "showWarning";
    private EditText mPasswordEditor;
    private DeviceRepository mDeviceRepository;
    /**
     * Loaded once in initPassword and written back to the repository in onCommand.
     */
    private Device mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_password_setting);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.setting_acti_password);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if(!getIntent().getBooleanExtra(EXTRAL_WARNING, false)){
            findViewById(R.id.change_password_warning).setVisibility(View.GONE);
        }
        mPasswordEditor = (EditText) findViewById(R.id.password);
        findViewById(R.id.confirm_button).setOnClickListener(this);
        mDeviceRepository = new DeviceRepositoryImpl(this);
        initPassword();

        EventBus.getDefault().register(this);

        ClientApp.getInstance().addActivity(this);
    }

    private void initPassword() {
        // Expects a stored device with the current SN; the editor starts with its saved password.
        mDeviceInfo = mDeviceRepository.getDeviceBySN(ClientApp.getInstance().getCurrentSN());
        mPasswordEditor.setText(mDeviceInfo.getPassword());
    }

    @Override
    public void onClick(View view) {
        String password = mPasswordEditor.getText().toString();
        // Fewer than six characters, empty included, is refused before anything is sent.
        if ((password.isEmpty()) || (password.length() < 6)) {
            showToastMsg(R.string.password_set_acti_not_invalid);
            return;
        }

        // An unchanged password is rejected without contacting the device. It is compared with
        // the password in use, since the working copy already holds an unconfirmed change.
        if (password.equals(ClientApp.getInstance().getCurrentPassword())) {
            showToastMsg(R.string.password_set_acti_not_change);
            return;
        }
        // If no reply comes, nothing is saved, but mDeviceInfo keeps the new password in memory.
        showLoadingDialog(R.string.password_set_acti_changing, R.string.common_time_out, 5);
        mDeviceInfo.setPassword(password);
        // Three arguments: the SN, the byte 0xc6 and the new password as bytes.
        Command command = new Command((short) 49, 3);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{(byte) 0xc6});
        command.addArgument(password.getBytes());
        ClientApp.getInstance().sendCommand(command);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {

        if (command.getCmd() == 51) {
            // Matches the 0xc6 byte sent in onClick; receiving this reply alone is taken as
            // success, with no result field checked.
            if (command.getArgument(1)[0] == (byte) 0xc6) {
                hideProgress();
                // 更新设备表密码
                mDeviceRepository.update(mDeviceInfo);
                // 刷新全局变量设备密码
                ClientApp.getInstance().setCurrentPassword(mDeviceInfo.getPassword());
                // 通知用户当前的密码修改成功
                showToastMsg(R.string.password_set_acti_change_sucess);
                finish();
            }
        }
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a closed screen no longer handles replies.
        EventBus.getDefault().unregister(this);
    }
}
