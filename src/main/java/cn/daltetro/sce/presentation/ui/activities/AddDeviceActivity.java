/*
 * Lets the user add a device or, when the launching intent carries an "sn" extra, edit one.
 * Confirm either starts AddBundingDeviceActivity for account binding (logged-in user, private
 * mode) or runs addDevice, which resolves the device address through the presenter, saves or
 * updates the device and sends subscribe command 25 through ClientApp. Replies arrive as Command
 * events on EventBus, registered in onCreate and unregistered in onDestroy; onCommand reads the
 * numeric prefix of each reply to record login status, ask for more status with command 54, or add
 * or update the device again. Results from the login and binding screens come back through
 * onActivityResult, which switches the private/public choice or opens the device list.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.common.utils.Utils;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.presenters.AddDevicePresenter;
import cn.daltetro.sce.presentation.presenters.impl.AddDevicePresenterImpl;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import com.umeng.analytics.MobclickAgent;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddDeviceActivity extends BaseActivity implements AddDevicePresenter.View {

    private EditText mSN;
    private EditText mPassword;
    private AddDevicePresenter mPresenter;
    private ToolBar mToolbar;
    private Device mDevice;
    /**
     * True when opened with an "sn" extra; makes addDevice and onCommand update instead of add.
     */
    private boolean mIsEditing;
    private TextView mCancel;
    private TextView mConfirm;
    private CheckBox mIsPrivate;
    private CheckBox mIsPublic;
    private TextView mPublic;
    private TextView mPrivate;
    private EditText mName;
    private LinearLayout llCheckbox;
    private String sn;
    /**
     * Row id from the intent, default 0, passed to Device when updating.
     */
    private int rowid;
    /**
     * Starts true, is forced false in edit mode and is flipped by the checkboxes and the login
     * result; with a logged-in user it makes confirm choose binding over addDevice.
     */
    private boolean isPrivate = true;
    /**
     * Result code set by onDeviceAdded when it finishes the screen.
     */
    private int resultCode = 2;
    /**
     * From the "master" extra, default 0; only the value 1 labels and enables the share menu item.
     */
    private int mIsMaster;
    private String mMobile;
    /**
     * ip holds the presenter's "host:port" string; addDevice splits it into address and port,
     * which later onCommand replies reuse when saving.
     */
    private String address, ip, port;
    /**
     * Distinct request codes let onActivityResult tell the login screen's result from the binding
     * screen's.
     */
    private int loginRequestCode = 17;
    private int bindRequestCode = 80;
    /**
     * Used synchronously by fixDeviceDescribe.
     */
    private OkHttpClient mOkHttp = new OkHttpClient();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while the form is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_add_device);

        mToolbar = (ToolBar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        // Makes the toolbar the action bar, so onCreateOptionsMenu fills it.
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The presenter calls back into this activity as its view and stores devices through the
        // repository.
        mPresenter = new AddDevicePresenterImpl(this,
                new DeviceRepositoryImpl(this));

        init();

        // Must stay paired with the unregister in onDestroy; onCommand receives nothing before
        // this runs.
        EventBus.getDefault().register(this);
        // Registers this activity with the application object.
        ClientApp.getInstance().addActivity(this);
    }

    private void init() {
        mSN = (EditText) findViewById(R.id.device_sn);
        mPassword = (EditText) findViewById(R.id.device_password);
        mName = (EditText) findViewById(R.id.device_name);
        mCancel = (TextView) findViewById(R.id.tv_cancel);
        mConfirm = (TextView) findViewById(R.id.tv_comfirm);
        mIsPrivate = (CheckBox) findViewById(R.id.cb_is_private);
        mIsPublic = (CheckBox) findViewById(R.id.cb_is_public);
        mPublic = (TextView) findViewById(R.id.tv_public);
        mPrivate = (TextView) findViewById(R.id.tv_private);
        llCheckbox = (LinearLayout) findViewById(R.id.ll_check_box);
        Intent intent = getIntent();
        sn = intent.getStringExtra("sn");
        rowid = intent.getIntExtra("rowid", 0);
        mMobile = intent.getStringExtra("mobile");
        mIsMaster = intent.getIntExtra("master", 0);

        // No serial means add mode; the field is prefilled with "DY09" and the cursor set at 4, so
        // six more characters give the 10 required on confirm.
        if (sn == null) {
            mToolbar.setTitle(R.string.add_device_acti_title_add);
            mIsEditing = false;
            mSN.setText("DY09");
            mSN.setSelection(4);
            mPassword.setHint("abcd1234");
            // Without a logged-in user only public mode can be used, so the password field is
            // shown for it.
            if (ClientApp.getInstance().getUserName() == null){
                mIsPrivate.setChecked(false);
                mIsPublic.setChecked(true);
                mPassword.setVisibility(View.VISIBLE);
            }

        } else {
            // Edit mode hides the private/public choice and sets isPrivate false, so confirm
            // always goes through addDevice; a "mobile" extra selects the private box and hides
            // the password.
            llCheckbox.setVisibility(View.GONE);
            isPrivate = false;
            if (mMobile != null){
                mPassword.setVisibility(View.GONE);
                mIsPrivate.setChecked(true);
                mIsPublic.setChecked(false);
            }else {
                mPassword.setVisibility(View.VISIBLE);
                mIsPrivate.setChecked(false);
                mIsPublic.setChecked(true);
            }
            mIsEditing = true;
            mToolbar.setTitle(R.string.add_device_acti_title_edit);
            // setSelection at the password's length puts the cursor after its last character.
            String password = intent.getStringExtra("password");
            String name = intent.getStringExtra("name");
            mSN.setText(sn);
            mSN.setEnabled(false);
            mPassword.setText(password);
            mPassword.setSelection(password.length());
            mName.setText(name);

        }


        // Choosing private needs a login: without a user name it opens LoginActivity for a result
        // and leaves the checkbox state to onActivityResult.
        mIsPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClientApp.getInstance().getUserName() == null){
                    Intent intent = new Intent(AddDeviceActivity.this, LoginActivity.class);
                    intent.putExtra("tag", "AddDeviceActivity");
                    startActivityForResult(intent, loginRequestCode);
                }else {
                    mIsPrivate.setChecked(true);
                    mIsPublic.setChecked(false);
                    AddDeviceActivity.this.isPrivate = true;
                    mPassword.setVisibility(View.GONE);
                }

            }
        });
        // Public mode shows the password field, which addDevice requires.
        mIsPublic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsPrivate.setChecked(false);
                mIsPublic.setChecked(true);
                AddDeviceActivity.this.isPrivate = false;
                mPassword.setVisibility(View.VISIBLE);
            }
        });

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String SN = mSN.getText().toString();
                String describe = mName.getText().toString();
                // Only a non-empty serial whose length isn't 10 is rejected here; an empty one
                // passes on and, on the addDevice path, is stopped by check().
                if (SN!= null && !SN.equals("") && SN.length() != 10){
                    showToastMsg("SN号码必须是10位");
                }else {
                    // A logged-in user in private mode binds through AddBundingDeviceActivity,
                    // whose result returns under bindRequestCode.
                    if (ClientApp.getInstance().getUserName() != null && isPrivate){
                        Intent intent = new Intent(AddDeviceActivity.this,AddBundingDeviceActivity.class);
                        intent.putExtra("sn",SN);
                        intent.putExtra("name",describe);
                        startActivityForResult(intent,bindRequestCode);
                    }else {
                        // Otherwise the device is resolved, stored and subscribed from this
                        // screen.
                        addDevice(SN);
                    }
                }

            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDeviceActivity.this.finish();

            }
        });

    }


    @Override
    public void onDeviceAdded(boolean isAddedByOthers) {
        // True shows a toast, sets result 2 and closes; false shows another toast and keeps the
        // form open.
        if (isAddedByOthers) {
            showToastMsg(R.string.add_device_acti_toast_device_add);
            Intent i = new Intent();
            setResult(resultCode,i);
            finish();
        } else {
            showToastMsg(R.string.add_device_acti_toast_device_exist);
        }
    }

    @Override
    public void onDeviceUpdated() {
        // After an update the screen closes as if back were pressed.
        onBackPressed();
    }

    /**
     * Sends command 25 through ClientApp and returns without sending when either value is null.
     */
    public void subscribe(String sn, String passwd){
        if (sn == null || passwd == null)
            return;

        Command command;
        // Below API 23 the command carries four arguments, adding the Android id and device info;
        // from 23 on only serial and password; the constructor's second value matches that count.
        if (Build.VERSION.SDK_INT < 23) {
            command = new Command((short) 25, 4);
            command.addArgument(sn.getBytes())
                    .addArgument(passwd.getBytes())
                    .addArgument(Utils.getAndroidId(AddDeviceActivity.this).getBytes())
                    .addArgument(Utils.getDeviceInfo(AddDeviceActivity.this).getBytes());
        } else {
            command = new Command((short) 25, 2);
            command.addArgument(sn.getBytes());
            command.addArgument(passwd.getBytes());
        }
        ClientApp.getInstance().sendCommand(command);

    }
    /**
     * Command 54 with the serial field's current text as its only argument.
     */
    private void requestStatus() {
        ClientApp.getInstance().sendCommand(new Command((short) 54, 1).addArgument
                (mSN.getText().toString().getBytes()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command cmd) {
        // Reply 28: the text of argument 1 up to its first colon is read as a numeric code, e.g.
        // "504:…" gives 504; without a colon only an error toast is shown.
        if (cmd.getCmd() == 28) {
            String reply = new String(cmd.getArgument(1));
            if(!reply.contains(":")) {
                showToastMsg(R.string.operation_acti_dialog_status_error);
                return;
            }

            String[] status = reply.split(":");
            // Raw bytes of the same argument, kept for setDeviceStatus.
            byte[] extended_status = cmd.getArgument(1);
            Integer regId = Integer.valueOf(status[0]);
            switch (regId) {
                // Both branches record code 0 and ask for status with command 54 instead of saving
                // the device now.
                case 0: //登录成功，信息正确
                    if (mIsEditing) {
                        ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 0);
                       requestStatus();
                    } else {
                        ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 0);
                        requestStatus();
                    }
                    break;
                // Edit mode updates the device with the address and port from addDevice and stores
                // the raw reply as its status; add mode adds it.
                case 504:
                    ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 504);
                    if (mIsEditing) {
                        mPresenter.updateDevice(new Device(mSN.getText().toString(), mPassword
                                .getText().toString(), mName.getText().toString(), rowid, address, port));
                        ClientApp.getInstance().setDeviceStatus(mSN.getText().toString(), extended_status);
                    } else {
                        mPresenter.addDevice(mSN.getText().toString(), mPassword.getText().toString(),mName.getText
                                ().toString(),mIsMaster,mMobile,address,port);
                    }
                    break;

                case 508: //未激活
                    ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 508);
                    // The 508 and 503 codes only warn while editing, but still add the device in
                    // add mode; codes not listed change nothing.
                    if (mIsEditing) {
                        showToastMsg(R.string.login_acti_dialog_alert_login_error_not_activate);
                    } else {
                        mPresenter.addDevice(mSN.getText().toString(), mPassword.getText().toString(),mName.getText
                                ().toString(),mIsMaster,mMobile,address,port);
                    }
                    break;
                case 503://密码错误
                    Log.e("Login=====","密码错误");
                    ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 503);
                    if (mIsEditing) {
                        showToastMsg(R.string.login_acti_dialog_alert_login_error_password);
                    } else {
                        mPresenter.addDevice(mSN.getText().toString(), mPassword.getText().toString(),mName.getText
                                ().toString(),mIsMaster,mMobile,address,port);
                    }
                    break;
            }
        }else if (cmd.getCmd() == 55){
            // Reply 55 has no colon check; each listed code records the login status and then
            // updates or adds the device, and other codes are ignored.
            Log.e("cmdCode===",""+cmd.getCmd());
           String reply = new String(cmd.getArgument(1));
            String[] status = reply.split(":");
            byte[] extended_status = cmd.getArgument(1);
            Integer regId = Integer.valueOf(status[0]);
            switch (regId){
                case 508: //未激活
                    ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 508);
                    if (mIsEditing) {
                        mPresenter.updateDevice(new Device(mSN.getText().toString(), mPassword
                                .getText().toString(), mName.getText().toString(), rowid, address, port));
                    } else {
                        mPresenter.addDevice(mSN.getText().toString(), mPassword.getText().toString(),mName.getText().toString(),mIsMaster,mMobile,address,port);
                    }
                    break;
                case 503://密码错误
                    Log.e("Login2=====","密码错误");
                    ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 503);
                    if (mIsEditing) {
                        mPresenter.updateDevice(new Device(mSN.getText().toString(), mPassword.getText().toString(),
                                mName.getText().toString(),rowid,address,port));
                    } else {
                        mPresenter.addDevice(mSN.getText().toString(), mPassword.getText().toString(),mName.getText().toString(),mIsMaster,mMobile,address,port);
                    }
                    break;
                case 504:
                    ClientApp.getInstance().setDeviceLoginStatus(mSN.getText().toString(), 504);
                    if (mIsEditing) {
                        mPresenter.updateDevice(new Device(mSN.getText().toString(),mPassword.getText().toString(),mName.getText()
                                .toString(),rowid,address,port));
                    } else {
                        mPresenter.addDevice(mSN.getText().toString(), mPassword.getText().toString(),mName.getText()
                                .toString(),mIsMaster,mMobile,address,port);
                    }
                    break;
            }

        }else if (cmd.getCmd() == 56){
            Log.e("cmdCode===",""+cmd.getCmd());
            // Reply 56 stores argument 1's raw bytes as the status of the serial in the field.
            byte[] extended_status = cmd.getArgument(1);
            ClientApp.getInstance().setDeviceStatus(mSN.getText().toString(), extended_status);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_add_device, menu);
        // Add mode and non-master users get a blank title for the save item; only a master editing
        // a device sees it labeled for sharing.
        if (sn == null){
            MenuItem item = menu.findItem(R.id.action_save);
            item.setTitle("");
        }else {
            // 0 是普通用户1是管理员
            if (mIsMaster == 1){
                MenuItem item = menu.findItem(R.id.action_save);
                item.setTitle("分享");
            }else {
                MenuItem item = menu.findItem(R.id.action_save);
                item.setTitle("");
            }

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // Only masters open ShareDeviceActivity with the serial; for others the tap is
            // consumed without effect.
            if (mIsMaster == 1) {
                Intent i = new Intent(AddDeviceActivity.this, ShareDeviceActivity.class);
                i.putExtra("device",sn);
                startActivity(i);

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addDevice(String sn1) {
        // Upper-cased before the checks, so a serial typed in lower case is stored and subscribed
        // in upper case.
        String sn = sn1.toUpperCase();
        String password = mPassword.getText().toString();
        String name = mName.getText().toString();
        // check shows its own toast, so a failed check simply returns.
        if (!check(sn, password))
            return;

        // null means the presenter found no address for this serial and password; otherwise the
        // string is split at colons, e.g. "host:9000" gives address "host" and port "9000".
        ip = mPresenter.getDeviceAddress(sn, password);
        if (ip == null){
            showToastMsg("请输入正确的SN号和密码");
            return;
        }else {
            address = ip.split(":")[0];
            port = ip.split(":")[1];
            if (mIsEditing) {
                // Same 10-character rule as the confirm handler, here applied to the upper-cased
                // serial.
                if(sn.length() != 10){
                    showToastMsg("SN号码必须是10位");
                }else {
                    // Updates locally first, then the server-side description only when a session
                    // exists, then subscribes so the reply reaches onCommand.
                    mPresenter.updateDevice(new Device(sn, password, name, rowid, mIsMaster, mMobile, address, port));
                    if (ClientApp.getInstance().getSessionId() != null)
                        fixDeviceDescribe(sn,name);
                    subscribe(sn, password);
                }
            } else {
                if(sn.length() != 10){
                    showToastMsg("SN号码必须是10位");
                }else {
                    // The device is stored before subscribing; the reply may add or update it
                    // again through onCommand.
                    mPresenter.addDevice(sn, password, name, mIsMaster, mMobile, address, port);
                    subscribe(sn, password);
                }
            }
        }
    }
    @Override
    public void cancelDialog() {
        dismissDialog();
    }

    /**
     * An empty serial is reported before an empty password, with one toast per call.
     */
    private boolean check(String sn, String password) {
        if (sn.equals("")) {
            showToastMsg(R.string.add_device_acti_toast_sn);
            return false;
        }

        if (password.equals("")) {
            showToastMsg(R.string.add_device_acti_toast_password);
            return false;
        }

        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking, paired with onPause.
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
        // Stops delivery of Command events to this finished activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts the serial and new description with the session header; a successful reply is only
     * logged, while a bad status or any exception shows a failure toast. execute() blocks the
     * calling thread.
     */
    public void fixDeviceDescribe(String sn,String describe){
        Request request;
        FormBody body = new FormBody.Builder()
                    .add("device", sn)
                    .add("describe",describe)
                    .build();

        request = new Request.Builder()
                .url("http://svr.devicecloud.example:8080/mobile/describe.do")
                .addHeader("JSESSIONID", ClientApp.getInstance().getSessionId())
                .post(body)
                .build();
        try {
            Response response = mOkHttp.newCall(request).execute();
            if (response.isSuccessful()){
                String  result = response.body().string();
               Log.e("修改描述", result);
            }else {
                showToastMsg("修改失败，请检查网络再试!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToastMsg("修改失败，请检查网络再试!");
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == loginRequestCode){
            // Any other result, including a cancelled login, returns to public mode with the
            // password shown.
            if (resultCode == LoginActivity.RESULT_LOGGED_IN){
                isPrivate = true;
                mPassword.setVisibility(View.GONE);
                mIsPrivate.setChecked(true);
                mIsPublic.setChecked(false);
            }else {
                isPrivate = false;
                mPassword.setVisibility(View.VISIBLE);
                mIsPrivate.setChecked(false);
                mIsPublic.setChecked(true);
            }
        }else if (requestCode == bindRequestCode){
            // Any result from the binding screen lands here: the serial is read from its data
            // intent, passed to DeviceListActivity as addDeviceSn, and this form closes.
            showToastMsg(R.string.add_device_acti_toast_device_update);
            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.putExtra("addDeviceSn",data.getStringExtra("sn"));
            startActivity(intent);
            finish();
        }

    }
}
