/*
 * Re-checks connectivity for one WebViewActivity each time a broadcast arrives. checkNetwork
 * decides whether any network is connected, asking about wifi and mobile separately below Lollipop
 * and scanning every network from Lollipop on. A connection leads to the activity's refresh. No
 * connection leads to a non-cancelable dialog pointing to wireless settings, shown only while that
 * activity is the top task. checkNetwork ignores the broadcast's context and intent, so it behaves
 * the same when called directly.
 */
package com.quavevel.symbio.uitl;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.quavevel.symbio.activity.WebViewActivity;

public class NetworkReceiver extends BroadcastReceiver {
	
	
	private WebViewActivity mActivity;

	public NetworkReceiver(WebViewActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's action and extras are not read; any broadcast delivered here triggers a
		// full re-check.
		checkNetwork();
	}
	
	@SuppressWarnings("deprecation")
	public void checkNetwork() {
		// get the network info
		ConnectivityManager connMgr = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// getAllNetworks exists only from API 21, so older devices query the two network types by
		// constant instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			NetworkInfo wifiNetworkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo dataNetworkInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// devices without wifi or mobile data return null for that type
			if ((wifiNetworkInfo == null || !wifiNetworkInfo.isConnected())
					&& (dataNetworkInfo == null || !dataNetworkInfo.isConnected())) {
				gotoSetting();
			} else {
				// refresh.
				refresh();
			}
		} else {
			Network[] networks = connMgr.getAllNetworks();
			// The first connected network ends the scan with a refresh; if none is connected, or
			// the array is empty, control falls through to the settings prompt.
			for (int i = 0; i < networks.length; i++) {
				NetworkInfo info = connMgr.getNetworkInfo(networks[i]);
				if (info != null && info.isConnected()) {
					refresh();
					return;
				}
			}
			gotoSetting();
		}
	}

	private void refresh() {
		mActivity.refresh();
	}


	private void gotoSetting() {
		ActivityManager am = (ActivityManager) mActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the top activity of the most recent task with the owning activity's class name;
		// when another screen is in front the prompt is skipped.
		ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
		String currActivity = info.topActivity.getClassName();
		String regActivity = mActivity.getClass().getCanonicalName();
		// only show the dialog when the owning activity is in front
		if (!currActivity.equals(regActivity)) {
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("温馨提示");
		builder.setMessage("当前无网络, 请检查网络设置!");
		builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				mActivity.startActivity(intent);
				dialog.dismiss();
			}
		});
		// With cancel disabled, back press and outside taps do nothing; the only way out is the
		// button, which opens settings and dismisses the dialog.
		builder.setCancelable(false);
		builder.show();
	}

}
