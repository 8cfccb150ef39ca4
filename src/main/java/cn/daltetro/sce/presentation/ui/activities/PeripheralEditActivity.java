/*
 * Lets the user change a peripheral's description and, for an unknown-type peripheral only, its
 * type name, then sends the changed peripheral to the current device as JSON. onCreate reads two
 * extras, a boolean edit flag and the peripheral's JSON, and parses the JSON into mDeviceInfo,
 * which onClick later changes and serializes. The OK button sends a 0x31 command with sub-command
 * 0xBE, shows a loading dialog and closes the screen on a timer two seconds later, whatever the
 * outcome of the send.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Peripheral;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 配件编辑页面：编辑配件类型名，配件说明
 *
 */

public class PeripheralEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Callers must supply this extra: switchView and onClick both dereference the Peripheral
     * parsed from it.
     */
    public static final String INTENT_EXTRAL_DEVICE_INFO = "deviceInfo";//传递的是设备对象的json字符串
    public static final String INTENT_EXTRAL_IS_EDITING = "isEditing";
    private ToolBar mToolBar;
    private EditText mDescriptionEditText;
    private TextView mTypeNameLabel;
    private EditText mTypeNameEditText;
    /**
     * Chooses the toolbar title and whether the existing description and name are prefilled.
     */
    private boolean mIsEditing;
    /**
     * The one object that both the form fields and the outgoing command work on.
     */
    private Peripheral mDeviceInfo;
    private String deviceInfoStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //阻止锁屏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_peripheral_edit);

        //设置标题栏
        mToolBar = (ToolBar) findViewById(R.id.toolbar);
        mToolBar.setNavigationIcon(R.drawable.ic_back_arrow);//设置一个返回箭头
        setSupportActionBar(mToolBar);
        //设置toolbar导航按钮的监听事件
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mIsEditing = getIntent().getBooleanExtra(INTENT_EXTRAL_IS_EDITING, false);//true代表编辑原有配件，false代表添加新配件
        deviceInfoStr = getIntent().getStringExtra(INTENT_EXTRAL_DEVICE_INFO);
        mDeviceInfo = new Gson().fromJson(deviceInfoStr,Peripheral.class);

        // initView must run before switchView, which uses the text views that initView looks up.
        initView();
        setTitle();
        switchView();

        ClientApp.getInstance().addActivity(this);//添加当前的activity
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

    private void initView() {
        mDescriptionEditText = (EditText) findViewById(R.id.device_description);
        mTypeNameLabel = (TextView) findViewById(R.id.type_name_label);
        mTypeNameEditText = (EditText) findViewById(R.id.type_name);
        Button okBtn = (Button) findViewById(R.id.btn_set_device);
        okBtn.setOnClickListener(this);
    }

    private void setTitle() {
        if (mIsEditing) {
            mToolBar.setTitle(R.string.peripheral_edit_acti_title_edit);
        } else {
            mToolBar.setTitle(R.string.peripheral_edit_acti_title_add);
        }
    }

    private void switchView() {
        //如果不是未知类型的配件，则不可以编辑名字
        if (!mDeviceInfo.getName().equals(getResources().getString(R.string.peripheral_edit_acti_unknown_type))) {
            mTypeNameLabel.setVisibility(View.GONE);
            mTypeNameEditText.setVisibility(View.GONE);
        }
        //如果是编辑状态，填充原有的备注
        if (mIsEditing) {
            mDescriptionEditText.setText(mDeviceInfo.getDescription());
            mTypeNameEditText.setText(mDeviceInfo.getName());
        }

    }

    @Override
    public void onClick(View view) {
        String description = mDescriptionEditText.getText().toString();
        // Empty fields keep the old values; for example, a blank description leaves the parsed
        // description unchanged in the JSON that is sent.
        if (description.length() >= 1) {
            mDeviceInfo.setDescription(description);
        }
        String name = mTypeNameEditText.getText().toString();
        // The hidden name field is still read: when adding it is empty, so the name is kept; when
        // editing it was prefilled with the same name, so setName writes that name back.
        if (name.length() >= 1) {
            mDeviceInfo.setName(name);
        }
        //将设备信息发送出去
        try {
            // The second constructor value matches the number of addArgument calls that follow,
            // here three.
            Command command = new Command((short)0x31, 3);
            //第一个参数是ID
            command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
            //第二个参数是子命令
            command.addArgument(new byte[]{(byte)0xBE});
            //第三个参数是设备对象的json字符串
            command.addArgument(new Gson().toJson(mDeviceInfo).getBytes("UTF-8"));
            //将命令添加到发送队列
            ClientApp.getInstance().sendCommand(command);

        } catch (Exception e) {
            // A failed send is only printed; the loading dialog and the close timer below still
            // run.
            e.printStackTrace();
        }
        // 显示提示框
        showLoadingDialog(R.string.peripheral_acti_loading_requesting, R.string.peripheral_acti_loading_failed, 10);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                PeripheralEditActivity.this.dismissDialog();
                PeripheralEditActivity.this.finish();
            }
        };
        Timer timer = new Timer();
        // The task runs after 2000 ms on the Timer's own thread and finishes the activity whether
        // or not the device replied.
        timer.schedule(task, 2000);
    }
}
