/*
 * Shows and controls the device's Wi-Fi hotspot over the command socket. Every onStart opens a
 * loading dialog and sends a status query (subtype -82); the command 51 reply fills in the on/off
 * state, the hotspot name and the password. The switcher sends a toggle (subtype -90). A "0" reply
 * flips the local isChecked, and any other reply shows the no-SIM message. The save menu item and
 * the confirm button apply the same checks before sending a new password (subtype -81). Every
 * request is command 49 with the current SN first, and replies are routed by the subtype byte in
 * argument 1.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiApActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mWifiApSwitcher;
    private TextView mWifiApStatus;
    private TextView mWifiApName;
    private EditText mWifiPassword;
    /**
     * Last password the device reported; input equal to it is rejected as unchanged.
     */
    private String mWifiApPasswordText;
    /**
     * Hotspot state as last reported or toggled; it gates both the password field and every
     * password change.
     */
    private boolean isChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_wifi_ap);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.setting_acti_share_ap);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mWifiApStatus = (TextView) findViewById(R.id.wifi_ap_status);
        mWifiApSwitcher = (ImageView) findViewById(R.id.wifi_ap_switcher);
        mWifiApSwitcher.setOnClickListener(this);
        mWifiApName = (TextView) findViewById(R.id.ap_name);
        mWifiPassword = (EditText) findViewById(R.id.ap_password);
        findViewById(R.id.confirm_set_password).setOnClickListener(this);

        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible again, so the status is queried again
        // then, not only when the activity is created.
        showLoadingDialog(R.string.wifi_ap_set_acti_loading_status,
                R.string.common_time_out,
                10);
        getWifiApStatus();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu comes from the activity_add_device resource; only its action_save item is
        // handled below.
        getMenuInflater().inflate(R.menu.activity_add_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs the same checks as the confirm button: the hotspot must be on, the input must
        // differ from the stored password, and its length must be 8 to 20 inclusive. For example,
        // "abc12345" (8 characters) is sent and "abc1234" (7) is rejected. Every path still ends
        // in the superclass call.
        if (item.getItemId() == R.id.action_save) {
            if (!isChecked) {
                showToastMsg(R.string.wifi_open_toast);
            } else {
                String inputPassword = mWifiPassword.getText().toString();
                if (inputPassword.equals(mWifiApPasswordText)) {
                    showToastMsg(R.string.wifi_ap_set_acti_password_not_changed);
                } else if (inputPassword.length() >= 8 && inputPassword.length() <= 20) {
                    showLoadingDialog(R.string.wifi_ap_set_acti_password_changing,
                            R.string.common_time_out,
                            10);
                    setWifiApPassword(inputPassword);
                } else {
                    showToastMsg(R.string.wifi_ap_set_acti_password_not_valid);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void getWifiApStatus() {
        // Status and toggle requests carry two arguments, the SN and the subtype; the password
        // request adds a third.
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-82});
        ClientApp.getInstance().sendCommand(command);
    }

    private void toggleWifiAp() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-90});
        ClientApp.getInstance().sendCommand(command);
    }

    private void setWifiApPassword(String password) {
        Command command = new Command((short) 49, 3);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-81});
        command.addArgument(password.getBytes());
        ClientApp.getInstance().sendCommand(command);
    }

    /**
     * Keeps isChecked in step with what is shown, and allows password editing only while the
     * hotspot is on.
     */
    private void updateWidgetState(boolean enabled) {
        isChecked = enabled;
        if (enabled) {
            mWifiApStatus.setText(R.string.wifi_ap_set_acti_on);
            mWifiPassword.setEnabled(true);
            mWifiApSwitcher.setBackgroundResource(R.drawable.check_on);
        } else {
            mWifiApStatus.setText(R.string.wifi_ap_set_acti_off);
            mWifiPassword.setEnabled(false);
            mWifiApSwitcher.setBackgroundResource(R.drawable.check_off);
        }
    }

    private void updateNameAndPassword(String name, String password) {
        mWifiApName.setText(name);
        mWifiPassword.setText(password);
        // Moves the cursor to the end of the filled-in password.
        mWifiPassword.setSelection(mWifiPassword.length());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        if (command.getCmd() == 51) {
            byte subCmd = command.getArgument(1)[0];
            // Argument 2 is "1" when the hotspot is on, argument 3 is the name and argument 4 the
            // password. The password is stored before the fields are filled so that later
            // unchanged-password checks compare against it.
            if (subCmd == -82) {
                hideProgress();
                String isApOn = new String(command.getArgument(2));
                updateWidgetState(isApOn.equals("1"));
                mWifiApPasswordText = new String(command.getArgument(4));
                updateNameAndPassword(new String(command.getArgument(3)), mWifiApPasswordText);
            } else if (subCmd == -90) {
                hideProgress();
                String errorMsg = new String(command.getArgument(2));
                // A "0" reply flips the local state instead of reading a new one from the reply.
                // For example, with isChecked true the switch changes to off and the password
                // field is disabled.
                if (errorMsg.equals("0")) {
                    if (isChecked) {
                        isChecked = false;
                    } else {
                        isChecked = true;
                    }
                    updateWidgetState(isChecked);
                } else {
                    // Any other reply leaves isChecked and the widgets as they were.
                    showToastMsg(R.string.wifi_ap_set_acti_no_simcard);
                }
            } else if (subCmd == -81) {
                // The reply is not inspected, and mWifiApPasswordText keeps its old value until
                // the next status query.
                hideProgress();
                showToastMsg(R.string.wifi_ap_set_acti_password_changed);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wifi_ap_switcher:
                Log.e("isChecked=", isChecked + "");
                // Only the dialog text depends on the current state; the same toggle request is
                // sent either way.
                if (isChecked) {
                    showLoadingDialog(R.string.wifi_ap_set_acti_closing,
                            R.string.common_time_out,
                            10);
                } else {
                    showLoadingDialog(R.string.wifi_ap_set_acti_opening,
                            R.string.common_time_out,
                            10);
                }
                toggleWifiAp();
                break;
            case R.id.confirm_set_password:
                if (!isChecked) {
                    showToastMsg(R.string.wifi_open_toast);
                } else {
                    String inputPassword = mWifiPassword.getText().toString();
                    if (inputPassword.equals(mWifiApPasswordText)) {
                        showToastMsg(R.string.wifi_ap_set_acti_password_not_changed);
                    } else if (inputPassword.length() >= 8 && inputPassword.length() <= 20) {
                        showLoadingDialog(R.string.wifi_ap_set_acti_password_changing,
                                R.string.common_time_out,
                                10);
                        setWifiApPassword(inputPassword);
                    } else {
                        showToastMsg(R.string.wifi_ap_set_acti_password_not_valid);
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
