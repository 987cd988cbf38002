/*
 * Bridges a WebView page to native Android features through methods the page's JavaScript can
 * call: tab and badge changes on MainActivity, the app version, photo capture, gallery choice and
 * square cropping, file choosing, multipart image upload, and opening or closing pages. Results go
 * back to the page as "javascript:" URLs that are loaded on the thread behind mHandler, either
 * through callBackHtml or, for uploads, a fixed getPictrueMsg function. The image flow runs
 * getPicture, then goPhoto or fromImgLibrary, then optionally cropImage, and ends in
 * WebViewActivity.onFromPhoto or onFromImgLibrary. getTempFile stores the newest temp image path
 * in ProApp.cameraTempPath, so the last file created is the one recorded there.
 */
package com.quavevel.symbio.h5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.quavevel.symbio.ProApp;
import com.quavevel.symbio.activity.FileChooserActivity;
import com.quavevel.symbio.activity.ImageChooserActivity;
import com.quavevel.symbio.activity.MainActivity;
import com.quavevel.symbio.activity.OutWebViewActivity;
import com.quavevel.symbio.activity.WebViewActivity;
import com.quavevel.symbio.uitl.LogUtil;
import com.quavevel.symbio.uitl.PubConstant;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx_activity_result.RxActivityResult;

public class KndFunc {
    private static final String TAG = "KndFunc";
    /**
     * Some methods check this context's type with instanceof and do nothing otherwise; the picture
     * and file methods cast it to WebViewActivity and throw ClassCastException if it is another
     * type.
     */
    private Context mContext;
    /**
     * JavascriptInterface methods run on a WebView background thread, so WebView and UI work is
     * posted through this handler.
     */
    Handler mHandler;
    WebView mWebView;

    /**
     * Time in milliseconds of the previous loginOut call; it starts at 0, so a first call counts
     * as a first press whenever the clock exceeds PubConstant.timeClick.
     */
    private long tick = 0;

    public KndFunc(Context c, Handler h, WebView v) {
        mContext = c;
        mWebView = v;
        mHandler = h;
    }

    /**
     * Builds "fun(data)", or "fun()" when data is null or empty, and evaluates it in the page. All
     * work happens inside the posted Runnable, and nothing runs if mWebView is null.
     */
    private void callBackHtml(String fun, String data) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mWebView != null) {
                    String script;
                    if (TextUtils.isEmpty(data)) {
                        script = fun + "()";
                    }
                    else {
                        // 将转义的斜杠 "\/" 还原为 "/"
                        script = fun + "(" + data.replaceAll("\\\\/", "/") + ")";
                    }
                    // URL-decodes the whole script, including the function name, so "%20" becomes
                    // a space and "+" also becomes a space before it is loaded.
                    script = URLDecoder.decode(script);
                    mWebView.loadUrl("javascript:" + script);
                    LogUtil.d(TAG, script);
                }
            }
        });
    }

    /**
     * 点击导航事件
     */
    @JavascriptInterface
    public void toSelectBar(final String name) {
        // Only MainActivity owns the tab bar, so calls from any other context are ignored.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).setRadioButton(name);
                }
            });
        }
    }

    @JavascriptInterface
    public void loginOut() {
        // Acts as a double press to exit: a second call within PubConstant.timeClick ms of the
        // previous one finishes the activity. If that value were 2000, calls at 1000 and 2500
        // would finish, while calls at 1000 and 3500 would only show the toast.
        long curr = System.currentTimeMillis();
        if (curr - tick > PubConstant.timeClick) {
            Toast.makeText(mContext, "再按一次退出", Toast.LENGTH_SHORT).show();
        }
        else {
            ((Activity) mContext).finish();
        }
        // Updated on both branches, so each call becomes the reference point for the next one.
        tick = curr;
    }

    /**
     * 导航显示与隐藏
     * 
     * @param param
     *            param: hide 、show
     */
    @JavascriptInterface
    public void navBar(final String param) {
        if (mContext instanceof MainActivity) {
            mHandler.post(() -> {
                // Only the exact strings "hide" and "show" have an effect; any other value is
                // ignored.
                if ("hide".equals(param)) {
                    ((MainActivity) mContext).showTabs(false);
                }
                else if ("show".equals(param)) {
                    ((MainActivity) mContext).showTabs(true);
                }
            });
        }
    }

    @JavascriptInterface
    public void newMsg(final boolean show) {
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) mContext).newMsg(show);
                }
            });
        }
    }

    @JavascriptInterface
    public void getAppVersion(String param) {
        try {
            // param must be a JSON object naming the success and failure callbacks. Malformed
            // JSON, or a package lookup failure, only prints a stack trace and calls neither
            // callback.
            JSONObject obj = new JSONObject(param);
            String sCallback = obj.optString("sCallback", "");// 成功回调
            String fCallback = obj.optString("fCallback", "");// 失败回调
            PackageManager pm = ProApp.getInstance().getPackageManager();
            PackageInfo packinfo = pm.getPackageInfo(ProApp.getInstance().getPackageName(), 0);
            // Concatenation turns a null versionName into "null", so the failure callback runs
            // only when the name is the empty string.
            String ver = "" + packinfo.versionName;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appVersion", ver);
            if (TextUtils.isEmpty(ver)) {
                callBackHtml(fCallback, jsonObject.toString());
            }
            else {
                callBackHtml(sCallback, jsonObject.toString());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 拍照或打开图片选择器
     */
    @JavascriptInterface
    public void getPicture(String num, boolean isResize) {
        // A non-numeric num throws NumberFormatException here, before any dialog is shown.
        final int maxCount = Integer.parseInt(num);
        new AlertDialog.Builder(mContext).setTitle("请选择")
                .setItems(new String[] { "拍照", "从相册选择" }, (dialog, which) -> {
                    // Index 0 is the first item in the list, the camera option; any other index
                    // opens the gallery.
                    if (which == 0) {
                        goPhoto(isResize);
                    }
                    else {
                        fromImgLibrary(maxCount, isResize);
                    }
                }).setNegativeButton("取消", (dialog, which) -> dialog.dismiss()).setCancelable(false).show();
    }

    /**
     * 从相册选择
     */
    private void fromImgLibrary(int maxCount, boolean isResize) {
        WebViewActivity webObj = (WebViewActivity) mContext;
        Intent it = new Intent(mContext, ImageChooserActivity.class);
        it.putExtra("maxCount", maxCount);
        RxActivityResult.on(webObj).startIntent(it).subscribe(result -> {
            if (result.resultCode() == Activity.RESULT_OK) {
                // Cropping applies only to a single-image pick with isResize set, and it uses the
                // first entry of the "paths" extra. Every other successful pick hands the whole
                // result Intent to the activity.
                if (maxCount == 1 && isResize) {
                    ArrayList<String> cache = result.data().getStringArrayListExtra("paths");
                    Uri mediaUri = Uri.fromFile(new File(cache.get(0)));
                    cropImage(webObj, mediaUri);

                }
                else {
                    webObj.onFromImgLibrary(result.data());
                }
            }
        });
    }

    /**
     * 去拍照
     */
    private void goPhoto(boolean isResize) {
        WebViewActivity webObj = (WebViewActivity) mContext;
        // Also records this file's path in ProApp.cameraTempPath as a side effect.
        final Uri mediaUri = getTempFile(webObj);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra("return-data", true);
        // 这里设置了将照片保存的地址，如果不设置，默认是保存到手机默认的相册内 这是路径和文件名
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
        // 调用本地相机
        RxActivityResult.on(webObj).startIntent(takePhotoIntent).subscribe(result -> {
            if (result.resultCode() == Activity.RESULT_OK) {
                // Cropping reads the captured file and writes to a second temp file; a cancelled
                // capture does nothing.
                if (isResize) {
                    cropImage(webObj, mediaUri);
                }
                else {
                    webObj.onFromPhoto();
                }
            }
        });
    }

    /**
     * 调用图片裁剪
     */
    private static void cropImage(WebViewActivity activity, Uri file) {
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(Color.parseColor("white"));
        options.setToolbarWidgetColor(Color.parseColor("black"));
        options.setActiveWidgetColor(Color.parseColor("black"));
        options.setToolbarTitle("裁剪");//设置标题
        // Creating the destination replaces ProApp.cameraTempPath, so after a crop the shared path
        // names the cropped output, not the source.
        Uri destination = getTempFile(activity);
        //1:1 方式裁剪
        Intent i = UCrop.of(file, destination).withOptions(options)
                .withAspectRatio(1, 1)
                .withMaxResultSize(1000, 1000)
                .getIntent(activity);
        //跳转裁剪
        RxActivityResult.on(activity).startIntent(i).subscribe(result -> {
            // Only a confirmed crop notifies the activity; a cancel leaves the page without a
            // result.
            if (result.resultCode() == Activity.RESULT_OK) {
                activity.onFromPhoto();
            }
        });
    }

    /**
     * 在外部缓存目录中创建以时间命名的临时图片文件，并返回其Uri。
     */
    private static Uri getTempFile(Context context) {
        // The name has one-second resolution, so two calls in the same second yield the same file
        // name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timeStamp = format.format(new Date());
        String imgName = "image_" + timeStamp + ".jpg";
        File imageFile = new File(context.getExternalCacheDir(), imgName);
        ProApp.getInstance().cameraTempPath = imageFile.getAbsolutePath();
        // Creates the cache directory so the camera or cropper can write into it.
        if (imageFile.getParentFile() != null) {
            imageFile.getParentFile().mkdirs();
        }
        else {
            imageFile.mkdirs();
        }
        // The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws.
        return FileProvider.getUriForFile(context, "com.quavevel.symbio.provider", imageFile);
    }

    /**
     * 获取文件
     */
    @JavascriptInterface
    public void getFile() {
        LogUtil.d(TAG,"kndfunc.getFile()");
        WebViewActivity webObj = (WebViewActivity) mContext;
        Intent intent = new Intent(mContext, FileChooserActivity.class);
        // The result arrives in WebViewActivity's onActivityResult under PubConstant.CODE_FILE_JS.
        webObj.startActivityForResult(intent, PubConstant.CODE_FILE_JS);
    }

    /**
     * 获取文件(呼起系统文件管理器)
     */
    @JavascriptInterface
    public void getFileBySys() {
        LogUtil.d(TAG,"kndfunc.getFileBySys()");
        WebViewActivity webObj = (WebViewActivity) mContext;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Accepts any MIME type; CATEGORY_OPENABLE limits results to content that can be opened as
        // a stream.
        intent.setType("*/*");//设置类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            webObj.startActivityForResult(
                    Intent.createChooser(intent, "请选择文件"),
                    PubConstant.CODE_FILE_SYS);
        } catch (ActivityNotFoundException ex) {
            //若无可用文件管理器
            Toast.makeText(mContext,
                    "没有文件管理器!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 上传图片
     */
    @JavascriptInterface
    public void uploadPics(String url, String params, String paths, String token) {
        // url must parse as an http or https URL; HttpUrl.parse returns null otherwise, and this
        // line then throws.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (!TextUtils.isEmpty(params)) {
            urlBuilder.addQueryParameter("data", params);
        }
        // An empty body is the default, so the POST still goes out when no file qualifies.
        RequestBody body = RequestBody.create(null, new byte[0]);
        if (!TextUtils.isEmpty(paths)) {
            final MediaType MEDIA_TYPE = MediaType.parse("image/*");
            MultipartBody.Builder mbody = new MultipartBody.Builder().setType(MultipartBody.FORM);
            boolean hasPart = false;
            try {
                JSONArray jArray = new JSONArray(paths);
                // paths must be a JSON array of file paths. Each existing file outside the app
                // data directory becomes a part, with its file name used as both field name and
                // filename, so ["/sdcard/a.jpg", dataDir + "/x.jpg"] uploads only a.jpg.
                for (int i = 0; i < jArray.length(); i++) {
                    File file = new File(jArray.getString(i));
                    if (file.exists() && !isInAppDataDir(file)) {
                        mbody.addFormDataPart(file.getName(), file.getName(),
                                RequestBody.create(MEDIA_TYPE, file));
                        hasPart = true;
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // The multipart body replaces the empty one only if at least one file was added.
            if (hasPart) {
                body = mbody.build();
            }
        }

        Request request = new Request.Builder().url(urlBuilder.build()).header("Content-type", "application/json")
                .header("Accept", "application/json").header("Authorization", "Bearer " + token).post(body).build();
        // A new client is built for each upload, with 60-second connect, write and read timeouts.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
        // Runs asynchronously; the callbacks arrive on an OkHttp thread, so each page update is
        // posted through mHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.d("Upload Failure", e.getMessage(), e);
                mHandler.post(() -> mWebView.loadUrl("javascript:getPictrueMsg('网络异常')"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole response body. Successful and unsuccessful responses both reach
                // getPictrueMsg, quoted by JSONObject.quote as a JavaScript string literal.
                final String resp = response.body().string();
                if (response.isSuccessful()) {
                    Log.d("Upload Succes", resp);
                    mHandler.post(() -> mWebView.loadUrl("javascript:getPictrueMsg(" + JSONObject.quote(resp) + ")"));

                }
                else {
                    Log.d("Upload Failure", resp);
                    mHandler.post(() -> mWebView.loadUrl("javascript:getPictrueMsg(" + JSONObject.quote(resp) + ")"));

                }
            }
        });
    }

    /**
     * 判断文件是否位于应用私有数据目录内
     */
    private boolean isInAppDataDir(File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before the comparison.
            String base = new File(mContext.getApplicationInfo().dataDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // Adding the separator stops a sibling prefix from matching: a base of
            // /data/user/0/app does not match /data/user/0/app2/x.
            return target.equals(base) || target.startsWith(base + File.separator);
        }
        catch (IOException e) {
            // A path that cannot be resolved is treated as inside the directory, so it is left out
            // of the upload.
            return true;
        }
    }

    /**
     * 打开新的h5页面
     */
    @JavascriptInterface
    public void openPage(String path, boolean hasTitle) {
        try {
            if (!TextUtils.isEmpty(path)) {
                // OutWebViewActivity receives the page through the "htmlPath" and "hasTitle"
                // extras.
                Intent intent = new Intent(mContext, OutWebViewActivity.class);
                intent.putExtra("htmlPath", path);
                intent.putExtra("hasTitle", hasTitle);
                mContext.startActivity(intent);
            }
            else {
                // A null or empty path only shows an error toast.
                Toast.makeText(mContext, "网页地址错误", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭h5页面
     */
    @JavascriptInterface
    public void closePage() {
        try {
            // Only an Activity context can be finished; any other context is left as is.
            if (mContext instanceof Activity) {
                ((Activity) mContext).finish();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
