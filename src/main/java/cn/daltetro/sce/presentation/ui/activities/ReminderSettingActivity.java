/*
 * Shows and edits a remote device's phone-reminder setting, which is an on/off flag plus a gap in
 * days. Every request is command 49 sent through ClientApp, carrying the current serial number and
 * a one-byte tag. Replies arrive as command 51 events on the main thread, with the tag echoed in
 * argument 1. onStart asks for status, and the reply fills isChecked and mPhoneReminderGapNumber
 * and redraws the views. A switch tap sends a toggle; its reply either opens a day picker or
 * re-reads status, and a saved gap also triggers a re-read.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.NumberPickerDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReminderSettingActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Gap in days that is shown on screen and offered to the picker; it stays 7 until the first
     * status reply overwrites it.
     */
    int mPhoneReminderGapNumber = 7;

    /**
     * Local copy of the on/off state: onClick flips it before the device answers, and the toggle
     * reply reads it to choose between the picker and a refresh.
     */
    private boolean isChecked;

    ImageView mPhoneReminderSwitcher;

    TextView mPhoneReminderLabel;

    TextView mPhoneReminderGap;

    TextView mTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_reminder_setting);
        ToolBar toolBar = findViewById(R.id.toolbar);
        toolBar.setTitle(R.string.setting_acti_reminder);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mPhoneReminderSwitcher = findViewById(R.id.reminder_switcher);
        mPhoneReminderLabel = findViewById(R.id.reminder_status);
        mPhoneReminderGap = findViewById(R.id.reminder_interval);
        mTip = findViewById(R.id.tv_remind_tip);
        mPhoneReminderSwitcher.setOnClickListener(this);
        // Pairs with unregister in onDestroy, so onCommand receives replies for the whole activity
        // lifetime, including while the activity is stopped.
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Status is requested on every start, so the screen shows the device's current state after
        // the user returns from elsewhere.
        getStatus();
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
    public void onCommand(Command cmd) {
        // Only command 51 replies are handled; the tag byte in argument 1 says which request the
        // reply answers.
        if (cmd.getCmd() == 51) {
            byte tag = cmd.getArgument(1)[0];
            // status reply: argument 2 is the on/off flag, argument 4 the interval in days
            if (tag == -54) {
                // Argument 2 is compared as text with "1", so any other content means off.
                // Argument 4 must be decimal text, or Integer.valueOf throws
                // NumberFormatException.
                updatePhoneReminderGap(
                        new String(cmd.getArgument(2)).equals("1"),
                        Integer.valueOf(new String(cmd.getArgument(4))));
            } else if (tag == -56) {

                // isChecked already holds the value set in onClick, so switching on asks the user
                // for a gap, while switching off only re-reads the device.
                if (isChecked) {
                    NumberPickerDialog dialog = new NumberPickerDialog(this);
                    dialog.setTitle(R.string.setting_acti_phone_reminder_dialog_title);
                    dialog.setPickerRange(mPhoneReminderGapNumber, 1, 30);
                    dialog.setOnNumberSelectedListener(new NumberPickerDialog.OnNumberSelectedListener() {
                        @Override
                        public void onNumberSelected(int number) {
                            // The chosen number is sent to the device; the screen changes only
                            // when the -53 reply triggers another status read.
                            setPhoneReminderGapNumber(number);
                        }
                    });
                    dialog.show();
                } else {
                    getStatus();
                }
            } else if (tag == -53) {
                getStatus();
            }
        }
    }

    private void updatePhoneReminderGap(boolean reminderStatus, int gap) {
        mPhoneReminderGapNumber = gap;
        isChecked = reminderStatus;
        if (reminderStatus) {
            mPhoneReminderSwitcher.setBackgroundResource(R.drawable.check_on);
        } else {
            mPhoneReminderSwitcher.setBackgroundResource(R.drawable.check_off);
        }
        mPhoneReminderLabel.setText(reminderStatus ? R.string.reminder_set_acti_on
                : R.string.reminder_set_acti_off);

        // A gap of 7, for example, renders as "(7天)"; Locale.CHINA fixes how %d formats the
        // digits.
        mPhoneReminderGap.setText(String.format(Locale.CHINA, "(%d天)", mPhoneReminderGapNumber));
        // The tip text embeds the raw gap from the latest status reply, so it changes whenever the
        // device reports a new value.
        mTip.setText("当超过设定时间没有联系被看护人，您会收到如下短信：【孝心眼】友情提醒：您已经超过" + gap + "天没有联系过亲人了！");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void getStatus() {
        // The second constructor argument matches the number of addArgument calls that follow:
        // serial number, then tag.
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-54});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void setPhoneReminderGapNumber(int gapNumber) {
        mPhoneReminderGapNumber = gapNumber;
        Command cmd = new Command((short) 49, 3);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-53});
        // The gap travels as one byte; picked values up to 30 fit without wrapping.
        cmd.addArgument(new byte[]{(byte) gapNumber});
        ClientApp.getInstance().sendCommand(cmd);
    }


    private void togglePhoneReminder() {
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-56});
        ClientApp.getInstance().sendCommand(cmd);
    }

    @Override
    public void onClick(View v) {
        // The icon changes at once, before any reply arrives. The toggle request carries only the
        // tag, not the new on/off value.
        if (isChecked) {
            isChecked = false;
            mPhoneReminderSwitcher.setBackgroundResource(R.drawable.check_off);
        } else {
            isChecked = true;
            mPhoneReminderSwitcher.setBackgroundResource(R.drawable.check_on);
        }
        togglePhoneReminder();
    }

}
