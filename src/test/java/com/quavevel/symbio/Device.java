package com.quavevel.symbio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Test helper: the device's part (photos on storage, the media store) and the page's goUpload. */
public class Device {

	/** A real JPEG of that size, as a camera writes one. */
	public static File jpeg(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(width / 2, height / 2, 0xff8800);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** MediaStore's images provider, its rows the given photos, each in its folder's bucket. */
	public static void mediaStore(File... photos) {
		MediaProvider.db = SQLiteDatabase.create(null);
		MediaProvider.db.execSQL("create table images (_data text, bucket_display_name text, date_added integer)");
		for (int i = 0; i < photos.length; i++) {
			ContentValues row = new ContentValues();
			row.put("_data", photos[i].getAbsolutePath());
			row.put("bucket_display_name", photos[i].getParentFile().getName());
			row.put("date_added", i);
			MediaProvider.db.insert("images", null, row);
		}
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/** The two arrays of a javascript:goUpload('[..]','[..]') call: the Base64 images, their paths. */
	public static JSONArray[] goUpload(String url) throws Exception {
		String prefix = "javascript:goUpload('";
		if (url == null || !url.startsWith(prefix)) {
			throw new AssertionError("not goUpload: " + url);
		}
		String[] args = url.substring(prefix.length(), url.length() - 2).split("','");
		JSONArray[] arrays = new JSONArray[args.length];
		for (int i = 0; i < args.length; i++) {
			arrays[i] = new JSONArray(args[i]);
		}
		return arrays;
	}

	public static class MediaProvider extends ContentProvider {
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
