/*
 * Writes a smaller JPEG copy of an image into the app cache directory. It reads the bounds first,
 * picks a power-of-two sample size so the long side is at most 1280, and saves at quality 60 under
 * a nanoTime-based name.
 */
package com.quavevel.symbio.uitl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片压缩:缩小尺寸并以JPEG写入缓存目录
 */
public class Luban {
	private static final String TAG = "Luban";
	/** 压缩后长边不超过该像素 */
	private static final int MAX_SIDE = 1280;
	private Context mContext;

	private Luban(Context context) {
		mContext = context;
	}

	public static Luban get(Context context) {
		return new Luban(context.getApplicationContext());
	}

	/**
	 * 压缩图片,返回缓存目录中的新文件;无法解码时返回原文件
	 */
	public File thirdCompress(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int side = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// For example, a 4000x3000 image: 4000/2 is still above 1280 but 4000/4 is not, so the
		// sample size is 4 and the result is about 1000x750. A failed bounds decode gives -1 and
		// leaves the size at 1.
		while (side / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			LogUtil.e(TAG, "图片解码失败:" + file);
			return file;
		}
		File newFile = new File(mContext.getCacheDir(), "luban_" + System.nanoTime() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(newFile)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
		} catch (Exception e) {
			e.printStackTrace();
			return file;
		}
		return newFile;
	}
}
