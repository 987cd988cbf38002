/*
 * Holds shared constants: the runtime permissions requested as one group, a timer interval, and
 * request codes used to tell apart camera, album and file-stream photo requests made from
 * JavaScript.
 */
package com.quavevel.symbio.uitl;

import android.Manifest;

public class PubConstant {

	private static final String TAG = "PubConstant";	// log的TAG

	public static final String[] REQUEST_PERMISSION = {
			//文件读写权限
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			//拍照权限
			Manifest.permission.CAMERA,
			//发送短信权限
			Manifest.permission.SEND_SMS,
			//拨打电话的权限
			Manifest.permission.CALL_PHONE};

	public static final int timeClick = 3000;	// 定时点击时间

	public static final int CODE_CAMERA_JS = 50;	// 照相机获取照片时js请求码

	public static final int CODE_ALBUM_JS = 51;	// 相册获取照片时js请求码

	public static final int CODE_FILE_JS = 52;	// 文件流获取照片时js请求码

	/**
	 * The codes run 50 to 53 so each result can be matched to exactly one request type.
	 */
	public static final int CODE_FILE_SYS = 53;

	public static final String APP_Host = "http://mobile.portal.example:18180/";
}
