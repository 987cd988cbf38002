package com.quavevel.symbio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.quavevel.symbio.activity.MainActivity;
import com.quavevel.symbio.h5.KndFunc;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: starts the app as Android does and plays the host's part around it. */
public class Launch {

	/** The manifest's launcher, its permission request answered "allow", then MainActivity. */
	public static ActivityController<MainActivity> launch() throws Exception {
		ProApp app = (ProApp) RuntimeEnvironment.getApplication();
		// FileProvider keeps its roots per process: each test's app has dirs of its own
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity welcome = Robolectric.buildActivity(
				Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start)
				.setup().get();
		ShadowActivity.PermissionsRequest ask = shadowOf(welcome).getLastRequestedPermission();
		shadowOf(app).grantPermissions(ask.requestedPermissions);
		int[] granted = new int[ask.requestedPermissions.length];
		welcome.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		shadowOf(app).clearNextStartedActivities();
		return main;
	}

	public static WebView web(Activity activity) {
		return activity.findViewById(R.id.webview);
	}

	public static KndFunc kndfunc(Activity activity) {
		return (KndFunc) shadowOf(web(activity)).getJavascriptInterface("kndfunc");
	}

	/** The page finishing its load, as the WebView reports it. */
	public static void pageFinished(Activity activity) {
		WebView webView = web(activity);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Hands what a finished child activity answered back to the activity that started it. */
	public static void answer(Activity parent, Activity child) {
		ShadowActivity shadowChild = shadowOf(child);
		shadowOf(parent).receiveResult(shadowOf(parent).getNextStartedActivityForResult().intent,
				shadowChild.getResultCode(), shadowChild.getResultIntent());
	}
}
