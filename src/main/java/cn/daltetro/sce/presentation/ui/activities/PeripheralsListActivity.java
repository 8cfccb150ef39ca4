/*
 * Shows the current device's peripherals and lets the user change their location text, delete
 * them, toggle them and start the add-peripheral flow. Every resume starts a retry loop that sends
 * a 0x31/0xB9 list request up to three times, three seconds apart, until onCommand sees the reply.
 * onCommand receives EventBus commands on the main thread and, for 0x33 replies, rebuilds the list
 * on 0xB9, removes the row chosen in onItemDelete on 0xBC, and fetches the list again on 0xB5.
 * Location edits rewrite the description, starting with '#' for nursing mode and '@' for a preset
 * house location, and updateDevice sends the peripheral as JSON. Adapter positions index straight
 * into mPeripherals, so that list must match what the adapter shows.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.NursingModeDescription;
import cn.daltetro.sce.presentation.model.Peripheral;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.adapters.PeripheralsAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.PeripheralAddressDialog;
import cn.daltetro.sce.presentation.ui.dialog.PeripheralNursingAddressDialog;

import com.google.gson.Gson;
import com.mic.etoast2.EToast2;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 配件界面
 *
 */

public class PeripheralsListActivity extends BaseActivity implements PeripheralsAdapter.ItemOperationListener,View.OnClickListener{

    /**
     * Static, so it is shared by every instance of this screen; it stays null until a 0xB9 reply
     * with a non-trivial payload arrives, and the item callbacks index into it.
     */
    private static List<Peripheral> mPeripherals;
    private PeripheralsAdapter mPeripheralsAdapter;
    /**
     * Set before the confirm dialog opens and read again when the 0xBC reply arrives.
     */
    private int mDeletePosition;//用于定位删除的条目
    /**
     * Read from the "isGuardOn" extra and passed to the adapter with each new list.
     */
    private boolean isGuardOn;
    /**
     * Set by the 0xB9 reply; it stops the retry loop in runnable.
     */
    private boolean isGetPeripheral;
    private PeripheralAddressDialog peripheralAddressDialog;
    private PeripheralNursingAddressDialog peripheralNursingAddressDialog;
    /**
     * Counts list requests sent since the last resume; the loop stops at 3.
     */
    private int mGetPeripheralCount;
    /**
     * Holds a marker only while a delete sent from this screen is waiting for its reply.
     */
    private String TAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //阻止锁屏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_peripherals_list);

        isGuardOn = getIntent().getBooleanExtra("isGuardOn",false);
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_PERIPHERAL]);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        //设置toolbar的监听事件
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.peripherals_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // This activity is both the context and the listener, so adapter rows call onItemEdit,
        // onItemDelete, onItemCheckedChanged and showText here.
        mPeripheralsAdapter = new PeripheralsAdapter(this, this);
        recyclerView.setAdapter(mPeripheralsAdapter);
        //注册事件
        EventBus.getDefault().register(this);

        ClientApp.getInstance().addActivity(this);//添加当前的activity
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        //获取配件信息
        isGetPeripheral = false;
        mGetPeripheralCount = 0;
        handler.postDelayed(runnable, 0);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    final Handler handler = new Handler();
    /**
     * Trace: at 0 s, count 0 becomes 1, a request is sent and the runnable is reposted; at 3 s and
     * 6 s it becomes 2 and then 3; at 9 s the count check fails and the loop ends, so at most
     * three requests go out.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            Log.e("重试",mGetPeripheralCount+"次"+isGetPeripheral);
            if(!isGetPeripheral&&mGetPeripheralCount<3){
                mGetPeripheralCount++;
                getPeripherals();//获取配件信息

                handler.postDelayed(this, 3000);// 3s后重试，最多3次
            }
        }
    };

    //发送获取配件信息的命令
    private void getPeripherals(){
        //显示进度条
        showLoadingDialog(R.string.peripheral_acti_loading_requesting,R.string.peripheral_acti_loading_failed,10);
        Log.e("发送","！");
        //配件信息的大命令是0x31 + 子命令0xB9（获取所有配件）
        Command command = new Command((short) 0x31, 2);
        //第一个参数是当前的设备ID
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        //第二个参数是子命令B9
        command.addArgument(new byte[]{(byte)0xB9});
        //发送指令
        ClientApp.getInstance().sendCommand(command);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        short detailCmd = command.getCmd();
        //第二个参数的首字节是子命令
        byte subCmd = command.getArgument(1)[0];

        Log.e("配件CMD=",detailCmd+"");
        // Only 0x33 replies are handled; every other command is ignored.
        if (detailCmd == 0x33) {
            Log.e("获取配件","!");
            if (subCmd == (byte)0xB9) {
                //获取配件信息成功
                hideProgress();
                isGetPeripheral = true;
                String devices = new String(command.getArgument(2));
                // A payload under five characters, such as the two-character "[]", counts as no
                // peripherals and leaves the existing list and adapter untouched.
                if(devices.length() >= 5){
                    Gson gson = new Gson();
                    Peripheral[] type = gson.fromJson(devices,Peripheral[].class);
                    // Copied into a LinkedList because Arrays.asList returns a fixed-size list,
                    // and the 0xBC branch needs remove to work.
                    mPeripherals = new LinkedList<>();
                    List<Peripheral> peripheralList = Arrays.asList(type);
                    for (Peripheral peripheral : peripheralList) {
                        mPeripherals.add(peripheral);
                    }

                    mPeripheralsAdapter.update(mPeripherals,isGuardOn);
                }else {
                    showToastMsg(R.string.peripheral_acti_toast_no_peripherals);
                }
                isGetPeripheral = true;

            } else if (subCmd == (byte)0xBC){
                // TAG is set only after a delete is sent from this screen, and cleared by its
                // reply, so the adding screen's deletes do not remove rows here.
                if(TAG != null && TAG == "PeripheralsListActivity"){
                    TAG = null;
                    hideProgress();
                    if (mPeripherals != null) {
                        //从列表中移除
                        Log.e("mDeletePosition===",""+mDeletePosition);
                        Log.e("mPeripherals.size()===",""+mPeripherals.size());
                        // Removes by the index stored in onItemDelete, so the list must not have
                        // been rebuilt between the delete request and this reply.
                        mPeripherals.remove(mDeletePosition);
                    }
                    mPeripheralsAdapter.notifyDataSetChanged();
                }

            }else if(subCmd == (byte)0xB5){
                Log.e("更新配件成功","!!!");
                //重新获取配件信息
                getPeripherals();
            }
            return;
        }
    }


    @Override
    public void onItemEdit(int position) {
        // The adapter position is used directly as an index into mPeripherals.
        selectAddress(mPeripherals.get(position));
    }

    @Override
    public void showText(int text) {
        showToastMsg(text);
    }

    // 选择地点
    public void selectAddress(final Peripheral mPeripheral) {
        // The display width sizes both dialogs to 85%; for example, 1080 px wide gives a dialog
        // 918 px wide after the int cast.
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        String oldDescription = mPeripheral.getDescription();

        // 判断是否属于普通模式
        if (!oldDescription.startsWith("#")) {
            final String[] addressItems = getResources().getStringArray(R.array.peripherals_address);
            peripheralAddressDialog = new PeripheralAddressDialog(PeripheralsListActivity.this);
            //设置对话框宽度
            final WindowManager.LayoutParams addressDialogParams = peripheralAddressDialog.getWindow().getAttributes();
            addressDialogParams.width = (int) (p.x * 0.85);
            final EditText editText = (EditText) peripheralAddressDialog.getEditText();
            peripheralAddressDialog.setOnPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input shows a toast and leaves the dialog open; only non-empty text is
                    // saved and sent.
                    if(editText.getText() == null || editText.getText().toString().equals("") || editText.getText().toString() == ""){
                        EToast2.makeText(ClientApp.getInstance().getApplicationContext(), "配件地点不能为空！", 1000).show();
                    }else{
                        String inputText = editText.getText().toString();
                        mPeripheral.setDescription(inputText);
                        updateDevice(mPeripheral);
                        peripheralAddressDialog.dismiss();
                    }
                }
            });
            peripheralAddressDialog.setOnAddress1Listener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The preset buttons save '@' followed by the chosen entry from the address
                    // array, then send the update and close the dialog.
                    mPeripheral.setDescription("@" + addressItems[0]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress2Listener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPeripheral.setDescription("@" + addressItems[1]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress3Listener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPeripheral.setDescription("@" + addressItems[2]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress4Listener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPeripheral.setDescription("@" + addressItems[3]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress5Listener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPeripheral.setDescription("@" + addressItems[4]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress6Listener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPeripheral.setDescription("@" + addressItems[5]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });
            peripheralAddressDialog.setOnAddress7Listener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPeripheral.setDescription("@" + addressItems[7]);
                    updateDevice(mPeripheral);
                    peripheralAddressDialog.dismiss();
                }
            });

            peripheralAddressDialog.show();
        } else {
            // 护理模式
            peripheralNursingAddressDialog = new PeripheralNursingAddressDialog(PeripheralsListActivity.this);

            // 读出之前的配置
            NursingModeDescription description = NursingModeDescription.fromString(oldDescription);
            String room = description.getRoom();
            String bed = description.getBed();

            // 初始化页面的值
            if (room.isEmpty() || bed.isEmpty()) {
                // 自定义的话，补充相应的值。
                peripheralNursingAddressDialog.customEditor.setText(oldDescription.substring(1));
            } else {
                // 补充相应的值。
                peripheralNursingAddressDialog.buildingNumber.setText(description.getBuilding());
                peripheralNursingAddressDialog.floorNumber.setText(description.getFloor());
                peripheralNursingAddressDialog.roomNumber.setText(room);
                peripheralNursingAddressDialog.bedNumber.setText(bed);
            }

            // 设置对话框宽度
            final WindowManager.LayoutParams layoutParams = peripheralNursingAddressDialog.getWindow().getAttributes();
            layoutParams.width = (int) (p.x * 0.85);

            peripheralNursingAddressDialog.setOnButtonClicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updatePeripheralInNursingMode(mPeripheral);
                }
            });

            peripheralNursingAddressDialog.show();

        }
    }

    /**
     * Non-empty custom text takes priority over the four fields. Otherwise room and bed are
     * required while building and floor may be empty. On a validation failure the method returns
     * with the dialog still open.
     */
    private void updatePeripheralInNursingMode(Peripheral mPeripheral) {

        String building = peripheralNursingAddressDialog.buildingNumber.getText().toString();
        String floor = peripheralNursingAddressDialog.floorNumber.getText().toString();
        String room = peripheralNursingAddressDialog.roomNumber.getText().toString();
        String bed = peripheralNursingAddressDialog.bedNumber.getText().toString();
        String custom = peripheralNursingAddressDialog.customEditor.getText().toString();

        if (custom.isEmpty()) {
            // 未使用自定义输入，则按楼栋、楼层、房间、床位保存

            // 判断房间号和床位号是否为空
            if (room.isEmpty()) {
                Toast.makeText(this, "非自定义的情况下，房间号不能为空！", Toast.LENGTH_LONG).show();
                return;
            }

            if (bed.isEmpty()) {
                Toast.makeText(this, "非自定义的情况下，床位号不能为空！", Toast.LENGTH_LONG).show();
                return;
            }

            peripheralNursingAddressDialog.dismiss();
            NursingModeDescription nursingModeDescription = new NursingModeDescription();
            nursingModeDescription.setBuilding(building);
            nursingModeDescription.setFloor(floor);
            nursingModeDescription.setRoom(room);
            nursingModeDescription.setBed(bed);

            // The '#' prefix makes selectAddress reopen this nursing dialog, not the house one,
            // the next time.
            mPeripheral.setDescription("#" + nursingModeDescription.toString());
            updateDevice(mPeripheral);

        } else {
            // 使用自定义输入，以简单模式保存

            mPeripheral.setDescription("#" + custom);
            updateDevice(mPeripheral);
            peripheralNursingAddressDialog.dismiss();
        }
    }

    //更新配件信息
    private void updateDevice(Peripheral peripheral){
        // Same three-argument layout as the other 0x31 requests, with sub-command 0xB5; onCommand
        // refetches the list when the reply arrives.
        Command command = new Command((short) 0x31, 3);
        //第一个参数是ID
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        //第二个参数是子命令
        command.addArgument(new byte[]{(byte)0xB5});
        //第三个参数是设备对象的json字符串
        command.addArgument(new Gson().toJson(peripheral).getBytes());

        //将命令添加到发送队列
        ClientApp.getInstance().sendCommand(command);
    }

    @Override
    public void onItemDelete(int position) {
        // Stored in a field because both the confirm listener and the later 0xBC reply need it.
        mDeletePosition = position;
        showConfirmDialog(R.string.peripheral_acti_confirm_dialog_title, R.string.peripheral_acti_confirm_dialog_msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This loading dialog stays up until the 0xBC reply reaches hideProgress in
                    // onCommand.
                    showLoadingDialog(R.string.peripheral_acti_loading_deleting, R.string.peripheral_acti_loading_delete_failed, 15);
                    String peripheralStr = new Gson().toJson(mPeripherals.get(mDeletePosition));
                    Command command = new Command((short) 0x31, 3);
                    //第一个参数是ID
                    command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
                    //第二个参数是子命令
                    command.addArgument(new byte[]{(byte)0xBC});
                    //第三个参数是设备对象的json字符串
                    command.addArgument(peripheralStr.getBytes("UTF-8"));
                    //将命令添加到发送队列
                    ClientApp.getInstance().sendCommand(command);
                    // The marker is set only after sendCommand returns without an exception, so a
                    // failed send leaves later 0xBC replies ignored.
                    TAG = "PeripheralsListActivity";
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onItemCheckedChanged(int position, boolean isChecked) {
        try {
            // Sends the peripheral as it is now in the list with sub-command 0xBF; onCommand
            // handles no reply for it.
            Peripheral p = mPeripherals.get(position);
            String peripheralStr = new Gson().toJson(p);
            Command command = new Command((short) 0x31, 3);
            //第一个参数是ID
            command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            //第二个参数是子命令
            command.addArgument(new byte[]{(byte)0xBF});
            //第三个参数是设备对象的json字符串
            command.addArgument(peripheralStr.getBytes("UTF-8"));
            //将命令添加到发送队列
            ClientApp.getInstance().sendCommand(command);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_peripheral, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_item_add_peripheral){
            // With no user name the add flow is refused with a toast, and no dialog opens.
            if(ClientApp.getInstance().getUserName()==null){
                showToastMsg(R.string.insufficient_privilege);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View view = getLayoutInflater().inflate(R.layout.dialog_peripheral_adding_mode_choice,null);
                // Both mode choices are handled by this activity's onClick, which dismisses the
                // dialog saved in the dialog field.
                view.findViewById(R.id.house_mode).setOnClickListener(this);
                view.findViewById(R.id.nursing_mode).setOnClickListener(this);

                builder.setView(view);
                dialog = builder.create();
                dialog.show();

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Kept as a field so that onClick can dismiss the mode-choice dialog.
     */
    AlertDialog dialog;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {
        // The "mode" extra tells the guide screen which flow to start: 1 for house mode, 2 for
        // nursing mode.
        Intent intent = new Intent(this,PeripheralAddingGuideActivity.class);

        if(view.getId() == R.id.house_mode) {
            dialog.dismiss();

            //进入家庭模式
            intent.putExtra("mode", 1);
            startActivity(intent);
        }else if(view.getId() == R.id.nursing_mode) {
            dialog.dismiss();

            //进入护理模式
            intent.putExtra("mode", 2);
            startActivity(intent);
        }
    }
}
