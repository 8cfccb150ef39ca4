/*
 * Guides the adding of one peripheral to the device whose serial number ClientApp holds. onCreate
 * sends a start command, and a one-second Handler countdown runs from 30; if no success reply
 * arrives in time, it sends a cancel command and closes the screen. Server replies reach onCommand
 * through EventBus. A successful add decodes the peripheral from JSON, then most types ask for a
 * subtype in a single-choice dialog, and some go on to an address dialog before updateDevice sends
 * the edited peripheral back. The flags mIsUpdate and isAddAddress decide whether cancelling a
 * dialog or pressing Back sends a delete for the half-added peripheral.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.NursingModeDescription;
import cn.daltetro.sce.presentation.model.Peripheral;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.PeripheralAddressDialog;
import cn.daltetro.sce.presentation.ui.dialog.PeripheralNursingAddressDialog;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener only for the cancel button wired in initView; every click sends the
 * cancel command and closes the screen.
 */
public class PeripheralAddingGuideActivity  extends BaseActivity implements View.OnClickListener{

    /**
     * Shows the remaining seconds; timerHandler rewrites it on each tick that does not end the
     * countdown.
     */
    private TextView mSecondsLeftTextView;
    private Peripheral mPeripheral;
    /**
     * Becomes true when the add reply reports success; after that the timer handler drops each
     * tick without reposting, so no timeout cancel is sent while the user picks a subtype or
     * address.
     */
    private boolean mAddSucess;
    /**
     * Set as soon as an item is picked in any subtype dialog; the cancel listeners read it,
     * because picking an item also cancels the dialog and that cancel must not send a delete.
     */
    private boolean mIsUpdate;

    /**
     * The most recent subtype dialog, null until a type with such a dialog arrives; Back and the
     * toolbar arrow use whether it is showing to choose between deleting and simply finishing.
     */
    private AlertDialog mDialog;
    /**
     * Rebuilt on each selectAddress call in mode 1.
     */
    private PeripheralAddressDialog peripheralAddressDialog;

    //护理模式相关
    private PeripheralNursingAddressDialog peripheralNursingAddressDialog;

    /**
     * Compared with Peripheral.getType() in onCommand; a successfully added peripheral whose type
     * matches none of these only closes the screen.
     */
    private static final int TYPE_DOOR_BELL = 2;
    public static final int TYPE_SOS_RING = 8;
    public static final int TYPE_PIR = 10;
    public static final int TYPE_REMOTE_CONTROL = 12;
    public static final int TYPE_DOOR_MAGNET = 14;
    public static final int TYPE_SLEEP_BELT = 5;

    //添加定时器，按钮引导关闭adding guide;定时器，显示剩余加载时间
    private final int ONE_SECOND_ELAPSED = 1000;

    /**
     * With one decrement per tick, the add times out after about 30 seconds; onResume does not
     * reset it, so a resumed screen continues the count where it stopped.
     */
    private int mSecondsLeft = 30;

    //护理模式，指示设备应该如何被添加
    private int addingMode = 1;

    /**
     * Each tick reposts itself, so one chain of messages runs: with mSecondsLeft at 2, a tick
     * shows 1 and reposts, and the next tick reaches 0, cancels and finishes instead of reposting.
     */
    private Handler timerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == ONE_SECOND_ELAPSED && !mAddSucess){
                mSecondsLeft--;
                if(mSecondsLeft <= 0){
                    //超时，取消添加
                    cancelAddPeripheral();
                    finish();
                } else {
                    mSecondsLeftTextView.setText(String.valueOf(mSecondsLeft));
                    sendMessageDelayed(timerHandler.obtainMessage(ONE_SECOND_ELAPSED), ONE_SECOND_ELAPSED);
                }
            }
        }
    };

    /**
     * Runs on the main thread so it can open dialogs. It dispatches on the command type and the
     * first byte of argument 1, and any other pair is ignored. The add reply's argument 2 is
     * matched against "0", "1" and "2", and any other text leaves the countdown running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command cmd) {
        short cmdType = cmd.getCmd();
        if (cmdType == 49 && cmd.getArgument(1)[0] == -69) {
            //配件添加结果
            String resultString = new String(cmd.getArgument(2));
            Log.e("result===",resultString);
            if (resultString.equals("0")) {
                //配件已存在
                showToastMsg(R.string.peripheral_adding_acti_toast_already_exist);
                finish();
            } else if (resultString.equals("1")) {
                //配件添加成功
                mAddSucess = true;
                // Argument 3 holds the peripheral as JSON; new String uses the platform default
                // charset.
                String mPeripheralString = new String(cmd.getArgument(3));
                Gson gson = new Gson();
                mPeripheral = gson.fromJson(mPeripheralString,Peripheral.class);
                // The type picks the flow: door bell, SOS ring, door magnet, remote control and
                // sleep belt ask for a subtype first, while infrared goes straight to address
                // selection.
                final int type = mPeripheral.getType();
                Log.e("type===",""+type);
                if(type == TYPE_DOOR_BELL) {
                    //门铃
                    Log.e("TYPE_DOOR_BELL","TYPE_DOOR_BELL");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final String[] items = getResources().getStringArray(R.array.door_bell_subtype);
                    // The subtype is the item index plus one, so the third item gives subtype 3;
                    // only the three labels listed below go on to address selection, and every
                    // other choice is sent as an update at once.
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsUpdate = true;
                            mPeripheral.setSubtype(which+1);
                            mPeripheral.setName(items[which]);
                            mPeripheral.setDescription("");
                            mPeripheral.setUsage(2);
                            if(items[which].equals("门铃") || items[which].equals("呼叫铃") || items[which].equals("服务铃")){
                                selectAddress(mPeripheral);
                            }else {
                                updateDevice(mPeripheral);
                            }
                            // cancel() fires the cancel listener below, which the already set
                            // mIsUpdate keeps from sending a delete.
                            dialog.cancel();
                        }
                    });
                    // Only a cancel without a choice, such as Back or a tap outside the dialog,
                    // reaches deletePeripheral here.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(!mIsUpdate) {
                                deletePeripheral();
                            }
                        }
                    });
                    mDialog = builder.create();
                    mDialog.show();
                } else if(type == TYPE_SOS_RING) {
                    //SOS呼叫
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final String[] items = getResources().getStringArray(R.array.sos_ring);
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsUpdate = true;
                            // Indexes 0 to 4 give subtype 1, index 5 gives 2, and any later index
                            // gives 24; for example, which = 6 yields 24. Every SOS choice then
                            // asks for an address.
                            if (which < 5) {
                                //终端子类型(1-普通按钮(计：呼叫铃、急救铃、提醒铃、门磁传感器、退出铃)
                                // 2-双击按钮 24-睡眠按钮)
                                mPeripheral.setSubtype(1);
                            } else if (which == 5){
                                mPeripheral.setSubtype(2);
                            } else {
                                mPeripheral.setSubtype(24);
                            }
                            mPeripheral.setName(items[which]);
                            mPeripheral.setDescription("");
                            mPeripheral.setUsage(2);
                            selectAddress(mPeripheral);
                            dialog.cancel();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(!mIsUpdate) {
                                deletePeripheral();
                            }
                        }
                    });
                    mDialog = builder.create();
                    mDialog.show();
                }
                else if(type == TYPE_DOOR_MAGNET) {
                    //门磁
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final String[] items = getResources().getStringArray(R.array.door_magnet);
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsUpdate = true;
                            // Index 2 turns the peripheral into an SOS ring with subtype 1; index
                            // 0 gives subtype 1 and any other index subtype 3.
                            if (which == 2) {
                                mPeripheral.setSubtype(1);
                                mPeripheral.setType(TYPE_SOS_RING);
                            } else {
                                mPeripheral.setSubtype(which==0?1:3);
                            }
                            mPeripheral.setName(items[which]);
                            mPeripheral.setDescription("");
                            // Usage is set only for this label; the other door magnet choices keep
                            // the usage decoded from the reply.
                            if(items[which].equals("气感")) {
                                mPeripheral.setUsage(2);
                            }
                            if(items[which].equals("门磁") || items[which].equals("气感")){
                                selectAddress(mPeripheral);
                            }else {
                                updateDevice(mPeripheral);
                            }
                            dialog.cancel();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(!mIsUpdate) {
                                deletePeripheral();
                            }
                        }
                    });
                    mDialog = builder.create();
                    mDialog.show();
                }
                else if(type == TYPE_REMOTE_CONTROL) {
                    //遥控
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final String[] items = getResources().getStringArray(R.array.remote_control_subtype);
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsUpdate = true;
                            // Index 0 gives subtype 1, index 1 gives 2, and index 2 gives 22;
                            // index 2 is the only remote choice that asks for an address.
                            mPeripheral.setSubtype(which==2?22:which+1);
                            mPeripheral.setName(items[which]);
                            mPeripheral.setDescription("");
                            mPeripheral.setUsage(2);
                            if(which == 2){
                                selectAddress(mPeripheral);
                            }else {
                                updateDevice(mPeripheral);
                            }
                            dialog.cancel();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(!mIsUpdate) {
                                deletePeripheral();
                            }
                        }
                    });
                    mDialog = builder.create();
                    mDialog.show();
                }
                else if (type == TYPE_PIR){
                    //红外 选择地址
                    selectAddress(mPeripheral);
                    Log.e("添加","红外成功！");
                }
                else if (type == TYPE_SLEEP_BELT){
                    //睡眠带 选择地址
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final String[] items = getResources().getStringArray(R.array.sleep_belt_type);
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsUpdate = true;
                            // Every sleep belt choice gets subtype 23; unlike the other branches,
                            // this one does not clear the description, so the decoded one stays
                            // until the address dialog sets a new one.
                            mPeripheral.setSubtype(23);
                            mPeripheral.setName(items[which]);
                            mPeripheral.setUsage(2);
                            selectAddress(mPeripheral);
                            dialog.cancel();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if(!mIsUpdate) {
                                deletePeripheral();
                            }
                        }
                    });
                    mDialog = builder.create();
                    mDialog.show();
                }
                else {
                    // Types without a branch stay as the server added them, and the screen closes.
                    finish();
                }
            } else if (resultString.equals("2")) {
                //未知配件
                showAlertDialog(R.string.common_confirm_dialog_title, R.string.peripheral_unknow_type, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return;
            }
        } else if (cmdType == 51 && cmd.getArgument(1)[0] == -75) {
            //配件更新结果
            Log.e("更新配件成功","!!!");
            finish();
        } else if (cmdType == 51 && cmd.getArgument(1)[0] == -68) {
            //配件删除结果
            if(TAG != null && TAG == "PeripheralAddingGuideActivity") {
                Log.e("删除","删除");
                isAddAddress = false;
                finish();
            }
        }
    }

    /**
     * True while an address dialog for the new peripheral is open; Back reads it to send a delete.
     * updateDevice and the delete reply clear it.
     */
    private boolean isAddAddress;
    /**
     * Null until deletePeripheral sends its command; onCommand uses it to tell a delete reply
     * meant for this screen.
     */
    private String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the countdown runs and the user presses the peripheral.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.peripheral_add_guide);
        initView();

        // Registered before the start command is sent, so the add reply finds this subscriber.
        EventBus.getDefault().register(this);

        //初始化toolbar(为了响应顶部任务栏返回)
        ToolBar toolbar = (ToolBar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_peripheral);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        // dismiss() does not fire the dialog's cancel listener, so the delete for a showing
        // subtype dialog is sent here directly; in every other case the arrow just finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                        deletePeripheral();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            }
        });


        //从Intent初始化addingMode
        addingMode = getIntent().getIntExtra("mode",1);


        //开启配件扫描
        Command requestPeripheral = new Command((short) 49, 2);
        requestPeripheral.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        byte[] mRequestPeripheral = new byte[]{-70};
        requestPeripheral.addArgument(mRequestPeripheral);
        ClientApp.getInstance().sendCommand(requestPeripheral);
        // ClientApp keeps a reference to this activity.
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a second message chain from starting after a pause and resume,
        // which would make the count drop twice a second; onPause does not stop the ticks.
        timerHandler.removeMessages(ONE_SECOND_ELAPSED);
        timerHandler.sendMessageDelayed(timerHandler.obtainMessage(ONE_SECOND_ELAPSED), ONE_SECOND_ELAPSED);
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Sends mPeripheral as it stands, with the subtype, name, usage and description the dialogs
     * set; the screen closes when the update reply arrives in onCommand.
     */
    private void updateDevice(Peripheral mPeripheral) {
        // The address is chosen, so Back no longer deletes the new peripheral.
        isAddAddress = false;
        Command requestPeripheral = new Command((short) 49, 3);
        requestPeripheral.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        byte[] mRequestPeripheral = new byte[]{-75};
        requestPeripheral.addArgument(mRequestPeripheral);

        Gson gson = new Gson();
        // The JSON goes out in the platform default charset, while deletePeripheral encodes it as
        // UTF-8.
        String peripheral = gson.toJson(mPeripheral);
        requestPeripheral.addArgument(peripheral.getBytes());
        ClientApp.getInstance().sendCommand(requestPeripheral);
    }

    /**
     * Called after setContentView, since both lookups need the inflated layout.
     */
    private void initView() {
        mSecondsLeftTextView = (TextView)findViewById(R.id.tv_seconds_left);
        Button cancel= (Button)findViewById(R.id.bt_cancel);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        cancelAddPeripheral();
        finish();
    }

    /**
     * Sends nothing when there is no current serial number; callers still finish afterwards.
     */
    private void cancelAddPeripheral() {
        if(ClientApp.getInstance().getCurrentSN() != null) {
            Command requestPeripheral = new Command((short) 49, 2);
            requestPeripheral.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            byte[] mRequestPeripheral = new byte[]{-67};
            requestPeripheral.addArgument(mRequestPeripheral);
            ClientApp.getInstance().sendCommand(requestPeripheral);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The countdown ends with the screen, so it sends no cancel afterwards.
        timerHandler.removeMessages(ONE_SECOND_ELAPSED);

        // Clears Glide's memory cache as the screen goes away.
        Glide.get(this).clearMemory();
    }

    /**
     * Sends the same JSON as updateDevice but with a different code byte. Any exception, such as
     * one thrown when there is no serial number, is printed and swallowed. TAG is set only after
     * sendCommand returns, so if sending fails, later delete replies are ignored.
     */
    private void deletePeripheral(){
        try {
            Gson gson = new Gson();
            String peripheral = gson.toJson(mPeripheral);
            Command command = new Command((short) 49, 3);
            command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            byte[] empty = new byte[]{-68};

            command.addArgument(empty);
            byte[] peripheralData = peripheral.getBytes("UTF-8");
            command.addArgument(peripheralData);
            ClientApp.getInstance().sendCommand(command);
            TAG = "PeripheralAddingGuideActivity";
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //地址选择弹窗
    public void selectAddress(final Peripheral mPeripheral){
        Point point = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(point);
        //添加配件的界面选择
        if(addingMode ==1){
            final String[] addressItems = getResources().getStringArray(R.array.peripherals_address);
            peripheralAddressDialog = new PeripheralAddressDialog(this);
            peripheralAddressDialog.getWindow().getAttributes().width = (int)(point.x * 0.85);
            final EditText editText = (EditText) peripheralAddressDialog.getEditText();
            // Set before the dialog shows, so Back during address selection deletes the new
            // peripheral.
            isAddAddress = true;
            peripheralAddressDialog.setOnPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Custom text is stored without a prefix, while the preset buttons prefix "@"
                    // and nursing mode prefixes "#". This button does not dismiss the dialog; the
                    // update reply closes the screen.
                    if (editText.getText() != null && !editText.getText().toString().equals("") && editText.getText().toString() != "") {
                        //输入内容不为空
                        String description = editText.getText().toString();
                        mPeripheral.setDescription(description);//仅设置备注，不设置地址
                        updateDevice(mPeripheral);
                    } else {
                        //输入内容为空
                        showToastMsg("特殊配件地点不能为空！");
                    }
                }
            });
            // Each preset button stores "@" plus a label from the peripherals_address array, so a
            // first label X is stored as "@X". The button then updates and dismisses; dismiss does
            // not fire the cancel listener, so no delete is sent.
            peripheralAddressDialog.setOnAddress1Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeripheral.setDescription("@"+addressItems[0]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress2Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeripheral.setDescription("@"+addressItems[1]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress3Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeripheral.setDescription("@"+addressItems[2]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress4Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeripheral.setDescription("@"+addressItems[3]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress5Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeripheral.setDescription("@"+addressItems[4]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress6Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeripheral.setDescription("@"+addressItems[5]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress7Listener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPeripheral.setDescription("@"+addressItems[7]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            // Only a real cancel, such as Back or a tap outside, sends the delete; the buttons
            // above leave by dismiss.
            peripheralAddressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    deletePeripheral();
                }
            });
            peripheralAddressDialog.show();
        }

        //护理模式下的配件添加界面选择
        else if(addingMode == 2){
            peripheralNursingAddressDialog = new PeripheralNursingAddressDialog(this);
            peripheralNursingAddressDialog.getWindow().getAttributes().width = (int)(point.x * 0.85);
            isAddAddress = true;
            // The button does not close the dialog itself; updatePeripheralInNursingMode dismisses
            // it only when the input passes its checks, so a failed check leaves it open.
            peripheralNursingAddressDialog.setOnButtonClicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePeripheralInNursingMode();
                    return;
                }
            });
            peripheralNursingAddressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    deletePeripheral();
                }
            });
            peripheralNursingAddressDialog.show();
        }
    }

    /**
     * A non-empty custom text overrides the fields and is sent as "#" plus the text. Without it,
     * room and bed must be filled while building and floor may stay empty. The fields are combined
     * by NursingModeDescription.toString() after the "#" prefix.
     */
    private void updatePeripheralInNursingMode(){
        //拿到填充的文字
        String buildingNumber = peripheralNursingAddressDialog.buildingNumber.getText().toString();
        String floorNumber = peripheralNursingAddressDialog.floorNumber.getText().toString();
        String roomNumber = peripheralNursingAddressDialog.roomNumber.getText().toString();
        String bedNumber = peripheralNursingAddressDialog.bedNumber.getText().toString();
        String customDescription = peripheralNursingAddressDialog.customEditor.getText().toString();

        //判断：是否填写自定义或者是否填写了和服务器有关的项目
        //自定义备注为空
        if(customDescription.isEmpty()){
            //此时，对各个项目是否填充做校验
            if(roomNumber.isEmpty()){
                Toast.makeText(this,"非自定义的情况下，房间号不能为空！",Toast.LENGTH_LONG).show();
                return;
            } else if(bedNumber.isEmpty()){
                Toast.makeText(this,"非自定义的情况下，床位号不能为空！",Toast.LENGTH_LONG).show();
                return;
            }
            //如果都填充了，则更新配件
            peripheralNursingAddressDialog.dismiss();

            //得到正确的描述字符串
            NursingModeDescription nursingModeDescription = new NursingModeDescription();
            nursingModeDescription.setBuilding(buildingNumber);
            nursingModeDescription.setFloor(floorNumber);
            nursingModeDescription.setRoom(roomNumber);
            nursingModeDescription.setBed(bedNumber);

            //更新配件描述
            mPeripheral.setDescription("#" + nursingModeDescription.toString());
            updateDevice(mPeripheral);
        }else {
            //自定义描述不为空
            mPeripheral.setDescription("#" + customDescription);
            updateDevice(mPeripheral);
            peripheralNursingAddressDialog.dismiss();
        }

    }

    /**
     * Returns true for every key, so all key presses are consumed here. Back follows the same
     * rules as the toolbar arrow.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                        deletePeripheral();
                    } else {
                        finish();
                    }
                } else {
                    finish();
                }
            if (isAddAddress)
                deletePeripheral();
            default:
                break;
        }
        return true;
    }



}
