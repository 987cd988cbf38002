/*
 * Handles JPush broadcasts by their action. A registration logs the device's registration id, and
 * a received notification is only logged. An opened notification has its JSON extra parsed and its
 * info field passed to MainActivity, which is started in a new task.
 */
package com.quavevel.symbio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.quavevel.symbio.activity.MainActivity;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	String TAG = "PushReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			String id = bundle.getString("cn.jpush.android.REGISTRATION_ID");
			Log.e(TAG, "[MyReceiver] 接收Registration Id : " + id);

		} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
			Log.e(TAG, "收到了通知");
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent
				.getAction())) {
			// A missing extra, JSON that does not parse or an absent info key throws here; the
			// exception is printed and nothing opens.
			try {
				// 输出自定义参数
				String jpush_data = bundle.getString("cn.jpush.android.EXTRA");
				JSONObject obj = new JSONObject(jpush_data);
				String info = obj.get("info").toString();
				Log.e(TAG, "info:" + info);
				Intent intentActivity = new Intent(context, MainActivity.class);
				intentActivity.putExtra("cn.jpush.android.EXTRA", info);
				// A receiver's context is not an activity, so starting one from it needs a new
				// task.
				intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
