/*
 * Shows a single page in a WebView, optionally under a toolbar, using the same WebView settings
 * and kndfunc bridge as MainActivity. The hasTitle extra decides everything that follows. With it,
 * the toolbar shows an up arrow and the page title from onReceivedTitle, and both back and up
 * close the screen. Without it, back closes the screen only at the start URL. Before that it asks
 * the page to go back, and with no URL it calls loginOut. The WebViewClient does not override URL
 * loading, so every link opens inside this WebView.
 */
package com.quavevel.symbio.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavevel.symbio.R;
import com.quavevel.symbio.h5.KndFunc;
import com.quavevel.symbio.uitl.FilePathUtils;

import java.io.File;

public class OutWebViewActivity extends WebViewActivity {

    private LinearLayout  mLl_process;
    private RelativeLayout mMainLayout;
    private KndFunc mKndFunc;

    private String mWebCachePath, mAppCachePath;
    /**
     * Read once in initView; onKeyDown chooses its back behaviour from it.
     */
    private boolean hasTitle;
    private TextView mTitle;

    @Override
    public int getLayoutId() {
        mContext = this;
        return R.layout.activity_out_webview;
    }

    @Override
    public void initView() {
        mHtmlPath = getIntent().getStringExtra("htmlPath");
        mWebCachePath = FilePathUtils.getIntance().getWebCachePath();
        mAppCachePath = FilePathUtils.getIntance().getAppCachePath();

        mMainLayout = findViewById(R.id.layout_main);
        mWebView = findViewById(R.id.webview);
        mLl_process = findViewById(R.id.ll_process);
        Toolbar mToolBar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.title);

        // Defaults to false, so a caller that omits the extra gets no toolbar.
        hasTitle = getIntent().getBooleanExtra("hasTitle",false);
        if(hasTitle){
            mToolBar.setVisibility(View.VISIBLE);
            setSupportActionBar(mToolBar);
            // The built-in action bar title is hidden because mTitle in the layout shows the page
            // title instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } else {
            mToolBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        initWebView();
        initJSExeLocaMethod();
        initWebviewClient();

        // Delay the first load by 50 ms, as in MainActivity, so the bridge and client are attached
        // before redirect loads anything.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                redirect();
            }
        }, 50);
        mWebView.requestFocus();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setHorizontalScrollbarOverlay(false);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        // Blocked until onPageFinished, so text can render before network images arrive.
        webSettings.setBlockNetworkImage(true);
        webSettings.setAllowFileAccess(true);
        // 缓存
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // DOM 存储
        webSettings.setDomStorageEnabled(true);
        // 数据库
        webSettings.setDatabaseEnabled(true);
        // 数据库保存地址
        webSettings.setDatabasePath(mWebCachePath);
        // 应用缓存
        webSettings.setAppCacheEnabled(true);
        // 应用缓存保存地址
        webSettings.setAppCachePath(mAppCachePath);
        // 4 * 1024 * 1024 = 4,194,304 bytes of application cache.
        webSettings.setAppCacheMaxSize(4 * 1024 * 1024);
    }

    @SuppressLint("JavascriptInterface")
    private void initJSExeLocaMethod() {
        // A fresh main-thread Handler is built here because this screen keeps no handler field of
        // its own.
        mKndFunc = new KndFunc(OutWebViewActivity.this,new Handler(), mWebView);
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
    }

    private void initWebviewClient() {
        // Only onPageFinished is overridden; shouldOverrideUrlLoading is left to the default, so
        // links load in this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                mWebView.getSettings().setBlockNetworkImage(false);
                mLl_process.setVisibility(View.GONE);
            }
        });

        // The title is copied into mTitle even when the toolbar is hidden.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                mTitle.setText(title);
            }
        });
    }

    /**
     * Back is always consumed. With a toolbar it just closes the screen. Without one, an empty URL
     * calls loginOut, the exact start URL closes the screen, and any other URL runs the page's
     * pageBack. Unlike MainActivity, only the exact mHtmlPath counts as the start, so mHtmlPath#/
     * still calls pageBack.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if(hasTitle){
                finish();
            } else {
                String url = mWebView.getUrl();
                if (TextUtils.isEmpty(url)) {
                    mKndFunc.loginOut();
                } else if (url.equals(mHtmlPath)) {
                    finish();
                } else {
                    mWebView.loadUrl("javascript:pageBack()");
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The base onDestroy runs first and unregisters the network receiver before the cache
        // folders and WebView data are cleared.
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(false);
        FilePathUtils.getIntance().deleteFile(new File(mWebCachePath));
        FilePathUtils.getIntance().deleteFile(new File(mAppCachePath));
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.clearFormData();
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            mWebView.freeMemory();
            mMainLayout.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

}
