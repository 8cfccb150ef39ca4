/*
 * Shows a product page in a WebView and asks the current device, through ClientApp commands, for
 * its host version or its log page. Replies come back as EventBus Command events handled on the
 * main thread. The bus is registered in onCreate and unregistered in onDestroy. A "url" extra
 * replaces the default page and suppresses both the version query and the log menu item; a "tag"
 * of FirstActivity also hides the item and skips the query.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.daltetro.common.socket.Command;
import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.ui.adapters.PanelPagerAdapter;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AboutProductActivity extends BaseActivity {
    private ToolBar toolbar;
    private WebView webView;
    /**
     * Chosen when the activity is constructed: model S09 gets one page and every other model the
     * other. mCurrentDeviceModel must be non-null by then, or equals throws.
     */
    private String mUrl = ClientApp.getInstance().mCurrentDeviceModel.equals("S09") ? "http://docs.example/content/?84.html" : "http://docs.example/content/?89.html";
    private String tag;
    /**
     * Non-null only when the caller passed a "url" extra, and used as a flag by the menu and the
     * reply handler.
     */
    private String mNewUrl;
    private String logURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_about_product);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        EventBus.getDefault().register(this);
        toolbar = (ToolBar) findViewById(R.id.toolbar);
        // The same title lookup is repeated in onCommand so the version can be appended to it.
        toolbar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_ABOUT]);
        toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webView = (WebView) findViewById(R.id.about_product);
        if (getIntent().getStringExtra("url") != null) {
            mUrl = getIntent().getStringExtra("url");
            mNewUrl = getIntent().getStringExtra("url");
        }
        WebSettings webSettings = webView.getSettings();
        // 设置Web视图
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webView.loadUrl(mUrl);
        ClientApp.getInstance().addActivity(this);
        tag = getIntent().getStringExtra("tag");

        // The version is requested only when no custom URL was given and the activity was not
        // opened from FirstActivity.
        if (mNewUrl == null && (tag == null || !tag.equals("FirstActivity"))) {
            getDeviceVersion();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_about, menu);
        // The item is hidden for FirstActivity and otherwise titled LOG. The check below hides it
        // again when a custom URL was passed, overriding that title.
        if (tag != null && tag.equals("FirstActivity")) {
            menu.findItem(R.id.about_product).setVisible(false);
        } else {
            menu.findItem(R.id.about_product).setTitle("LOG");
        }
        if (mNewUrl != null){
            menu.findItem(R.id.about_product).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about_product) {
            // The dialog is shown before the request is sent so that the log reply's dismissDialog
            // has a dialog to close.
            showLoadingDialog(R.string.loading, R.string.common_time_out, 10);
            getLog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommand(Command command) {
        // Only code 51 events are handled. The first byte of argument 1 selects the reply kind,
        // and argument 2 carries the text bytes.
        if (command.getCmd() == 51) {
            byte tag = command.getArgument(1)[0];
            // 版本信息
            if (tag == (byte) 0xA7) {
                if (mNewUrl == null) {
                    // For example, payload bytes "1.2" give the title "<about title>(主机版本1.2)".
                    toolbar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_ABOUT]
                            + "(主机版本" + new String(command.getArgument(2)) + ")");
                } else {
                    toolbar.setTitle(getResources().getStringArray(R.array.operation_acti_panel_two)[PanelPagerAdapter.INDEX_ABOUT]);
                }
            } else if (tag == (byte) 0xD0) {// Log URL地址
                // new String(bytes) decodes with the platform default charset.
                logURL = new String(command.getArgument(2));
                Log.e("logURL===", logURL);
                dismissDialog();
                WebSettings webSettings = webView.getSettings();
                // 设置Web视图
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                // The same WebView is reused, so these settings, including the largest text size,
                // stay in effect afterwards.
                webSettings.setTextSize(WebSettings.TextSize.LARGEST);
                webView.loadUrl(logURL);
            }
        }
    }


    private void getDeviceVersion() {
        // The arguments are the current serial's bytes and the selector 0xA7, the value onCommand
        // checks for version replies.
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        command.addArgument(new byte[]{(byte) 0xA7});
        ClientApp.getInstance().sendCommand(command);
    }


    private void getLog() {
        Command command = new Command((short) 49, 2);
        command.addArgument(ClientApp.getInstance().getCurrentSN().getBytes());
        // Same request as getDeviceVersion but with selector 0xD0, which onCommand treats as the
        // log URL reply.
        command.addArgument(new byte[]{(byte) 0xD0});
        ClientApp.getInstance().sendCommand(command);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session tracking is opened here and closed in the matching onPause call.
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
        // Matches the register in onCreate; without it the bus would keep delivering events to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

}
