/*
 * Shows the user's devices in a list and hands every action on them to a presenter, which reports
 * back through the View callbacks such as showDevices, onLogin and onBackup. The presenter is
 * built in onCreate, resumed in onResume and stopped in onDestroy. Menu items, list clicks, edits
 * and deletes go out from here to the presenter or to other screens. Whether a session id exists
 * decides two things: if the device-fetch service is started, and if a delete removes a bound
 * device or a local one.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.model.Device;
import cn.daltetro.sce.presentation.presenters.DeviceListPresenter;
import cn.daltetro.sce.presentation.presenters.impl.DeviceListPresenterImpl;
import cn.daltetro.sce.presentation.services.GetDeviceService;
import cn.daltetro.sce.presentation.ui.adapters.DevicesAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.storage.DeviceRepositoryImpl;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 设备列表：登录用户看到服务器上绑定的设备，游客看到本机添加的设备及其状态。
 */
public class DeviceListActivity extends BaseActivity implements DeviceListPresenter.View {
    private static final String TAG = "DeviceListActivity";

    private DeviceListPresenter mPresenter;
    private DevicesAdapter mAdapter;
    private RecyclerView mDeviceList;
    /**
     * Edit mode flag for the list; flipped by the edit menu item and pushed to the adapter on
     * every flip.
     */
    private boolean mEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.device_list);

        mDeviceList = (RecyclerView) findViewById(R.id.rv_devices);
        mDeviceList.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DevicesAdapter(this, this);
        mDeviceList.setAdapter(mAdapter);
        // The presenter gets this activity as its view and a repository tied to this context; its
        // results come back through the callbacks below.
        mPresenter = new DeviceListPresenterImpl(this, new DeviceRepositoryImpl(this));

        // Only a logged-in account has a session id, so only then is the service started; guests
        // rely on the presenter's local data.
        if (ClientApp.getInstance().getSessionId() != null) {
            startService(new Intent(this, GetDeviceService.class));
        }
        ClientApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 列表页只处理本页的主机应答
        ClientApp.getInstance().setTAG(TAG);
        // The tag is set first, so it is already in place for anything resume() starts.
        mPresenter.resume();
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
        // Stops the presenter that was created in onCreate, so it can no longer call back into a
        // destroyed view.
        mPresenter.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_device_list, menu);
        // The user center item is visible only when a user name is set, so guests never see it.
        menu.findItem(R.id.menu_item_user_center).setVisible(ClientApp.getInstance().getUserName() != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_add_device:
                startActivity(new Intent(this, AddDeviceActivity.class));
                return true;
            case R.id.menu_item_edit_devices:
                // A plain toggle: the first tap turns edit mode on, the second turns it off, and
                // so on.
                mEditing = !mEditing;
                mAdapter.controlView(mEditing);
                return true;
            case R.id.menu_item_multi_live_video:
                startActivity(new Intent(this, MultiLiveVideoActivity.class));
                return true;
            case R.id.menu_item_user_center:
                startActivity(new Intent(this, UserCenterActivity.class));
                return true;
            case R.id.menu_item_switch_host:
                startActivity(new Intent(this, HostNamePickerActivity.class));
                return true;
            case R.id.menu_item_backup:
                mPresenter.backup();
                return true;
            case R.id.menu_item_restore:
                mPresenter.restore();
                return true;
        }
        // Ids not handled above fall through to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showText(int id) {
        showToastMsg(id);
    }

    @Override
    public void showDevices(List<Device> devices) {
        // Updates the adapter before scrolling, so the scroll positions below match what the list
        // shows.
        mAdapter.updateDevices(devices);
        // 刚绑定的设备滚动到可见
        String addedSn = getIntent().getStringExtra("addDeviceSn");
        // With no addDeviceSn extra the loop never runs; it does not break, so if several devices
        // share the serial the last matching index wins.
        for (int i = 0; addedSn != null && i < devices.size(); i++) {
            if (addedSn.equals(devices.get(i).getSn())) {
                mDeviceList.scrollToPosition(i);
            }
        }
    }

    @Override
    public void onEditListItem(Device device, int isMaster) {
        // Opens the add-device screen pre-filled with this device's fields and the master flag
        // given by the adapter.
        Intent intent = new Intent(this, AddDeviceActivity.class);
        intent.putExtra("sn", device.getSn());
        intent.putExtra("rowid", device.getRowid());
        intent.putExtra("mobile", device.getMobile());
        intent.putExtra("master", isMaster);
        intent.putExtra("password", device.getPassword());
        intent.putExtra("name", device.getName());
        startActivity(intent);
    }

    @Override
    public void onDeleteListItem(final Device device) {
        showConfirmAndCancelDialog(R.string.base_acti_dialog_alert_common_title, R.string.device_list_acti_delete_device,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        // With a session the presenter removes the server-side binding; without
                        // one it deletes the locally added device.
                        if (ClientApp.getInstance().getSessionId() != null) {
                            mPresenter.deleteBindDevice(device);
                        } else {
                            mPresenter.deleteDevice(device);
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });
    }

    @Override
    public void onClickListItem(Device device) {
        // The presenter does the login; on success it calls onLogin, which opens the operation
        // screen.
        mPresenter.login(device);
    }

    @Override
    public void onBackup(boolean isSuccess) {
        showToastMsg(isSuccess ? R.string.device_list_acti_backup_success : R.string.device_list_acti_backup_failed);
    }

    @Override
    public void onRestore(boolean isSuccess) {
        showToastMsg(isSuccess ? R.string.device_list_acti_restore_success : R.string.device_list_acti_restore_failed);
    }

    @Override
    public void onLogin(Device device) {
        Intent intent = new Intent(this, OperationActivity.class);
        intent.putExtra("isMaster", device.getIsMaster());
        intent.putExtra("mobile", device.getMobile());
        intent.putExtra("SN", device.getSn());
        intent.putExtra("name", device.getName());
        // A null device type is sent as an empty string, so the extra is never null.
        intent.putExtra("deviceType", device.getDeviceType() == null ? "" : device.getDeviceType());
        startActivity(intent);
    }

    @Override
    public void showSocketConnectingProgress() {
        // Connecting and logging in both show the same loading dialog.
        showLoadingDialog(R.string.loading);
    }

    @Override
    public void showLoginingProgress() {
        showLoadingDialog(R.string.loading);
    }

    @Override
    public void updateView(boolean isNetWork) {
        // Only a failed connection is reported; true shows nothing.
        if (!isNetWork) {
            showToastMsg(R.string.connect_failed);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returns true) and asks for confirmation; confirming exits the whole
        // app through ClientApp rather than just closing this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmDialog(-1, R.string.login_acti_dialog_exit_msg, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClientApp.getInstance().exit();
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
