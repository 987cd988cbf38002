/*
 * Hosts the H5 site in a WebView above a five-tab bottom bar and keeps the tabs and the page in
 * step. Selecting a tab calls the page's toWebPage with a page key. setRadioButton maps the same
 * keys back to tab positions. initData configures the WebView, exposes a KndFunc bridge as
 * "kndfunc" and installs a client that sends phone, mail and payment links to other apps. That
 * client keeps same-host pages in place and opens other hosts externally. The page is loaded
 * through redirect 50 ms later. On teardown the cache folders, WebView databases and the WebView
 * itself are cleared.
 */
package com.quavevel.symbio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.quavevel.symbio.R;
import com.quavevel.symbio.h5.KndFunc;
import com.quavevel.symbio.uitl.FilePathUtils;
import com.quavevel.symbio.uitl.LogUtil;

import java.io.File;

public class MainActivity extends WebViewActivity {
    private TabLayout tabLayout;
    private LinearLayout  mLl_process;
    private RelativeLayout mMainLayout;
    private int mText_press,mText_normal;
    private KndFunc mKndFunc;

    /**
     * Handler on the main thread, handed to KndFunc so the bridge has a main-thread handler to
     * post to.
     */
    private Handler mHandler = new Handler();

    private String mWebCachePath, mAppCachePath, tempPath;
    private String TAG = "MainActivity";

    /**
     * Kept as fields because newMsg reaches into tab4's custom view later.
     */
    TabLayout.Tab tab1, tab2, tab3, tab4, tab5;

    @Override
    public int getLayoutId() {
        mContext = this;
        return R.layout.activity_webview;
    }

    @Override
    public void initView() {
        mWebCachePath = FilePathUtils.getIntance().getWebCachePath();
        mAppCachePath = FilePathUtils.getIntance().getAppCachePath();
        // Start URL of the H5 site; it is reused as the host reference for link routing and as the
        // root for back-key handling.
        mHtmlPath = getIntent().getStringExtra("htmlPath");

        mMainLayout = findViewById(R.id.layout_main);
        mWebView = findViewById(R.id.webview);
        mLl_process = findViewById(R.id.ll_process);
        mText_press = mContext.getResources().getColor(R.color.text_press);
        mText_normal = mContext.getResources().getColor(R.color.text_normal);

        initTabs();
    }

    private void initTabs() {
        tabLayout = findViewById(R.id.tabs);
        tab1 = tabLayout.newTab();
        tab2 = tabLayout.newTab();
        tab3 = tabLayout.newTab();
        tab4 = tabLayout.newTab();
        tab5 = tabLayout.newTab();


        setupTab(tab1, "首页", R.drawable.icon_home);
        setupTab(tab2, "圈子", R.drawable.icon_circle);
        setupTab(tab3, "任务", R.drawable.icon_task);
        setupTab(tab4, "消息", R.drawable.icon_message);
        setupTab(tab5, "我的", R.drawable.icon_my);

        tabLayout.addTab(tab1);
        tabLayout.addTab(tab2);
        tabLayout.addTab(tab3);
        tabLayout.addTab(tab4);
        tabLayout.addTab(tab5);

        // Styled by hand because addTab already made the first tab current before the listener
        // below exists, so onTabSelected never runs for it.
        selectTab(tab1,true);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab,true);
                // Positions follow the addTab order above, so 0 to 4 map to HOME, COMMUNITY, TASK,
                // MSG and ME, the same keys setRadioButton accepts.
                switch (tab.getPosition()) {
                    case 0:
                        mWebView.loadUrl("javascript:toWebPage('HOME')");
                        break;
                    case 1:
                        mWebView.loadUrl("javascript:toWebPage('COMMUNITY')");
                        break;
                    case 2:
                        mWebView.loadUrl("javascript:toWebPage('TASK')");
                        break;
                    case 3:
                        mWebView.loadUrl("javascript:toWebPage('MSG')");
                        break;
                    case 4:
                        mWebView.loadUrl("javascript:toWebPage('ME')");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                selectTab(tab,false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Inflates item_tab as the tab's own view and fills its title and icon; selectTab and newMsg
     * later look up children of this view, so every tab must go through here first.
     */
    private void setupTab(final TabLayout.Tab tab, final String title, final int icon) {
        tab.setCustomView(R.layout.item_tab);
        TextView tv = tab.getCustomView().findViewById(R.id.title);
        ImageView iv = tab.getCustomView().findViewById(R.id.icon);
        tv.setText(title);
        iv.setImageResource(icon);
    }

    /**
     * Tints both the label and the icon (SRC_IN keeps the icon's shape and replaces its colour),
     * dark grey when selected and lighter grey otherwise.
     */
    private void selectTab(final TabLayout.Tab tab, boolean select) {
        int colorNormal = Color.parseColor("#858585");
        int colorSelect = Color.parseColor("#333333");
        TextView tv = tab.getCustomView().findViewById(R.id.title);
        ImageView iv = tab.getCustomView().findViewById(R.id.icon);
        if (select) {
            tv.setTextColor(colorSelect);
            iv.setColorFilter(colorSelect, PorterDuff.Mode.SRC_IN);
        } else {
            tv.setTextColor(colorNormal);
            iv.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void initData() {
        initWebView();
        initJSExeLocaMethod();
        initWebviewClient();

        // The first page load runs 50 ms later, after settings, bridge and client are in place, so
        // the first page already has kndfunc and link routing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                redirect();
            }
        }, 50);
        mWebView.requestFocus();
    }

    /**
     * Selecting a tab fires onTabSelected, which calls toWebPage in the page again. An
     * already-selected tab goes to onTabReselected, which does nothing. An unknown name leaves the
     * tabs unchanged.
     */
    public void setRadioButton(String tabName) {
        if ("HOME".equals(tabName)) {
            tabLayout.getTabAt(0).select();
        } else if ("COMMUNITY".equals(tabName)) {
            tabLayout.getTabAt(1).select();
        } else if ("TASK".equals(tabName)) {
            tabLayout.getTabAt(2).select();
        } else if ("MSG".equals(tabName)) {
            tabLayout.getTabAt(3).select();
        } else if ("ME".equals(tabName)) {
            tabLayout.getTabAt(4).select();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setVerticalScrollbarOverlay(false);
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
        // Network images stay blocked until onPageFinished lifts the block, so the page's text can
        // show before images are fetched.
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
        mKndFunc = new KndFunc(mContext,mHandler, mWebView);
        // Pages loaded in this WebView can call the bridge's annotated methods through the global
        // kndfunc object.
        mWebView.addJavascriptInterface(mKndFunc, "kndfunc");
    }

    private void initWebviewClient() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d(TAG, url);
                // Dials directly only if CALL_PHONE is already granted; otherwise the link is
                // consumed with no call and no permission request.
                if (url.startsWith("tel:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    if (ActivityCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        mContext.startActivity(intent);
                    }
                    return true;
                }

                if (url.startsWith("mailto:")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    // The chooser lets the user pick a mail app instead of the WebView trying to
                    // load the mailto address.
                    mContext.startActivity(Intent.createChooser(intent, "请选择"));
                    return true;
                }

                // Payment links go to an external app; if none can take the intent, startActivity
                // throws and the user is asked to install the payment app.
                if(url.startsWith("alipays")){
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "请确认您手机是否安装支付宝!", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }

                // Only the H5 site's own host stays in this WebView, which carries kndfunc; other
                // addresses open in the browser.
                if (!TextUtils.isEmpty(url)) {
                    // Compares only hosts, so any path on the H5 site's host stays here.
                    // TextUtils.equals also treats two null hosts as equal.
                    if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mHtmlPath).getHost())) {
                        view.loadUrl(url);
                    } else {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
                // Returning true in every case means the WebView never loads a URL by itself; an
                // empty URL is simply dropped.
                return true;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // First finished page lifts the image block from initWebView and hides the loading
                // panel.
                mWebView.getSettings().setBlockNetworkImage(false);
                mLl_process.setVisibility(View.GONE);
                String id = JPushInterface.getRegistrationID(MainActivity.this);
                // Passes the push registration ID to the page, wrapped in single quotes as a JS
                // string argument, on every finished page.
                mWebView.loadUrl("javascript:getRegistrationID('" + id + "')");
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. On a sub-page the H5 app's pageBack handles it. On the root
        // (mHtmlPath, mHtmlPath#/ or mHtmlPath#/main) or with no URL yet, KndFunc.loginOut runs
        // instead. For example, mHtmlPath#/task calls pageBack and mHtmlPath#/main calls loginOut.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            String url = mWebView.getUrl();
            if (TextUtils.isEmpty(url)) {
                mKndFunc.loginOut();
            } else if (!url.equals(mHtmlPath) && !url.equals(mHtmlPath + "#/") && !url.equals(mHtmlPath + "#/main")) {
                mWebView.loadUrl("javascript:pageBack()");
            } else {
                mKndFunc.loginOut();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showTabs(boolean flag) {
        if (flag) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the red dot on the message tab (tab4).
     */
    public void newMsg(boolean flag) {
        ImageView red = tab4.getCustomView().findViewById(R.id.red);
        if (flag) {
            red.setVisibility(View.VISIBLE);
        } else {
            red.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // The base onDestroy runs first and unregisters the network receiver; the WebView is then
        // cleared and detached from its layout before destroy.
        super.onDestroy();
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
