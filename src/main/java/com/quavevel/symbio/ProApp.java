/*
 * Application class that keeps a static handle to itself, registers RxActivityResult and starts
 * JPush when the process starts, enabling JPush debug logging only in debug builds.
 */
package com.quavevel.symbio;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import rx_activity_result.RxActivityResult;

public class ProApp extends Application {
	private static ProApp instance;
	public String cameraTempPath;
	public static final String logTest="test";
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		RxActivityResult.register(this);
		JPushInterface.init(this);
		if (BuildConfig.DEBUG) {
			JPushInterface.setDebugMode(true);
		}
	}

	public static ProApp getInstance() {
		return instance;
	}
}
