/*
 * Stand-in for the JPush push service client (cn.jpush.android.api.JPushInterface), which no
 * package registry serves. The push service itself is not rebuilt: init gives the app a
 * registration id of its own, made once and kept in the app's preferences, and
 * getRegistrationID returns it. Only the members the app calls are here.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {
	private static final String TAG = "JPushInterface";
	private static final String PREFS = "jpush_stand_in";
	private static final String KEY_ID = "registration_id";
	private static boolean debugMode;

	public static void init(Context context) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.contains(KEY_ID)) {
			String id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_ID, id).commit();
		}
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static String getRegistrationID(Context context) {
		String id = prefs(context).getString(KEY_ID, "");
		if (debugMode) {
			Log.d(TAG, "registration id: " + id);
		}
		return id;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
