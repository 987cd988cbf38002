/*
 * Checks the page the main activity opens in OutWebViewActivity. The title flag shows or hides the
 * toolbar, and the page supplies the title. With a toolbar, home and back always close the
 * activity. Without one, back is handed to the page until it is on the first URL. Each test asks
 * the main activity's bridge to open the page, then builds the activity from the intent that call
 * recorded.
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

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quavevel.symbio.activity.MainActivity;
import com.quavevel.symbio.activity.OutWebViewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutPageTest {
	private static final String PAGE = "http://mobile.portal.example:18180/#/news/5";

	/**
	 * setup() runs create, start and resume on an activity built from the intent the bridge
	 * started, so the activity sees the same extras, including the title flag.
	 */
	private static ActivityController<OutWebViewActivity> open(boolean hasTitle) throws Exception {
		MainActivity main = launch().get();
		kndfunc(main).openPage(PAGE, hasTitle);
		return Robolectric.buildActivity(OutWebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/**
	 * Moves the main looper clock on by 50 ms so that posted delayed work runs; the assertions
	 * after it expect the page load to have happened by then.
	 */
	private static void redirect() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@Test
	public void openPageWithTitleShowsToolbarAndCloses() throws Exception {
		OutWebViewActivity out = open(true).get();
		redirect();
		assertEquals(PAGE, shadowOf(web(out)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, out.findViewById(R.id.toolbar).getVisibility());
		// Robolectric's WebView loads nothing, so the title callback is fired by hand.
		shadowOf(web(out)).getWebChromeClient().onReceivedTitle(web(out), "新闻详情");
		assertEquals("新闻详情", ((TextView) out.findViewById(R.id.title)).getText().toString());
		shadowOf(out).clickMenuItem(android.R.id.home);
		assertTrue(out.isFinishing());
		OutWebViewActivity again = open(true).get();
		// With a toolbar, back closes the activity even on a deeper URL.
		web(again).loadUrl(PAGE + "/comments");
		again.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(again.isFinishing());
	}

	@Test
	public void openPageWithoutTitleBackKeyRules() throws Exception {
		OutWebViewActivity out = open(false).get();
		assertEquals(View.GONE, out.findViewById(R.id.toolbar).getVisibility());
		// Pressed before the delayed load has run, back only shows the press-again-to-exit toast.
		out.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		redirect();
		web(out).loadUrl(PAGE + "/comments");
		out.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// On a URL other than PAGE, back is passed to the page as a pageBack() call and the
		// activity stays open.
		assertEquals("javascript:pageBack()", shadowOf(web(out)).getLastLoadedUrl());
		assertFalse(out.isFinishing());
		web(out).loadUrl(PAGE);
		out.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(out.isFinishing());
	}

	@Test
	public void closePageAndEmptyPath() throws Exception {
		OutWebViewActivity out = open(false).get();
		kndfunc(out).closePage();
		assertTrue(out.isFinishing());
		MainActivity main = launch().get();
		// An empty address gives the web-address-error toast and starts no activity.
		kndfunc(main).openPage("", true);
		assertEquals("网页地址错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
