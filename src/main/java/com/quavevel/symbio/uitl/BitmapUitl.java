/*
 * Static bitmap helpers: JPEG-encode a bitmap to Base64, decode a file at reduced size, and write
 * a reduced JPEG copy to a file. The file writer builds on the reduced decoder.
 */
package com.quavevel.symbio.uitl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片工具类
 */
public class BitmapUitl {
	private static final String TAG = "BitmapUitl";

	/**
	 * 图片转为Base64字符串(JPEG)
	 */
	public static String bitmapToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 按目标宽高缩小解码图片
	 */
	public static Bitmap getSmallBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Doubles the sample size while one more halving keeps both sides at or above the target.
		// For example, 4000x3000 against 200x240 stops at 8 (about 500x375), because at 16 the
		// height would be 187. A failed bounds decode leaves the sizes at -1, so the size stays 1.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 缩小图片并按质量压缩保存到文件
	 */
	public static void addBitmapToSDCardCache(String path, File file, int reqWidth, int reqHeight,
			int quality) {
		Bitmap bitmap = getSmallBitmap(path, reqWidth, reqHeight);
		if (bitmap == null) {
			LogUtil.e(TAG, "图片解码失败:" + path);
			return;
		}
		// The file must have a parent directory. Any missing directories are created here before
		// the write.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
