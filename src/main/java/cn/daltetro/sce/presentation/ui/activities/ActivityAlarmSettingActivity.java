/*
 * Runs the screen for a device's activity alarm: an on/off switch, a list of door-magnet and PIR
 * peripherals, and two hour pickers for the alarm window. Each request is a Command 49 carrying
 * the current SN and a one-byte sub-code, sent through ClientApp. Each reply arrives as a Command
 * 51 through EventBus, and onCommand dispatches on the first byte of argument 1. onStart asks for
 * status. The status reply fills in the hours and the switch, and 1.5 s later asks for
 * peripherals, whose reply builds the list. Replies to toggling, setting the device or setting the
 * time ask for status again, so the screen re-syncs after every change.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Peripheral;
import cn.daltetro.sce.presentation.ui.adapters.DoorMagnetListAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.NumberPickerDialog;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityAlarmSettingActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Peripheral type codes that the peripheral reply keeps. Rows of any other type are dropped
     * from the list.
     */
    private final static int TYPE_DOOR_MAGNET = 14;// load_door_magnet
    private final static int TYPE_RED_PIR = 10;// red_pir

    /**
     * Mirrors the switch. The status reply sets it, and onClick flips it before the device
     * answers.
     */
    private boolean isChecked;
    /**
     * Start hour, 0 to 23, taken from the status reply or from the start picker. It seeds the
     * picker and is sent with every time change.
     */
    private int startTime;

    int mActivityAlarmTimeNumber = 9;

    /**
     * Label such as "8点-20点", built in the status reply and handed to the list adapter. It stays
     * null until the first status reply.
     */
    private String mStartEndTime;

    ListView mDoorMagnetList;
    TextView mActivityAlarmLabel;
    private int endTime;
    ImageView mActivityAlarmSwitcher;
    List<Peripheral> mDoorMagnets;
    private DoorMagnetListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm_setting);
        final ToolBar toolbar = (ToolBar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_acti_exception_alarm);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // 活动报警状态开关
        mActivityAlarmSwitcher = (ImageView) findViewById(R.id.alarmer_switcher);
        mActivityAlarmLabel = (TextView) findViewById(R.id.alarmer_status);
        mDoorMagnetList = (ListView) findViewById(R.id.avaliable_doormagnet_list);
        // The empty header and footer move every row position up by one, which is why the item
        // click subtracts 1 to index mDoorMagnets.
        mDoorMagnetList.addHeaderView(new ViewStub(this));
        mDoorMagnetList.addFooterView(new ViewStub(this));
        mDoorMagnetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row tagged SUBTYPE_DOOR_MAGNET_GETUP opens the hour pickers. Any other row is
                // sent as JSON so that it becomes the alarm device.
                if (mDoorMagnets.get(position - 1).getSubtype() == DoorMagnetListAdapter.SUBTYPE_DOOR_MAGNET_GETUP)
                    pickStartTime();
                else
                    setActivityAlarmDevice(new Gson().toJson(mDoorMagnets.get(position - 1)));
            }
        });

        mActivityAlarmSwitcher.setOnClickListener(this);
        // Registered here and unregistered in onDestroy. Every Command posted in between reaches
        // onCommand.
        EventBus.getDefault().register(this);
        ClientApp.getInstance().addActivity(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command cmd) {
        switch (cmd.getCmd()) {
            case 51:
                // The sub-code is a signed byte. For example, -54 is the same byte value as (byte)
                // 0xCA, which getStatus sends.
                switch (cmd.getArgument(1)[0]) {
                    case -54:
                        // Arguments are decimal text: argument 3 is "1" when the alarm is on,
                        // argument 5 is the end hour and argument 6 is the start hour. For
                        // example, "20" and "8" give mStartEndTime "8点-20点".
                        boolean checked = new String(cmd.getArgument(3)).equals("1");
                        String endT = new String(cmd.getArgument(5));
                        endTime = Integer.valueOf(endT);
                        String startT = new String(cmd.getArgument(6));
                        startTime = Integer.valueOf(startT);
                        mStartEndTime = String.format(Locale.CHINA, "%d点", startTime) + "-" + String.format(Locale.CHINA, "%d点", endTime);
                        updateAlarmTimeNumber(checked, startTime);
                        // The peripheral request is delayed by 1.5 s on a plain thread.
                        // getPeripherals only builds and sends a command, so no view is touched
                        // off the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    Thread.sleep(1500);
                                    getPeripherals();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        break;
                    // Same byte value as 0xC9 from toggleActivityAlarm. The result is read only
                    // when isChecked is true, that is, after the switch was turned on: "0" shows a
                    // toast and clears the flag. Status is requested again in every case, so the
                    // switch ends up showing the device's state.
                    case -55:
                        if (isChecked) {
                            String cmdResult = new String(cmd.getArgument(2));
                            if (cmdResult.equals("0")) {
                                showToastMsg(R.string.setting_acti_no_door_magnet);
                                isChecked = false;
                            } else if (cmdResult.equals("1")) {
                                isChecked = true;
                            }
                        }
                        getStatus();
                        break;
                    // Peripheral list as a JSON array in argument 2. When the whole array holds
                    // exactly one entry and it is a door magnet or PIR, that entry becomes a GETUP
                    // row. For example, [door magnet] gives one GETUP row, while [door magnet,
                    // camera] gives one plain row because the length is 2.
                    case -71:
                        // Closes the loading dialog opened by getStatus.
                        dismissDialog();
                        String json = new String(cmd.getArgument(2));
                        Peripheral[] peripherals = new Gson().fromJson(json, Peripheral[].class);
                        mDoorMagnets = new LinkedList<>();
                        for (Peripheral peripheral : peripherals) {
                            if (peripheral.getType() == TYPE_DOOR_MAGNET || peripheral.getType() == TYPE_RED_PIR) {
                                if (peripherals.length == 1) {
                                    peripheral.setSubtype(DoorMagnetListAdapter.SUBTYPE_DOOR_MAGNET_GETUP);
                                }
                                mDoorMagnets.add(peripheral);
                            }
                        }

                        updateDoorMagnetList(mDoorMagnets, mStartEndTime);
                        break;
                    case -52:
                        getStatus();
                        break;
                    // Same byte value as 0xCD from setActivityAlarmDevice. After a device is
                    // chosen, status is refreshed and the hour pickers open.
                    case -51:
                        getStatus();
                        pickStartTime();
                        break;
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible. The status request then chains into the
        // peripheral request.
        getStatus();
    }

    /**
     * First of two chained dialogs. Nothing is sent until an end hour is accepted, but startTime
     * keeps the picked value even if the end hour is later rejected.
     */
    private void pickStartTime() {
        NumberPickerDialog dialog = new NumberPickerDialog(this);
        dialog.setTitle(R.string.setting_acti_activity_alarm_start_dialog_title);
        dialog.setPickerRange(startTime, 0, 23);
        dialog.setOnNumberSelectedListener(new NumberPickerDialog.OnNumberSelectedListener() {
            @Override
            public void onNumberSelected(int number) {
                startTime = number;
                pickEndTime();
            }
        });
        dialog.show();
    }

    private void pickEndTime() {
        NumberPickerDialog dialog = new NumberPickerDialog(this);
        dialog.setTitle(R.string.setting_acti_activity_alarm_end_dialog_title);
        dialog.setPickerRange(endTime, 0, 23);
        dialog.setOnNumberSelectedListener(new NumberPickerDialog.OnNumberSelectedListener() {
            @Override
            public void onNumberSelected(int number) {
                // The end hour must be strictly after the start hour. For example, with start 8,
                // an end of 8 shows a toast and an end of 9 is sent.
                if (number > startTime) {
                    endTime = number;
                    setActivityAlarmTime(number);
                } else {
                    showToastMsg(R.string.start_end_time);
                }
            }
        });
        dialog.show();
    }

    private void updateDoorMagnetList(List<Peripheral> magnets, String startEndTimeStr) {
        // A new adapter replaces the list's previous contents each time.
        mAdapter = new DoorMagnetListAdapter(this, magnets, startEndTimeStr);
        mDoorMagnetList.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the switch image, the label and isChecked from the status reply's on/off flag.
     */
    private void updateAlarmTimeNumber(boolean _isChecked, int startTime) {
        mActivityAlarmTimeNumber = startTime;
        this.isChecked = _isChecked;
        if (_isChecked) {
            mActivityAlarmSwitcher.setBackgroundResource(R.drawable.check_on);
        } else {
            mActivityAlarmSwitcher.setBackgroundResource(R.drawable.check_off);
        }

        mActivityAlarmLabel.setText(
                _isChecked ? R.string.alarm_set_acti_on : R.string.alarm_set_acti_off);
    }

    private void getStatus() {
        // The loading dialog is closed only by the peripheral-list reply, which is reached through
        // the delayed request after the status reply.
        showLoadingDialog(R.string.loading, R.string.common_time_out, 20);
        // In each request the second constructor argument equals the number of arguments added
        // afterwards: 2 here, 3 when setting the device and 4 when setting the time.
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{(byte) 0xCA});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void getPeripherals() {
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{(byte) 0xB9});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void toggleActivityAlarm() {
        Command cmd = new Command((short) 49, 2);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{(byte) 0xC9});
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void setActivityAlarmDevice(String devInfo) {
        Command cmd = new Command((short) 49, 3);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{(byte) 0xCD});
        cmd.addArgument(devInfo.getBytes());
        ClientApp.getInstance().sendCommand(cmd);
    }

    private void setActivityAlarmTime(int number) {
        mActivityAlarmTimeNumber = number;
        Command cmd = new Command((short) 49, 4);
        cmd.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        cmd.addArgument(new byte[]{(byte) 0xCC});
        // The end hour goes first and the start hour second, each as one byte. Hours 0 to 23 fit
        // without change.
        cmd.addArgument(new byte[]{(byte) number});
        cmd.addArgument(new byte[]{(byte) startTime});
        ClientApp.getInstance().sendCommand(cmd);
    }

    /**
     * Flips the switch locally before the device replies. When turning on with exactly one known
     * peripheral, that peripheral is first sent as the alarm device. The toggle is sent in both
     * directions, and the -55 reply may then revert it.
     */
    @Override
    public void onClick(View v) {
        if (isChecked) {
            isChecked = false;
            mActivityAlarmSwitcher.setBackgroundResource(R.drawable.check_off);
        } else {
            if (mDoorMagnets != null && mDoorMagnets.size() == 1) {
                setActivityAlarmDevice(new Gson().toJson(mDoorMagnets.get(0)));
            }
            isChecked = true;
            mActivityAlarmSwitcher.setBackgroundResource(R.drawable.check_on);
        }
        toggleActivityAlarm();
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
        // Stops delivery of Commands to this screen once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

}
