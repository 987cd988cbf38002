/*
 * Base for the WebView screens, which fill mWebView, mHtmlPath and mContext. While the activity
 * lives, a NetworkReceiver listens for connectivity changes; it is registered in onCreate and
 * unregistered in onDestroy. redirect picks the first page: a push message's extra is handed to
 * the page's toMsgDestination, otherwise mHtmlPath is loaded. A new intent replaces the current
 * one and runs redirect again. File results and picked or photographed images are turned into
 * strings and handed to the page's goUpload.
 */
package com.quavevel.symbio.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.quavevel.symbio.ProApp;
import com.quavevel.symbio.uitl.BitmapUitl;
import com.quavevel.symbio.uitl.FilePathUtils;
import com.quavevel.symbio.uitl.Luban;
import com.quavevel.symbio.uitl.NetworkReceiver;
import com.quavevel.symbio.uitl.PubConstant;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WebViewActivity extends BaseActivity {
    /**
     * WebView
     */
    protected WebView mWebView;
    /**
     * H5路径
     */
    protected String mHtmlPath;
    protected Context mContext;
    /**
     * 网络状态监听器
     */

    private NetworkReceiver mNetworkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current network state is checked right after registering, so it is known before any
        // connectivity broadcast arrives.
        mNetworkReceiver = new NetworkReceiver(WebViewActivity.this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
        mNetworkReceiver.checkNetwork();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNetworkReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The intent is replaced first because redirect reads getIntent(); a push tapped while
        // this activity exists is routed with the new extras.
        redirect();
    }

    protected void redirect() {
        try {
            // A non-empty JPush extra is parsed as JSON and inlined in the call as a JS object
            // literal. Invalid JSON throws and is only printed, so nothing is loaded on that call.
            String msg = getIntent().getStringExtra("cn.jpush.android.EXTRA");
            if(!TextUtils.isEmpty(msg)){
                JSONObject jsonObject = new JSONObject(msg);
                mWebView.loadUrl("javascript:toMsgDestination(" + jsonObject + ")");
            }else{
                mWebView.loadUrl(mHtmlPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        if(mWebView != null) {
            mWebView.reload();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; super.onActivityResult still runs for every result.
        if (resultCode == Activity.RESULT_OK) {
            ProgressDialog dialog = ProgressDialog.show(mContext, null, null);
            if(requestCode == PubConstant.CODE_FILE_JS || requestCode == PubConstant.CODE_FILE_SYS){
                JSONArray array = new JSONArray();
                String path = data.getStringExtra("path");
                // CODE_FILE_JS reads the file named by the "path" extra, CODE_FILE_SYS converts
                // the returned content Uri; either way goUpload gets a one-element JSON array.
                array.put(requestCode == PubConstant.CODE_FILE_JS ? FilePathUtils.getIntance().fileToString(path)
                        : FilePathUtils.getIntance().uriToString(data.getData()));
                mWebView.loadUrl("javascript:goUpload('" + array.toString() + "')");
                dialog.dismiss();
            } else {
                dialog.dismiss();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 图库
     */
    public void onFromImgLibrary(Intent data) {
        // Images picked from the library arrive as the "paths" string list; encoding runs off the
        // main thread while the dialog is shown.
        ProgressDialog dialog = ProgressDialog.show(mContext, null, null);
        ArrayList<String> files = data.getStringArrayListExtra("paths");
        new getPicTask(mContext, mWebView, dialog).execute(files);
    }

    /**
     * Compresses and encodes each image in the background, then calls goUpload on the main thread.
     * Each instance is used for one execute call.
     */
    private class getPicTask extends AsyncTask<ArrayList<String>, Void, JSONArray> {
        private Context mContext;
        private WebView mWebView;
        private ProgressDialog mDialog;
        private ArrayList<String> mFiles;

        public getPicTask(Context context,WebView webView, ProgressDialog dialog){
            this.mContext = context;
            this.mWebView = webView;
            this.mDialog = dialog;
        }

        @Override
        protected JSONArray doInBackground(ArrayList<String>... params) {
            JSONArray array = new JSONArray();
            ArrayList<String> files = params[0];
            // Kept for onPostExecute, which sends the original paths alongside the encoded images.
            mFiles = params[0];
            // A null or empty list yields an empty array, so goUpload still runs and the dialog
            // still closes.
            if (files != null && files.size() > 0) {
                for (int i = 0; i < files.size(); i++) {
                    File obj = new File(files.get(i));
                    File newFile = Luban.get(mContext).thirdCompress(obj);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Asks the decoder to subsample the already compressed file, shrinking the
                    // bitmap before it is turned into a string.
                    options.inSampleSize = 3;
                    final Bitmap bitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);
                    array.put(BitmapUitl.bitmapToString(bitmap));
                }
            }
            return array;
        }

        @Override
        protected void onPostExecute(JSONArray array) {
            super.onPostExecute(array);
            JSONArray paths = new JSONArray(mFiles);
            // Both arrays go in single-quoted JS strings; quotes in paths are escaped, so it's
            // becomes it\'s.
            mWebView.loadUrl("javascript:goUpload('" + array.toString() +"','"+paths.toString().replace("'", "\\'")+ "')");
            mDialog.dismiss();
            // References are dropped so the finished task no longer holds the activity or its
            // WebView.
            mWebView = null;
            mContext = null;
        }
    }

    /**
     * 单张图片
     */
    public void onFromPhoto() {
        ProgressDialog dialog = ProgressDialog.show(mContext, null, null);
        ArrayList<String> files = new ArrayList<>();
        // The single photo comes from the camera temp path held by ProApp and goes through the
        // same task as library images.
        files.add(ProApp.getInstance().cameraTempPath);
        new getPicTask(mContext, mWebView, dialog).execute(files);
    }

    @Override
    public void initListener() {

    }


}
