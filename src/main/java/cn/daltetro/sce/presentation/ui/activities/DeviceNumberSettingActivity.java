/*
 * Stores and dials the phone number of the current host's SIM card. Each host gets its own entry,
 * because the storage key includes the current serial number. Both buttons check that the field
 * holds 11 digits and save it; the dial button then also opens the dialer.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.storage.SimpleSharedPreference;

/**
 * 主机号码：记下当前主机手机卡的号码，并可拨打它。
 */
public class DeviceNumberSettingActivity extends BaseActivity implements View.OnClickListener {
    private EditText mNumber;

    /**
     * 当前主机号码的存储键
     */
    public static String getPhoneNumberLabel() {
        // The key depends on the serial that is current when called, so a host switched in between
        // reads or writes a different entry.
        return ClientApp.getInstance().getCurrentSN() + "_phone_number";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_number_setting);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.device_number_title);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mNumber = (EditText) findViewById(R.id.et_device_number);
        // Prefills with the saved number, or an empty field if none was saved for this host.
        mNumber.setText(SimpleSharedPreference.getInstance(this).get(getPhoneNumberLabel(), ""));
        findViewById(R.id.tv_save_number).setOnClickListener(this);
        findViewById(R.id.tv_dial_number).setOnClickListener(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public void onClick(View v) {
        String number = mNumber.getText().toString();
        // Must be exactly eleven digits: "1381234567" (ten digits) or anything with a space or
        // dash is rejected, and nothing is saved.
        if (!number.matches("\\d{11}")) {
            showToastMsg(R.string.enter_correct_phone_number);
            return;
        }
        // Saved before either action, so dialing also stores the number.
        SimpleSharedPreference.getInstance(this).put(getPhoneNumberLabel(), number);
        if (v.getId() == R.id.tv_save_number) {
            showToastMsg(R.string.device_number_saved);
        } else {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
        }
    }
}
