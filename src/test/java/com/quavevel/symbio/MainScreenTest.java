/*
 * Robolectric tests of MainActivity as reached from the launcher. They cover the first load, the
 * status bar colour, the push registration id sent to the page, the bottom tabs, links the page
 * opens, the back key, and calls from the page through the kndfunc bridge. Effects are read from
 * the WebView's last loaded URL, started intents, toasts and view state.
 */
package com.quavevel.symbio;

import static com.quavevel.symbio.Launch.kndfunc;
import static com.quavevel.symbio.Launch.launch;
import static com.quavevel.symbio.Launch.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavevel.symbio.activity.MainActivity;
import com.quavevel.symbio.h5.KndFunc;
import com.quavevel.symbio.uitl.PubConstant;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static String last(MainActivity main) {
		return shadowOf(web(main)).getLastLoadedUrl();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchLoadsHostThenSendsRegistrationId() throws Exception {
		MainActivity main = launch().get();
		assertEquals(PubConstant.APP_Host, last(main));
		assertEquals(Color.parseColor("#44000000"), main.getWindow().getStatusBarColor());
		Launch.pageFinished(main);
		assertEquals(View.GONE, main.findViewById(R.id.ll_process).getVisibility());
		String id = JPushInterface.getRegistrationID(main);
		// Once the page has finished loading, a non-empty registration id must be passed to the
		// page's getRegistrationID.
		assertFalse(id.isEmpty());
		assertEquals("javascript:getRegistrationID('" + id + "')", last(main));
		// Running the application's onCreate again must keep the same registration id.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(id, JPushInterface.getRegistrationID(main));
	}

	@Test
	public void tabsCallThePageAndRecolour() throws Exception {
		MainActivity main = launch().get();
		TabLayout tabs = main.findViewById(R.id.tabs);
		String[] pages = { "HOME", "COMMUNITY", "TASK", "MSG", "ME" };
		// The order starts away from 0 and ends on it, so each select moves to a tab other than
		// the one before.
		for (int i : new int[] { 1, 2, 3, 4, 0 }) {
			tabs.getTabAt(i).select();
			assertEquals("javascript:toWebPage('" + pages[i] + "')", last(main));
			for (int j = 0; j < 5; j++) {
				TextView title = tabs.getTabAt(j).getCustomView().findViewById(R.id.title);
				assertEquals(Color.parseColor(i == j ? "#333333" : "#858585"), title.getCurrentTextColor());
			}
		}
	}

	@Test
	public void linksFromThePage() throws Exception {
		MainActivity main = launch().get();
		WebView webView = web(main);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086");
		// A tel: link starts ACTION_CALL while CALL_PHONE is granted, and starts nothing once it
		// is denied.
		assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086");
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@b.example");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SENDTO,
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PubConstant.APP_Host + "#/b");
		assertEquals(PubConstant.APP_Host + "#/b", last(main));
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://a.example/b");
		// Host URLs load inside the WebView. Any other http URL leaves the WebView unchanged and
		// goes to a started intent carrying it as data.
		assertEquals(PubConstant.APP_Host + "#/b", last(main));
		assertEquals("http://a.example/b", shadowOf(main).getNextStartedActivity().getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "alipays://platformapi/x");
		assertNull(shadowOf(main).getNextStartedActivity());
		// With activity checking on and nothing to resolve it, an alipays: link starts nothing and
		// shows a toast instead.
		assertEquals("请确认您手机是否安装支付宝!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyPagesBackOrExitsAtHome() throws Exception {
		MainActivity main = launch().get();
		web(main).loadUrl(PubConstant.APP_Host + "#/detail");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Away from #/main, back is passed to the page's pageBack instead of leaving the screen.
		assertEquals("javascript:pageBack()", last(main));
		web(main).loadUrl(PubConstant.APP_Host + "#/main");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// Waiting past the three-second double-press window makes the next press count as a first
		// press again, so only the press after that one finishes the activity.
		Thread.sleep(3100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void bridgeDrivesTabsAndAnswersVersion() throws Exception {
		MainActivity main = launch().get();
		KndFunc kndfunc = kndfunc(main);
		TabLayout tabs = main.findViewById(R.id.tabs);
		kndfunc.toSelectBar("TASK");
		// toSelectBar picks the tab by page name (TASK is index 2) and fires the same toWebPage
		// call as a tap.
		assertEquals(2, tabs.getSelectedTabPosition());
		assertEquals("javascript:toWebPage('TASK')", last(main));
		kndfunc.navBar("hide");
		// Idling the main looper lets navBar's visibility change take effect before the check.
		idle();
		assertEquals(View.GONE, tabs.getVisibility());
		kndfunc.navBar("show");
		idle();
		assertEquals(View.VISIBLE, tabs.getVisibility());
		View red = tabs.getTabAt(3).getCustomView().findViewById(R.id.red);
		kndfunc.newMsg(true);
		assertEquals(View.VISIBLE, red.getVisibility());
		kndfunc.newMsg(false);
		assertEquals(View.GONE, red.getVisibility());
		kndfunc.getAppVersion("{\"sCallback\":\"ok\",\"fCallback\":\"no\"}");
		idle();
		// The callback named by sCallback in the JSON argument is called with the version object.
		assertEquals("javascript:ok({\"appVersion\":\"1.0\"})", last(main));
	}
}
