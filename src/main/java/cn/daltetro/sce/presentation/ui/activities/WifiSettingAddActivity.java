/*
 * Lets the user pick a scanned network for the device and send its SSID and password. onStart
 * loads the SSIDs already known from the launching intent into a set, then requests a scan. The
 * reply fills the spinner with scanned SSIDs that are not in that set. Confirming sends the SSID
 * and password; a "0" reply keeps a loading dialog up until the 49/-76 event closes the screen.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WifiSettingAddActivity extends BaseActivity implements View.OnClickListener {

    private static final String INTENT_EXTRA_EXIST_WIFI = "exist_wifi";
    private Spinner mSsidSpinner;
    private EditText mPasswdEditText;
    /**
     * Holds the SSIDs passed in through newIntent. It is built in onStart and is empty when the
     * extra is null.
     */
    private HashSet<String> mExistWifiSSID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_wifi_setting_add);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.add_wifi_acti_title);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSsidSpinner = (Spinner) findViewById(R.id.wifi_ssid);
        mPasswdEditText = (EditText) findViewById(R.id.wifi_passwd);
        findViewById(R.id.confirm_wifi).setOnClickListener(this);
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }


    @Override
    protected void onStart() {
        super.onStart();
        showLoadingDialog(R.string.wifi_set_acti_loading_avaliable_wifi,
                R.string.common_time_out, 15);
        // The set is rebuilt on each onStart, before the scan request, so the filter is ready when
        // the -77 reply arrives.
        if (getIntent().getStringArrayExtra(INTENT_EXTRA_EXIST_WIFI) != null) {
            mExistWifiSSID = new HashSet<>(Arrays.asList(getIntent().getStringArrayExtra(INTENT_EXTRA_EXIST_WIFI)));
        } else {
            mExistWifiSSID = new HashSet<>();
        }
        requestAllWifi();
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

    private void requestAllWifi() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        // The second constructor value matches the addArgument calls that follow: two here and
        // four in addWifi.
        command.addArgument(new byte[]{-77});
        ClientApp.getInstance().sendCommand(command);
    }

    private void addWifi(String ssid, String password) {
        // A null or empty password is sent as "1234".
        if (password == null || password.equals("")) {
            password = "1234";
        }
        Command command = new Command((short) 49, 4);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-94});
        command.addArgument(ssid.getBytes());
        command.addArgument(password.getBytes());
        ClientApp.getInstance().sendCommand(command);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        switch (command.getCmd()) {
            case 51:
                switch (command.getArgument(1)[0]) {
                    case -94:
                        hideProgress();
                        String response = new String(command.getArgument(2));
                        if (response.equals("0")) {
                            // "0" only means the request was accepted. The dialog stays up until
                            // the 49/-76 event closes the screen.
                            showLoadingDialog(R.string.wifi_set_acti_add_and_switching, R.string.common_time_out, 20);
                        } else {
                            showToastMsg(R.string.add_wifi_acti_set_wifi_failed);
                        }
                        break;
                    case -77:
                        hideProgress();
                        String ssidListStr = new String(command.getArgument(2));
                        // The reply lists one SSID per CRLF-separated line. For "A\r\nB\r\nC" with
                        // A already known, the spinner shows B and C.
                        String[] ssidArray = ssidListStr.split("\r\n");
                        List<String> ssidList = new ArrayList<>();
                        for (String ssid : ssidArray) {
                            if (!mExistWifiSSID.contains(ssid)) {
                                ssidList.add(ssid);
                            }
                        }
                        ArrayAdapter<String> ssidAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ssidList);
                        mSsidSpinner.setAdapter(ssidAdapter);
                        break;
                }
                break;
            case 49:
                // The same event also reaches a registered WifiSettingActivity, which handles it
                // on its own.
                if (command.getArgument(1)[0] == -76) {
                    hideProgress();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null existWifi puts a null extra, which onStart treats as an empty set.
     */
    public static Intent newIntent(Context context, String[] existWifi) {
        Intent intent = new Intent(context, WifiSettingAddActivity.class);
        intent.putExtra(INTENT_EXTRA_EXIST_WIFI, existWifi);
        return intent;
    }

    @Override
    public void onClick(View v) {
        // The password is read before the confirm dialog opens, so edits made while it is open are
        // not sent.
        final String passwd = mPasswdEditText.getText().toString();
        // Without a scanned network there is nothing to add.
        if (mSsidSpinner.getSelectedItem() == null) {
            showToastMsg(R.string.add_wifi_acti_set_wifi_failed);
            return;
        }
        showConfirmDialog(-1, R.string.password_is_correct, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog(R.string.wifi_set_add_acti_setting, R.string.wifi_password_erro, 10);
                // The spinner selection is read again at confirm time, not when the dialog opened.
                addWifi(mSsidSpinner.getSelectedItem().toString(), passwd);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
