/*
 * Opens the store page in a WebView after a login through a presenter. The login uses the account
 * name and password held by the application object. When the presenter gets a cookie back it calls
 * openUrl(cookie): the cookie is given to the WebView's cookie store first, then the page loads.
 * When it has no cookie it calls openUrl(), which loads the page without one.
 */
package cn.daltetro.sce.presentation.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.daltetro.sce.R;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.presentation.presenters.ShoppingPresenter;
import cn.daltetro.sce.presentation.presenters.impl.ShoppingPresenterImpl;
import cn.daltetro.sce.presentation.ui.customviews.ToolBar;

/**
 * 商城：用当前账号登录商城，把登录得到的 cookie 交给 WebView 后打开商城页面。
 */
public class ShoppingActivity extends BaseActivity implements ShoppingPresenter.View {
    private static final String STORE_URL = "http://store.example/";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        ToolBar toolBar = (ToolBar) findViewById(R.id.toolbar);
        toolBar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.shopping);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mWebView = (WebView) findViewById(R.id.wv_shopping);
        // The presenter is not kept in a field; it is only used for this single login, and it
        // reports back through openUrl.
        new ShoppingPresenterImpl(this, this).login(ClientApp.getInstance().getUserName(),
                ClientApp.getInstance().getPassWord());
    }

    @Override
    public void openUrl() {
        mWebView.loadUrl(STORE_URL);
    }

    @Override
    public void openUrl(String cookie) {
        // The cookie is set for the store address before loading, so the first page request
        // already carries it.
        CookieManager.getInstance().setCookie(STORE_URL, cookie);
        openUrl();
    }
}
