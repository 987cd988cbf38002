/*
 * Robolectric tests of file picking from the page: the in-app chooser reached through
 * KndFunc.getFile, the chooser's own listing, navigation and search, and the system picker from
 * getFileBySys. Files are written under emulated external storage, and MainActivity is started
 * through Launch. Each result is fed back to MainActivity, and the WebView's last
 * javascript:goUpload URL is compared with the Base64 of the expected content.
 */
package com.quavevel.symbio;

import static com.quavevel.symbio.Launch.kndfunc;
import static com.quavevel.symbio.Launch.launch;
import static com.quavevel.symbio.Launch.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavevel.symbio.activity.FileChooserActivity;
import com.quavevel.symbio.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileTest {

	private static File write(String path, String text) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private static String upload(String text) throws Exception {
		// Builds the URL expected for one uploaded file: a one-element JSON array of the unwrapped
		// Base64 text. For example, "bb" becomes javascript:goUpload('["YmI="]').
		return "javascript:goUpload('[\"" + Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP) + "\"]')";
	}

	private static List<File> listed(FileChooserActivity chooser) {
		ListView list = chooser.findViewById(R.id.lv_file_chooser);
		List<File> files = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			files.add((File) list.getAdapter().getItem(i));
		}
		return files;
	}

	private static void tap(FileChooserActivity chooser, String name) {
		ListView list = chooser.findViewById(R.id.lv_file_chooser);
		for (int i = 0; i < listed(chooser).size(); i++) {
			if (listed(chooser).get(i).getName().equals(name)) {
				// Clicks the row at the found index, which is the position a real tap would
				// report.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void getFileSendsThePickedFilesContent() throws Exception {
		write("Docs/report.txt", "季度报告");
		MainActivity main = launch().get();
		kndfunc(main).getFile();
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class,
				shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
		tap(chooser, "Docs");
		tap(chooser, "report.txt");
		// Hands the chooser's result code and intent back to main, as the system would after the
		// chooser finishes.
		Launch.answer(main, chooser);
		assertEquals(upload("季度报告"), shadowOf(web(main)).getLastLoadedUrl());
	}

	@Test
	public void chooserListsFoldersFirstGoesBackAndSearches() throws Exception {
		write("b.txt", "bb");
		write("Docs/report.txt", "r");
		write("Docs/old/report-2019.txt", "o");
		new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
		List<File> root = listed(chooser);
		// Folders must come first: every adjacent pair either starts with a directory or ends with
		// a file, so a file is never followed by a directory.
		for (int i = 1; i < root.size(); i++) {
			assertTrue(root.get(i - 1).isDirectory() || root.get(i).isFile());
		}
		View empty = chooser.findViewById(R.id.ll_file_chooser);
		ListView list = chooser.findViewById(R.id.lv_file_chooser);
		tap(chooser, "Empty");
		assertEquals(View.VISIBLE, empty.getVisibility());
		// An empty folder shows the empty view and removes the adapter rather than listing
		// nothing.
		assertNull(list.getAdapter());
		chooser.findViewById(R.id.actionbar_btn_back).performClick();
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(root, listed(chooser));
		((EditText) chooser.findViewById(R.id.et_file_chooser)).setText("report");
		chooser.findViewById(R.id.btn_file_chooser).performClick();
		// Search finishes asynchronously, and the test treats the search button becoming enabled
		// again as the sign that it is done.
		Launch.waitFor(() -> chooser.findViewById(R.id.btn_file_chooser).isEnabled());
		// Both report.txt and the nested report-2019.txt match "report", so the search reaches
		// into subfolders and matches part of a name.
		assertEquals(2, listed(chooser).size());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.path).getVisibility());
		((EditText) chooser.findViewById(R.id.et_file_chooser)).setText("无此文件");
		chooser.findViewById(R.id.btn_file_chooser).performClick();
		Launch.waitFor(() -> chooser.findViewById(R.id.btn_file_chooser).isEnabled());
		assertNull(list.getAdapter());
		chooser.findViewById(R.id.btn_file_chooser).performClick();
		Launch.waitFor(() -> chooser.findViewById(R.id.btn_file_chooser).isEnabled());
		List<String> all = new ArrayList<>();
		for (File file : listed(chooser)) {
			all.add(file.getName());
		}
		assertTrue(all.containsAll(Arrays.asList("b.txt", "report.txt", "report-2019.txt")));
		chooser.findViewById(R.id.actionbar_btn_back).performClick();
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
	}

	@Test
	public void getFileBySysSendsThePickedDocument() throws Exception {
		MainActivity main = launch().get();
		// With activity checking on, starting an unresolved intent fails, so getFileBySys must
		// show the no-file-manager toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		kndfunc(main).getFileBySys();
		assertEquals("没有文件管理器!", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		kndfunc(main).getFileBySys();
		Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
		// The ACTION_GET_CONTENT request for any type arrives wrapped in a chooser intent and is
		// read back from EXTRA_INTENT.
		Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("*/*", content.getType());
		File doc = write("Download/合同.pdf", "%PDF-1.4");
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		assertEquals(upload("%PDF-1.4"), shadowOf(web(main)).getLastLoadedUrl());
	}
}
