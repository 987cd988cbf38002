/*
 * Lazily created singleton of path and file helpers built on the ProApp instance. It supplies
 * WebView cache directories and an external pictures directory, deletes recursively, and reads a
 * file or content Uri fully into Base64. fileToString turns a plain path into a file Uri and hands
 * it to uriToString, so both share one read and error path.
 */
package com.quavevel.symbio.uitl;

import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import com.quavevel.symbio.ProApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * 文件路径工具类
 */
public class FilePathUtils {
	private static final String TAG = "FilePathUtils";
	private static FilePathUtils mInstance;

	public static synchronized FilePathUtils getIntance() {
		if (mInstance == null) {
			mInstance = new FilePathUtils();
		}
		return mInstance;
	}

	/**
	 * WebView数据库缓存目录
	 */
	public String getWebCachePath() {
		return ProApp.getInstance().getCacheDir().getAbsolutePath() + File.separator + "webcache";
	}

	/**
	 * WebView应用缓存目录
	 */
	public String getAppCachePath() {
		return ProApp.getInstance().getCacheDir().getAbsolutePath() + File.separator + "appcache";
	}

	/**
	 * 生成图片的存放目录,位于应用私有数据目录之外,以便上传
	 */
	public String getDefaultImageFilePath() {
		File dir = ProApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 删除文件或整个目录
	 */
	public void deleteFile(File file) {
		// listFiles returns null for a plain file, which ends the recursion. Children are deleted
		// first because a directory must be empty before it can be removed.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 文件内容转为Base64字符串
	 */
	public String fileToString(String path) {
		return uriToString(Uri.fromFile(new File(path)));
	}

	/**
	 * Uri指向的内容转为Base64字符串,读取失败返回空串
	 */
	public String uriToString(Uri uri) {
		try (InputStream in = ProApp.getInstance().getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtil.e(TAG, "读取文件失败:" + uri);
			// Any failure yields an empty string instead of an exception, so callers must treat an
			// empty result as a failed read.
			return "";
		}
	}
}
