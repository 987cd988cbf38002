package com.quavevel.symbio;

import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavevel.symbio.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (the README's start command): launches it as Android does and
 * prints what the screen shows. Not named *Test, so the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity main = Launch.launch().get();
		WebView webView = Launch.web(main);
		System.out.println("activity: " + main.getClass().getName());
		System.out.println("loaded:   " + webView.getUrl());
		Launch.pageFinished(main);
		TabLayout tabs = main.findViewById(R.id.tabs);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.title))
					.getText()).append(' ');
		}
		System.out.println("tabs:     " + titles);
		System.out.println("js call:  " + shadowOf(webView).getLastLoadedUrl());
	}
}
