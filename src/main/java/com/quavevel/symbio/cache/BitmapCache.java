/*
 * Process-wide LRU memory cache of bitmaps keyed by path, created lazily through getCache. Its
 * budget is one eighth of the heap limit, measured in kilobytes.
 */
package com.quavevel.symbio.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存(LRU),全局一份
 */
public class BitmapCache {
	private static BitmapCache mCache;
	private LruCache<String, Bitmap> mLruCache;

	private BitmapCache() {
		// 最多占用可用内存的1/8,以KB计
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mLruCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Must use the same unit as maxSize. For example, a 200x240 ARGB_8888 bitmap is
				// 192000 bytes and counts as 187.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public static synchronized BitmapCache getCache() {
		if (mCache == null) {
			mCache = new BitmapCache();
		}
		return mCache;
	}

	public Bitmap get(String key) {
		return mLruCache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		mLruCache.put(key, bitmap);
	}
}
