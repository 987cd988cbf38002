/*
 * Robolectric tests of MainActivity's reactions to connectivity broadcasts and to an opened push
 * notification. Connectivity changes are sent as CONNECTIVITY_ACTION broadcasts, and the running
 * task list is faked so the app sees which activity is on top. An opened notification is sent as
 * the push library's NOTIFICATION_OPENED broadcast carrying a JSON extra.
 */
package com.quavevel.symbio;

import static com.quavevel.symbio.Launch.launch;
import static com.quavevel.symbio.Launch.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.quavevel.symbio.activity.MainActivity;
import com.quavevel.symbio.activity.OutWebViewActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetworkPushTest {

	private static void networkChanged(Context context) {
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the broadcast to the registered receivers before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void topActivity(Context context, Class<?> top) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context, top);
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Faking the task list controls which activity the code under test sees as on top.
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	@Test
	public void connectedNetworkReloadsThePage() throws Exception {
		MainActivity main = launch().get();
		int reloads = shadowOf(web(main)).getReloadInvocations();
		networkChanged(main);
		// A connectivity change while connected causes exactly one WebView reload.
		assertEquals(reloads + 1, shadowOf(web(main)).getReloadInvocations());
	}

	@Test
	public void noNetworkAsksForSettingsOnlyWhenInFront() throws Exception {
		MainActivity main = launch().get();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		topActivity(main, OutWebViewActivity.class);
		networkChanged(main);
		// With no networks and another activity on top, no dialog appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		topActivity(main, MainActivity.class);
		networkChanged(main);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(dialog).getTitle());
		assertEquals("当前无网络, 请检查网络设置!", shadowOf(dialog).getMessage());
		// The prompt cannot be dismissed with back; only its buttons close it.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void openedNotificationReachesThePage() throws Exception {
		ActivityController<MainActivity> main = launch();
		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").setPackage(app.getPackageName());
		push.putExtra("cn.jpush.android.EXTRA", "not json");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		// An extra that is not JSON is dropped without starting anything.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		push.putExtra("cn.jpush.android.EXTRA", "{\"info\":{\"type\":\"task\",\"id\":7}}");
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// The new start carries FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
		// activity from a non-activity context such as a receiver.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// Delivering that intent to the running activity must pass the info object, unchanged, to
		// toMsgDestination.
		main.newIntent(started);
		assertEquals("javascript:toMsgDestination({\"type\":\"task\",\"id\":7})",
				shadowOf(web(main.get())).getLastLoadedUrl());
	}
}
