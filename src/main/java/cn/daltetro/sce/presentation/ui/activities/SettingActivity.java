/*
 * Settings screen for the selected host device: it asks the host for its settings through
 * ClientApp, shows them and sends changes. Each request builds command 49 with the current serial
 * number and one op byte. Replies arrive on the main thread in onCommand as command 0x33, with
 * that same op byte in argument 1. onResume starts with the -96 settings query, and some replies
 * chain to the next query (-89 version, then -54, -44, -35). Fields such as mode, version, volume
 * and bdSpeechState keep what the replies reported, and later clicks read them. Guests (no user
 * name) and non-master users get greyed rows and privilege toasts.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.DeviceStatus;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.adapters.VolumeDialog;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.PasswordSettingDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * 最小点击间隔
     */
    public static final int MIN_CLICK_DELAY_TIME = 1000;

    private Menu mMenu;



    private String mDeviceType;
    private TextView mVersion;


    private TextView mCrCheck;



    private String newPassWord;
    // Set when this screen asks for the voice tip, so that the reply to a set on the voice-tip
    // screen on top does not open that screen again.
    private boolean isAskingVoiceTip;
    private PasswordSettingDialog passWordSettingDialog;
    private VolumeDialog volumeDialog;
    /**
     * Read from the launching intent, defaulting to 0; with 0 the user may not change the password
     * or reminders.
     */
    private int isMaster;
    /**
     * 0 or 1 as the host reports it; 1 blocks the activity-alarm screen and shows the out-of-mode
     * check as on.
     */
    private int mode;
    /**
     * 1 shows the reminder label as on in green; any other value shows it as off in red.
     */
    private int reminding;
    private int guarding;
    /**
     * Level handed to the volume dialog, already scaled for old hosts; it keeps its last value
     * when the version is unknown.
     */
    private String volume;
    private String isOpen;
    /**
     * Host version string; besides the label, it decides whether volumes are scaled for hosts at
     * or below 208.
     */
    private String version;
    /**
     * Stays -1 until a settings reply carries a fourth status byte. While it is -1 the speech row
     * is greyed and its switcher ignores clicks. Otherwise 0 means off and any other value means
     * on.
     */
    private int bdSpeechState = -1;
    /**
     * Milliseconds from Calendar time. The password, volume and reboot rows share this one
     * timestamp, so a click on any of them blocks all three for MIN_CLICK_DELAY_TIME.
     */
    private long lastClickTime = 0L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Keeps the display awake while this window is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        isMaster = getIntent().getIntExtra("isMaster", 0);
        mDeviceType = getIntent().getStringExtra("deviceType");
        Log.e("setting","activity");
        ToolBar toolbar = (ToolBar) findViewById(R.id.toolbar);
        // The title comes from the string array the panel pager uses, at its settings index.
        toolbar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_SETTINGS]);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mCrCheck = (TextView) findViewById(R.id.tv_cr_check);
        mVersion = (TextView) findViewById(R.id.tv_host_device_version);
        // No user name means a guest session: every remote row is greyed. The click handlers below
        // still check privileges themselves rather than relying on the colour.
        if (ClientApp.getInstance().getUserName() == null) {
            findViewById(R.id.wifi_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.password_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.ap_share_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.factory_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.activity_exception_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.reminder_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.active_video).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.update_host).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.volume_control).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.rl_sound_recording).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.resolving_control).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.active_bd_speech).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            findViewById(R.id.rl_reboot).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
        } else {
            // Logged-in users who are not masters have only the password and reminder rows greyed.
            if (ClientApp.getInstance().getUserName() != null && isMaster == 0) {
                findViewById(R.id.password_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
                findViewById(R.id.reminder_setting).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
            }
        }

        // Devices of type "C" have no resolving control, so both resolving views are hidden.
        if (mDeviceType.equals("C")) {
            findViewById(R.id.resolving_control).setVisibility(View.GONE);
            findViewById(R.id.resolving_control_top).setVisibility(View.GONE);
        }

        // Every row routes to onClick below, where each case applies its own privilege rule.
        findViewById(R.id.wifi_setting).setOnClickListener(this);
        findViewById(R.id.password_setting).setOnClickListener(this);
        findViewById(R.id.ap_share_setting).setOnClickListener(this);
        findViewById(R.id.rl_sound_recording).setOnClickListener(this);
        findViewById(R.id.factory_setting).setOnClickListener(this);
        findViewById(R.id.activity_exception_setting).setOnClickListener(this);
        findViewById(R.id.reminder_setting).setOnClickListener(this);
        findViewById(R.id.update_host).setOnClickListener(this);
        findViewById(R.id.volume_control).setOnClickListener(this);
        findViewById(R.id.resolving_control).setOnClickListener(this);
        findViewById(R.id.iv_active_video_check).setOnClickListener(this);
        findViewById(R.id.rl_reboot).setOnClickListener(this);
        findViewById(R.id.iv_out_of_mode_check).setOnClickListener(this);
        findViewById(R.id.iv_active_bd_speech_switcher).setOnClickListener(this);
        findViewById(R.id.voice_tip_setting).setOnClickListener(this);

        // Pairs with unregister in onDestroy; until then every posted Command reaches onCommand.
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    /**
     * Draws the whole screen from the fields set by a -96 reply. A mode or guarding value other
     * than 0 or 1 leaves that icon as it was. Example: status bytes 1,0,1 show out-of-mode on,
     * reminders off in red and active video on.
     */
    private void updateView() {
        if (mode == 0) {
            findViewById(R.id.iv_out_of_mode_check).setBackgroundResource(R.drawable.check_off);
        } else if (mode == 1) {
            findViewById(R.id.iv_out_of_mode_check).setBackgroundResource(R.drawable.check_on);
        }
        if (reminding == 1) {
            mCrCheck.setText(R.string.on);
            mCrCheck.setTextColor(getResources().getColor(R.color.darkgreen));
        } else {
            mCrCheck.setText(R.string.off);
            mCrCheck.setTextColor(getResources().getColor(R.color.red));
        }
        if (guarding == 0) {
            findViewById(R.id.iv_active_video_check).setBackgroundResource(R.drawable.check_off);
        } else if (guarding == 1) {
            findViewById(R.id.iv_active_video_check).setBackgroundResource(R.drawable.check_on);
        }
        if (bdSpeechState == -1) {
            findViewById(R.id.active_bd_speech).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
        } else {
            if (bdSpeechState == 0) {
                findViewById(R.id.iv_active_bd_speech_switcher).setBackgroundResource(R.drawable.check_off);
            } else {
                findViewById(R.id.iv_active_bd_speech_switcher).setBackgroundResource(R.drawable.check_on);
            }
        }
        mVersion.setText("(主机版本" + version + ")");
    }

    /**
     * Runs on the main thread for every posted Command, so views are touched directly. Only
     * command 0x33 is handled, branching on the first byte of argument 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        byte op_code;
        if (command.getCmd() == 0x33) {
            op_code = command.getArgument(1)[0];
            if (op_code == -96) {
                hideProgress();
                // Bytes 0 to 2 are mode, reminding and guarding. A fourth byte, when present, is
                // the speech state; otherwise bdSpeechState keeps its last value.
                byte[] status = command.getArgument(2);
                mode = status[0];
                reminding = status[1];
                guarding = status[2];
                if (status.length > 3) {
                    bdSpeechState = status[3];
                }
                // If building the version throws NullPointerException, updateView is skipped and
                // the version is requested instead. Its -89 reply then walks the -54, -44 and -35
                // queries, which redraw reminders, active video and out-of-mode one by one. In
                // that path only updateView or a -31 reply redraws the speech switcher.
                try {
                    version = new String(command.getArgument(3));
                    updateView();
                } catch (NullPointerException e) {
                    getDeviceVersion();
                }

            } else if (op_code == -64) {
                hideProgress();
                showToastMsg(R.string.setting_acti_factory_setting_sucess);
            } else if (op_code == -85) {
                hideProgress();
                showToastMsg(R.string.setting_reboot_sucess);
            } else if (op_code == -54) {
                // Argument 2 is text: "1" shows reminders on and anything else shows off. The
                // active-video query follows.
                String stemp = new String(command.getArgument(2));
                if (stemp.equals("1")) {
                    mCrCheck.setText(R.string.on);
                    mCrCheck.setTextColor(getResources().getColor(R.color.darkgreen));
                } else {
                    mCrCheck.setText(R.string.off);
                    mCrCheck.setTextColor(getResources().getColor(R.color.red));
                }
                getActiveVideo();
            } else if (op_code == -53 ) {

            } else if (op_code == -52) {

            } else if (op_code == -55) {

            } else if (op_code == -71) {

            } else if (op_code == -58 && newPassWord != null) {
                hideProgress();
                // newPassWord was set by the dialog just before the request (a tourist's change on
                // the password screen leaves it null); this also closes the settings screen.
                ClientApp.getInstance().setCurrentPassword(newPassWord);
                showToastMsg(R.string.password_set_acti_change_sucess);
                finish();
            } else if (op_code == -49) {
                // -49 acknowledges setVolume; only a toast is shown.
                showToastMsg(R.string.set_volume);
            } else if (op_code == -50) {
                // The reply is decimal text. It is converted only when the version is known;
                // otherwise the dialog opens with the last stored volume.
                String stemp = new String(command.getArgument(2));
                if (version != null && !version.equals("")) {
                    if (Integer.parseInt(Utils.filter(version)) <= 208) {
                        // Old hosts use a smaller scale. 3 becomes 60/3 = 20, and 4 becomes 80/3 =
                        // 26 because integer division truncates.
                        volume = "" + Integer.parseInt(stemp) * 20 / 3;
                    } else {
                        volume = stemp;
                    }
                }
                // volumeDialog is called only from this reply, so a volume row click opens the
                // dialog once the host answers.
                volumeDialog();
            } else if (op_code == -44) {
                // Stored as text: "0" and "1" set the check, and other values leave it unchanged.
                // The next query in the chain reads the out-of-mode state.
                isOpen = new String(command.getArgument(2));
                if (isOpen.equals("0")) {
                    findViewById(R.id.iv_active_video_check).setBackgroundResource(R.drawable.check_off);
                } else if (isOpen.equals("1")) {
                    findViewById(R.id.iv_active_video_check).setBackgroundResource(R.drawable.check_on);
                }
                dismissDialog();
                getOutOfMode();
            } else if (op_code == -43) {
                // -43 answers the request sent by setActiveVideo and carries the resulting state.
                // Any value other than "0" or "1" gets the no-peripherals toast.
                dismissDialog();
                String stemp = new String(command.getArgument(2));
                if (stemp.equals("0")) {
                    findViewById(R.id.iv_active_video_check).setBackgroundResource(R.drawable.check_off);
                    showToastMsg(R.string.close_active_video);
                } else if (stemp.equals("1")) {
                    findViewById(R.id.iv_active_video_check).setBackgroundResource(R.drawable.check_on);
                    showToastMsg(R.string.open_active_video);
                } else {
                    showToastMsg(R.string.peripheral_acti_toast_no_peripherals);
                }
            } else if (op_code == -41) {
                // Update check result: "0" opens NewAppActivity with the host's text as
                // checkResult; any other value shows that text in an alert.
                dismissDialog();
                String isSuccess = new String(command.getArgument(2));
                String checkResult = new String(command.getArgument(3));
                if (isSuccess.equals("0")) {
                    Intent intent = new Intent(this, NewAppActivity.class);
                    intent.putExtra("checkResult", checkResult);
                    startActivity(intent);
                } else {
                    showAlertMsg(checkResult);
                }
            } else if (op_code == -89) {
                // The version is kept for the volume conversion as well as shown.
                version = new String(command.getArgument(2));
                mVersion.setText("(主机版本" + version + ")");
                // Continues the chain with the reminder query.
                getStatus();
            } else if (op_code == -35) {
                // Parsed from decimal text; this is the last link of the query chain and redraws
                // only the out-of-mode check.
                mode = Integer.parseInt(new String(command.getArgument(2)));
                if (mode == 0) {
                    findViewById(R.id.iv_out_of_mode_check).setBackgroundResource(R.drawable.check_off);
                } else if (mode == 1) {
                    findViewById(R.id.iv_out_of_mode_check).setBackgroundResource(R.drawable.check_on);
                }
            } else if (op_code == -34) {
                // -34 carries no mode, so the stored mode is flipped locally and must already
                // match the host. Example: mode 0 becomes 1 and the check turns on. A mode other
                // than 0 or 1 is left alone.
                dismissDialog();
                if (mode == 0) {
                    findViewById(R.id.iv_out_of_mode_check).setBackgroundResource(R.drawable.check_on);
                    mode = 1;
                } else if (mode == 1) {
                    findViewById(R.id.iv_out_of_mode_check).setBackgroundResource(R.drawable.check_off);
                    mode = 0;
                }
            } else if (op_code == -31) {
                // -31 acknowledges the speech toggle. onClick already flipped bdSpeechState before
                // sending, so this redraws that value, and 2 is drawn as on.
                if (bdSpeechState == -1) {
                    findViewById(R.id.active_bd_speech).setBackgroundColor(getResources().getColor(R.color.selected_item_grey));
                } else {
                    if (bdSpeechState == 0) {
                        findViewById(R.id.iv_active_bd_speech_switcher).setBackgroundResource(R.drawable.check_off);
                    } else {
                        findViewById(R.id.iv_active_bd_speech_switcher).setBackgroundResource(R.drawable.check_on);
                    }

                }
            } else if (op_code == -30 && isAskingVoiceTip) {
                // Cleared first so each request opens one screen; the first byte of argument 2 is
                // passed on as a byte extra.
                isAskingVoiceTip = false;
                Intent intent = new Intent(this, VoiceTipSettingActivity.class);
                intent.putExtra("door_not_closed", command.getArgument(2)[0]);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen reloads from the host, passing 15 as the loading dialog's
        // timeout; the -96 reply hides it.
        showLoadingDialog(R.string.loading, R.string.get_device_status_again, 15);
        getSetting();
        // MobclickAgent.onResume here and onPause below bracket this screen for the analytics
        // library.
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
        mMenu = menu;
        getMenuInflater().inflate(R.menu.activity_add_device, menu);
        // The add-device menu is reused, and its save item is retitled as a refresh.
        mMenu.findItem(R.id.action_save).setTitle("刷新");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            // Refresh starts at the version query, so the -89, -54, -44, -35 chain redraws the
            // screen instead of a single -96 reply.
            showLoadingDialog(R.string.loading, R.string.get_device_status_again, 15);
            getDeviceVersion();

        }
        return super.onOptionsItemSelected(item);
    }

    private void getSetting() {
        // Two arguments, matching the count passed to the constructor: the current serial number
        // as bytes and one op byte. The reply comes back through onCommand.
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-96});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void getStatus() {
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-54});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void reset() {
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-64});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void remoteReboot() {
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-85});
        ClientApp.getInstance().sendCommand(cmd);
    }


    private void setPassWord(String password) {
        // Three arguments: serial, op byte and the new password bytes. The reply is acted on only
        // while newPassWord is set.
        Command cmd = new Command((short) 49, 3);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-58});
        cmd.addArgument(password.getBytes());
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void setVolume(int v) {
        Command cmd = new Command((short) 49, 3);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{-49});
        // Inverse of the read conversion for old hosts, truncating: 100 sends 15, but 50 sends
        // 150/20 = 7, which reads back as 46. Without a known version the level is sent as is.
        if (version != null && !version.equals("") && Integer.parseInt(Utils.filter(version)) <= 208) {
            cmd.addArgument(new byte[]{(byte) (v * 3 / 20)});
        } else {
            cmd.addArgument(new byte[]{(byte) v});
        }
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void getVolume() {
        // Only this query sets the ClientApp TAG.
        ClientApp.getInstance().setTAG("SettingActivity");
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-50});
        ClientApp.getInstance().sendCommand(command);
    }

    private void getActiveVideo() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-44});
        ClientApp.getInstance().sendCommand(command);
    }

    private void setActiveVideo() {
        // Sends no value; the -43 reply reports the state to draw.
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-43});
        ClientApp.getInstance().sendCommand(command);
    }

    private void checkUpdate() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-41});
        ClientApp.getInstance().sendCommand(command);
    }

    private void getDeviceVersion() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-89});
        ClientApp.getInstance().sendCommand(command);
    }

    private void getOutOfMode() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{-35});
        ClientApp.getInstance().sendCommand(command);
    }

    private void openOrCloseOutOfMode() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        // Sends no value; the -34 reply then flips mode locally.
        command.addArgument(new byte[]{-34});
        ClientApp.getInstance().sendCommand(command);
    }

    /*
    * 主机密码设置对话框
    * */
    private void passwordSettingdialog() {
        // Opens prefilled with the current password. The width is set to 85 percent of the
        // display, for example 918 px on a 1080 px display.
        passWordSettingDialog = new PasswordSettingDialog(this, ClientApp.getInstance().getCurrentPassword(), null);
        Window window = passWordSettingDialog.getWindow();
        Display dm = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (dm.getWidth() * 0.85);
        final EditText editText = (EditText) passWordSettingDialog.getEditText();
        passWordSettingDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the checks, so a rejected entry means reopening the dialog.
                passWordSettingDialog.dismiss();
                String password = editText.getText().toString();
                // Fewer than six characters is rejected; a five-character entry shows the invalid
                // toast and sends nothing.
                if (password.isEmpty() || password.length() < 6) {
                    showToastMsg(R.string.password_set_acti_not_invalid);
                    return;
                }
                if (password.equals(ClientApp.getInstance().getCurrentPassword())) {
                    showToastMsg(R.string.password_set_acti_not_change);
                    return;
                }
                showLoadingDialog(R.string.password_set_acti_changing, R.string.common_time_out, 5);
                // Stored before sending so the -58 reply can recognise this change and save it as
                // the current password.
                newPassWord = password;
                setPassWord(password);
            }
        });
        passWordSettingDialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passWordSettingDialog.dismiss();
            }
        });
        passWordSettingDialog.show();
    }

    private void volumeDialog() {
        volumeDialog = new VolumeDialog(this, volume);
        Window window = volumeDialog.getWindow();
        Display dm = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (dm.getWidth() * 0.85);
        final EditText editText = (EditText) volumeDialog.getEditText();
        volumeDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text keeps the dialog open with a toast. Otherwise the text is parsed as
                // an integer and sent through setVolume, which scales it for old hosts.
                if (editText.getText().toString() == null || editText.getText().toString().equals("")) {
                    showToastMsg("音量不能为空!");
                    return;
                }
                volumeDialog.dismiss();
                setVolume(Integer.parseInt(editText.getText().toString()));

            }
        });
        volumeDialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeDialog.dismiss();
            }
        });
        volumeDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Most rows refuse guests with a privilege toast. The password, activity-alarm, reminder,
        // sound recording and voice tip rows follow their own rules instead.
        int viewId = view.getId();
        switch (viewId) {
            case R.id.wifi_setting:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                startActivity(new Intent(this, WifiSettingActivity.class));
                break;
            case R.id.password_setting:
                // A tourist's device is stored on this phone; its screen changes that copy too.
                if (ClientApp.getInstance().getUserName() == null) {
                    startActivity(new Intent(this, PasswordSettingActivity.class));
                    return;
                }
                // Logged-in non-masters are refused, so only masters reach the dialog, and at most
                // once per MIN_CLICK_DELAY_TIME.
                if (isMaster == 0) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                long clickTime = Calendar.getInstance().getTimeInMillis();
                if ((clickTime - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = clickTime;
                    passwordSettingdialog();
                }
                break;
            case R.id.ap_share_setting:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                startActivity(new Intent(this, WifiApActivity.class));
                break;
            case R.id.factory_setting:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                // The reset is sent only after the confirm button is pressed; its -64 reply shows
                // the success toast.
                showConfirmDialog(R.string.common_confirm, R.string.setting_acti_factory_setting_warn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reset();
                    }
                });
                break;
            case R.id.activity_exception_setting:
                // Uses mode from the last reply: 0 opens the alarm settings, 1 refuses, and any
                // other value does nothing.
                if (mode == 0) {
                    Intent intent = new Intent(this, ActivityAlarmSettingActivity.class);
                    startActivity(intent);
                } else if (mode == 1) {
                    showToastMsg("外出模式下，活动记录报警已关闭");
                }
                break;
            case R.id.reminder_setting:
                if (isMaster == 0) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                startActivity(new Intent(this, ReminderSettingActivity.class));
                break;
            case R.id.update_host:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                // Reads the status stored in ClientApp for the current serial rather than querying
                // the host. A battery at 35 or below refuses the update, while 36 goes on to the
                // check. Any exception while parsing the status is logged and nothing is sent.
                byte[] rawStatus = ClientApp.getInstance().getDeviceStatus(ClientApp.getInstance().getCurrentSN());
                try {
                    DeviceStatus status = DeviceStatus.from(rawStatus);
                    if (status.getBatteryRemaining() <= 35) {
                        showToastMsg(R.string.insufficient_electricity_not_enough);
                        return;
                    }
                    showLoadingDialog(R.string.password_set_acti_changing, R.string.common_time_out, 6);
                    checkUpdate();
                } catch (Exception e) {
                    Log.e("update_host", "" + e.getMessage());
                }
                break;
            case R.id.volume_control:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                long clickTime2 = Calendar.getInstance().getTimeInMillis();
                if ((clickTime2 - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = clickTime2;
                    getVolume();
                }
                break;
            case R.id.resolving_control:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                startActivity(new Intent(this, ResolvingControlActivity.class));
                break;
            case R.id.iv_active_video_check:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                // The -43 reply closes this dialog.
                showLoadingDialog(R.string.loading, R.string.set_device_status_failed, 15);
                setActiveVideo();
                break;
            case R.id.iv_out_of_mode_check:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                showLoadingDialog(R.string.loading, R.string.set_device_status_failed, 15);
                openOrCloseOutOfMode();
                break;
            case R.id.rl_reboot:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                long clickTime3 = Calendar.getInstance().getTimeInMillis();
                if ((clickTime3 - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                    lastClickTime = clickTime3;
                    // Reboot is sent only after confirmation; the -85 reply shows the success
                    // toast.
                    showConfirmDialog(R.string.common_confirm, R.string.setting_reboot_warn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remoteReboot();
                        }
                    });
                }
                break;

            case R.id.rl_sound_recording:
                Intent intent = new Intent(this, SoundRecordingActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_active_bd_speech_switcher:
                if (ClientApp.getInstance().getUserName() == null) {
                    showToastMsg(R.string.insufficient_privilege);
                    return;
                }
                // With state -1 the click does nothing. Otherwise 0 becomes 2 and any other value
                // becomes 0. The new value is stored before sending so the -31 reply draws it.
                if (bdSpeechState != -1) {
                    // the device expects 2 for "on" and 0 for "off"
                    bdSpeechState = bdSpeechState == 0 ? 2 : 0;
                    Command cmd = new Command((short) 49, 3);
                    cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
                    cmd.addArgument(new byte[]{-31});
                    cmd.addArgument(new byte[]{(byte) bdSpeechState});
                    ClientApp.getInstance().sendCommand(cmd);
                }
                break;
            case R.id.voice_tip_setting:
                // The reply opens the voice-tip screen only because isAskingVoiceTip is set here;
                // a -30 reply while the flag is clear is ignored.
                Command cmd = new Command((short) 49, 2);
                cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
                cmd.addArgument(new byte[]{-30});
                ClientApp.getInstance().sendCommand(cmd);
                isAskingVoiceTip = true;
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After unregistering, posted commands no longer reach this destroyed screen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

}
