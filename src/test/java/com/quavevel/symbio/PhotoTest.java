/*
 * Drives the picture flow that starts from the page's getPicture call. A dialog offers the camera
 * or the album; camera shots can pass through a crop activity, and album picks go through a bucket
 * list and an image grid. The result reaches the page as a javascript:goUpload URL, which
 * Device.goUpload splits into arrays: index 0 holds Base64 image data and index 1 file paths.
 * Robolectric starts nothing by itself, so each test builds the next activity from the recorded
 * intent and feeds results back by hand.
 */
package com.quavevel.symbio;

import static com.quavevel.symbio.Launch.kndfunc;
import static com.quavevel.symbio.Launch.launch;
import static com.quavevel.symbio.Launch.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevel.symbio.activity.ImageChooserActivity;
import com.quavevel.symbio.activity.ImageGridActivity;
import com.quavevel.symbio.activity.MainActivity;
import com.quavevel.symbio.uitl.FilePathUtils;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	/** kndfunc.getPicture(num, isResize), then the dialog's item: 0 拍照, 1 从相册选择. */
	private static Intent pick(MainActivity main, String num, boolean isResize, int item) {
		kndfunc(main).getPicture(num, isResize);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Running the main looper lets the work posted by the dialog click start the activity
		// before it is peeked.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(main).peekNextStartedActivityForResult().intent;
	}

	/**
	 * The WebView's last loaded URL is how every answer to the page is read.
	 */
	private static String last(Activity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	@Test
	public void cameraPhotoReachesThePage() throws Exception {
		MainActivity main = launch().get();
		Intent camera = pick(main, "1", false, 0);
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.quavevel.symbio.provider", output.getAuthority());
		String photo = ProApp.getInstance().cameraTempPath;
		// The camera is told to write to a FileProvider URI for cameraTempPath, which lies under
		// the external cache directory.
		assertEquals(FileProvider.getUriForFile(main, output.getAuthority(), new File(photo)), output);
		assertTrue(photo.startsWith(main.getExternalCacheDir().getPath()));
		// No camera runs, so a 1600x1200 JPEG is written at that path in its place.
		Device.jpeg(new File(photo), 1600, 1200);
		// Null data is enough, because the photo's location is already held in cameraTempPath.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A dialog shows while the photo is processed, and the page's goUpload call comes later,
		// so the test waits for it.
		Launch.waitFor(() -> last(main).startsWith("javascript:goUpload"));
		JSONArray[] upload = Device.goUpload(last(main));
		assertEquals(photo, upload[1].getString(0));
		byte[] jpeg = Base64.decode(upload[0].getString(0), Base64.DEFAULT);
		// The first two bytes, read with byte 0 as the low half, must give 0xd8ff, the JPEG
		// start-of-image marker 0xFF 0xD8.
		assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
	}

	@Test
	public void cameraWithResizeCropsFirst() throws Exception {
		MainActivity main = launch().get();
		Intent camera = pick(main, "1", true, 0);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		// Idling the looper lets the camera result start the crop activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent crop = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals("com.yalantis.ucrop.UCropActivity", crop.getComponent().getClassName());
		// The crop activity is asked for an aspect X of 1.
		assertEquals(1f, crop.getFloatExtra("com.yalantis.ucrop.AspectRatioX", 0), 0);
		// cameraTempPath is read again after the crop starts, and the page gets this path back.
		String cropped = ProApp.getInstance().cameraTempPath;
		Device.jpeg(new File(cropped), 1000, 1000);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		Launch.waitFor(() -> last(main).startsWith("javascript:goUpload"));
		assertEquals(cropped, Device.goUpload(last(main))[1].getString(0));
	}

	/**
	 * Three photos go in DCIM/Camera and one in Pictures/Shots, mixing landscape and portrait
	 * sizes, and all are registered in the media store so the bucket list can find them.
	 */
	private static File[] album() throws Exception {
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		File[] photos = { Device.jpeg(new File(dcim, "a.jpg"), 1600, 1200),
				Device.jpeg(new File(dcim, "b.jpg"), 1200, 1600), Device.jpeg(new File(dcim, "c.jpg"), 800, 600),
				Device.jpeg(new File(Environment.getExternalStorageDirectory(), "Pictures/Shots/d.jpg"), 600, 800) };
		Device.mediaStore(photos);
		return photos;
	}

	private static ImageGridActivity grid(Intent intent) {
		return Robolectric.buildActivity(ImageGridActivity.class, intent).setup().get();
	}

	private static void tap(ImageGridActivity grid, int position) {
		GridView view = grid.findViewById(R.id.gridview);
		// The item is clicked with a null view and with its position also used as its id.
		view.performItemClick(null, position, position);
	}

	@Test
	public void albumPicksReachThePageAsCopies() throws Exception {
		File[] photos = album();
		MainActivity main = launch().get();
		ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class,
				pick(main, "3", false, 1)).setup().get();
		ListView albums = chooser.findViewById(R.id.buckt_list);
		// The two buckets are Camera and Shots; row 0 is Camera with 3 photos, and a.jpg is its
		// cover image.
		assertEquals(2, albums.getAdapter().getCount());
		View row = albums.getAdapter().getView(0, null, albums);
		assertEquals("Camera", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.count)).getText().toString());
		assertEquals(photos[0].getPath(), row.findViewById(R.id.image).getTag());
		albums.performItemClick(row, 0, 0);
		ImageGridActivity grid = grid(shadowOf(chooser).peekNextStartedActivityForResult().intent);
		// Positions 0 and 2 pick two of the three Camera photos.
		tap(grid, 0);
		tap(grid, 2);
		grid.findViewById(R.id.submit_btn).performClick();
		Launch.waitFor(grid::isFinishing);
		// Each Launch.answer call moves a finished activity's result up one step: grid to chooser,
		// then chooser to main.
		Launch.answer(chooser, grid);
		Launch.answer(main, chooser);
		Launch.waitFor(() -> last(main).startsWith("javascript:goUpload"));
		JSONArray paths = Device.goUpload(last(main))[1];
		assertEquals(2, paths.length());
		// The page gets two distinct paths, and each is a copy in the default image directory
		// rather than the album file.
		assertNotEquals(paths.getString(0), paths.getString(1));
		for (int i = 0; i < 2; i++) {
			File copy = new File(paths.getString(i));
			assertEquals(FilePathUtils.getIntance().getDefaultImageFilePath(), copy.getParent());
			BitmapFactory.Options size = new BitmapFactory.Options();
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(copy.getPath(), size);
			// Each copy must be between 640 and 800 pixels wide.
			assertTrue(size.outWidth <= 800 && size.outWidth >= 640);
		}
	}

	@Test
	public void albumCancelUploadsNothing() throws Exception {
		album();
		MainActivity main = launch().get();
		String before = last(main);
		ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class,
				pick(main, "3", false, 1)).setup().get();
		chooser.findViewById(R.id.actionbar_right_btn).performClick();
		// The cancel button ends the chooser with result code 1, Activity.RESULT_FIRST_USER.
		assertEquals(1, shadowOf(chooser).getResultCode());
		Launch.answer(main, chooser);
		shadowOf(Looper.getMainLooper()).idle();
		// After a cancel, the page gets no new URL.
		assertEquals(before, last(main));
	}

	@Test
	public void gridPickRules() throws Exception {
		File[] photos = album();
		Intent intent = new Intent().putExtra("name", "Camera").putExtra("maxCount", 2);
		ImageGridActivity grid = grid(intent);
		// Submitting with nothing selected only shows the please-select toast.
		grid.findViewById(R.id.submit_btn).performClick();
		assertEquals(grid.getString(R.string.txt_please_select_image),
				ShadowToast.getTextOfLatestToast());
		tap(grid, 0);
		tap(grid, 1);
		tap(grid, 2);
		// With maxCount 2, a third tap is refused with the at-most-2-photos toast.
		assertEquals("你最多只能选择2张照片", ShadowToast.getTextOfLatestToast());
		// Tapping position 1 again deselects it, so the counter shows 1.
		tap(grid, 1);
		assertEquals("1", ((TextView) grid.findViewById(R.id.submit_btn_cover)).getText().toString());
		((CheckBox) grid.findViewById(R.id.mapCheckBox)).setChecked(true);
		grid.findViewById(R.id.submit_btn).performClick();
		Intent result = shadowOf(grid).getResultIntent();
		// The checked mapCheckBox is returned as the states extra.
		assertTrue(result.getBooleanExtra("states", false));
		assertEquals(photos[0].getPath(), result.getStringArrayListExtra("paths").get(0));
		assertEquals(1, result.getStringArrayListExtra("paths").size());
		// With no maxCount, one tap ends the grid at once with that photo's path and no states
		// extra.
		ImageGridActivity single = grid(new Intent().putExtra("name", "Shots"));
		tap(single, 0);
		assertTrue(single.isFinishing());
		assertEquals(photos[3].getPath(), shadowOf(single).getResultIntent().getStringArrayListExtra("paths").get(0));
		assertFalse(shadowOf(single).getResultIntent().hasExtra("states"));
	}
}
