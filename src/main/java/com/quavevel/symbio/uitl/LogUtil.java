package com.quavevel.symbio.uitl;

import android.util.Log;

import com.quavevel.symbio.ProApp;

/**
 * 日志管理工具类
 * 
 */
public class LogUtil
{
	private static final String TAG = "LogUtil";
	/**
	 * 调试模式
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg)
	{
		// ProApp.logTest is "test", so every call reaches android.util.Log.
		if ("test".equals(ProApp.logTest))
		{
			Log.d(tag, msg);
		}
	}

	/**
	 * 错误
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag, String msg)
	{
		if ("test".equals(ProApp.logTest))
		{
			Log.e(tag, msg);
		}
	}

}
