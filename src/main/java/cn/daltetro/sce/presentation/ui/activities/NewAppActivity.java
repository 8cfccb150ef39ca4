/*
 * Shows the details of a host program update passed in as a JSON string extra, and lets the user
 * start the download on the current device. onCreate fills the version, change list and size from
 * that JSON. Both the update text and the menu action send command 49 with byte 0xd8 and open the
 * progress dialog at "0". Replies arrive over the event bus. A file key of "0" with progress below
 * "100" refreshes the dialog through mHandler, "100" closes it, and any other key shows the text
 * as a toast.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;
import cn.daltetro.sce.presentation.ui.dialog.DownLoadDialog;

import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class NewAppActivity extends BaseActivity {

    private TextView mVersion;
    private TextView mSize;
    private TextView mContent;
    private TextView mUpdate;
    private Menu mMenu;
    /**
     * JSON text from the intent, read once in onCreate for the keys versionName, content and
     * fileSize.
     */
    private String checkResult;
    private DownLoadDialog downloadDialog;
    /**
     * Latest progress text from a reply; onCommand writes it and mHandler reads it, both on the
     * main thread.
     */
    String downloadResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_new_app);
        checkResult = getIntent().getStringExtra("checkResult");
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setTitle("主机程序更新");
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mVersion = (TextView) findViewById(R.id.tv_version);
        mContent = (TextView) findViewById(R.id.tv_content);
        mSize = (TextView) findViewById(R.id.tv_size);
        mUpdate = (TextView) findViewById(R.id.tv_update);
        // Any exception here, including one from a missing extra, is only printed; views set
        // before the failure keep their values and the rest stay as the layout left them.
        try {
            DecimalFormat format = new DecimalFormat("0.00");
            JSONObject jsonObject = new JSONObject(checkResult);
            mVersion.setText(jsonObject.getString("versionName"));
            String content = null;
            // Semicolon-separated entries become one line each, so "a;b;c" is shown as "a", "b"
            // and "c" on three lines. The content string is fetched and split again on every pass.
            for (int i = 0; i < (jsonObject.getString("content").split(";")).length; i++) {
                if (content == null) {
                    content = jsonObject.getString("content").split(";")[i];
                } else {
                    content += "\n" + jsonObject.getString("content").split(";")[i];
                }
            }
            mContent.setText(content);

            // Converts bytes to megabytes with two decimals; 3145728 bytes gives 3.00, shown as
            // "3.00M".
            float size = (float) (jsonObject.getInt("fileSize")) / 1024 / 1024;
            String sizeText = format.format(size);
            mSize.setText(sizeText + "M");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Does the same as the menu's update action.
        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downLoadUpdate();
                downloadDialog("0");
            }
        });

        EventBus.getDefault().register(this);

        ClientApp.getInstance().addActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        mMenu = menu;
        getMenuInflater().inflate(R.menu.activity_add_device, menu);
        // Reuses the add-device menu and retitles its save item as the update action.
        mMenu.findItem(R.id.action_save).setTitle("更新");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_save){
            downLoadUpdate();
            downloadDialog("0");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For what 0, copies downloadResult into the dialog and, while the dialog is showing,
     * schedules itself again after one second, so the text refreshes until the dialog closes. Any
     * other what cancels the dialog. Each progress reply posts another what 0, so refresh chains
     * can run side by side.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                ((TextView) downloadDialog.getTextView()).setText(downloadResult);
                if (downloadDialog.isShowing()) {
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            } else {
                downloadDialog.cancel();
            }
        }
    };

    private void downloadDialog(String progress) {
        // One dialog is kept for the activity's life; later calls only pass it the new progress.
        if (null == downloadDialog) {
            downloadDialog = new DownLoadDialog(this, progress);
        } else {
            downloadDialog.getValue(progress);
        }
        Window dialogWindow = downloadDialog.getWindow();
        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Width is 80% of the display; a display 1080 px wide gives 864.
        params.width = (int) (display.getWidth() * 0.8);
        downloadDialog.show();
    }

    private void downLoadUpdate() {
        // Two arguments: the current device's SN and the byte 0xd8 that onCommand matches in
        // replies.
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{(byte) 0xd8});
        ClientApp.getInstance().sendCommand(command);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {

        // Replies reuse command 49 with the same 0xd8 byte; argument 2 is the file key, and
        // argument 3 is the progress or message text.
        if (command.getCmd() == 49) {
            if (command.getArgument(1)[0] == (byte) 0xd8) {
                String fileKey = new String(command.getArgument(2));
                downloadResult = new String(command.getArgument(3));
                if (fileKey.equals("0")) {
                    // Only the exact text "100" closes the dialog; every other value is handed to
                    // mHandler for display.
                    if (downloadResult.equals("100")) {
                        downloadDialog.dismiss();
                        showToastMsg("下载完成，正在更新重启设备!");
                    }else{
                        mHandler.sendEmptyMessage(0);
                    }
                }else{
                    showToastMsg(downloadResult);
                }
            }
        }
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
        EventBus.getDefault().unregister(this);
    }
}
