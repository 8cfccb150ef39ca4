/*
 * Shows the list of users a device is shared with, and lets the user add or remove sharers.
 * onCreate reads the device identifier from the launching intent, creates the presenter with this
 * activity as its view, and asks it to load the list, which comes back through setDatas. Adding
 * starts at the toolbar menu item, opens a number-entry dialog and then calls the presenter's
 * addSharer. Removal runs through deleteShare, a confirmation dialog and unBindMobie. After each
 * successful add or delete callback, the list is requested again with the same identifier.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import cn.daltetro.sce.R;
import cn.daltetro.sce.presentation.presenters.ShareDevicePresenter;
import cn.daltetro.sce.presentation.presenters.impl.ShareDevicePresenterImpl;
import cn.daltetro.sce.presentation.ui.adapters.ShareDeviceAdapter;
import cn.daltetro.sce.presentation.ui.customviews.SpacesItemDecoration;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.PasswordSettingDialog;

import java.util.List;

public class ShareDeviceActivity extends BaseActivity implements ShareDevicePresenter.View {

    private Menu mMenu;
    private PasswordSettingDialog passWordSettingDialog;
    private ShareDevicePresenter mShareDevicePresenter;
    private RecyclerView mDeviceList;
    private ShareDeviceAdapter mAdapter;
    /**
     * Taken from the "device" intent extra and passed to every presenter call. getStringExtra
     * yields null when that extra is absent.
     */
    private String mSN;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_share_device);
        Intent intent = getIntent();
        mSN = intent.getStringExtra("device");
        mShareDevicePresenter = new ShareDevicePresenterImpl(this);
        // Runs before getdate so that mAdapter already exists when the presenter delivers results
        // through setDatas.
        initView();

        mShareDevicePresenter.getdate(mSN);
    }

    private void initView() {
        ToolBar toolbar = (ToolBar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setTitle("设备分享列表");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mDeviceList = ((RecyclerView) findViewById(R.id.rv_device_share));
        mAdapter = new ShareDeviceAdapter(this,this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mDeviceList.setLayoutManager(mLayoutManager);
        mDeviceList.setAdapter(mAdapter);
        mDeviceList.addItemDecoration(new SpacesItemDecoration(10));
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDeviceList.setItemAnimator(new DefaultItemAnimator());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so the add item can be looked up right after inflation.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.activity_peripheral, menu);
        mMenu.findItem(R.id.menu_item_add_peripheral).setIcon(R.drawable.add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any other item, such as home, falls through to the superclass handling. The superclass
        // result is returned even when the add dialog was opened.
        if (item.getItemId() == R.id.menu_item_add_peripheral) {
            sharedialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void sharedialog() {
        // Starts with empty text and a prompt asking for the phone number of the user to share
        // with.
        passWordSettingDialog = new PasswordSettingDialog(this, "", "请输入被分享用户号码");
        Window dialogWindow = passWordSettingDialog.getWindow();
        Display d = this.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Computes 85% of the screen width. For example, a 1080 px wide display gives 918.
        p.width = (int) (d.getWidth() * 0.85); // 宽度设置为屏幕的0.85
        final EditText editText = (EditText) passWordSettingDialog.getEditText();
        // Brings up a numeric keyboard, but any typed length is still possible.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        passWordSettingDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before validation, so rejected input must be entered again
                // through the menu.
                passWordSettingDialog.dismiss();
                String mMobile = editText.getText().toString();
                Log.e("mMobile", mMobile);
                // Only input of exactly 11 characters is sent, for example "13800000000". A
                // 10-digit entry shows the error toast instead.
                if (!mMobile.isEmpty() && mMobile.length() == 11) {
                    mShareDevicePresenter.addSharer(mMobile, mSN);
                } else {
                    showToastMsg(R.string.enter_correct_phone_number);
                }
            }
        });

        passWordSettingDialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passWordSettingDialog.dismiss();
            }
        });
        passWordSettingDialog.show();
    }

    @Override
    public void setDatas(List<String> data) {
        // Hands the loaded sharer list to the adapter. The same method runs again after every
        // reload.
        mAdapter.setDatas(data);
        showToastMsg("获取成功!");
    }

    @Override
    public void addSharer() {
        showToastMsg("添加成功!");
        // Reloads the list so the new sharer appears.
        mShareDevicePresenter.getdate(mSN);
    }
    @Override
    public void deleteShare(final String mobile) {
        // The unbind request is sent only when the user confirms in the dialog. Cancelling leaves
        // the sharer untouched.
        showConfirmDialog(R.string.base_acti_dialog_alert_common_title, R.string.delete_sharer, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShareDevicePresenter.unBindMobie(mobile,mSN);
                dismissDialog();
            }
        });
    }
    @Override
    public void unBindShare() {
        showToastMsg("删除成功!");
        // Reloads the list so the removed sharer disappears.
        mShareDevicePresenter.getdate(mSN);
    }

}
