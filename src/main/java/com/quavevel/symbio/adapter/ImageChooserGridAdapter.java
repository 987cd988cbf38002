/*
 * Fills an album grid from a list of image paths. Each cell ticks its checkbox when the path is in
 * the hosting ImageGridActivity's listSelect, and shows a thumbnail from the shared BitmapCache.
 * On a cache miss the cell shows a placeholder while a BitmapWorkerTask decodes a reduced bitmap
 * off the main thread and caches it. The task then sets the bitmap on whichever ImageView in the
 * grid still carries that path as its tag.
 */
package com.quavevel.symbio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.quavevel.symbio.R;
import com.quavevel.symbio.activity.ImageGridActivity;
import com.quavevel.symbio.cache.BitmapCache;
import com.quavevel.symbio.uitl.BitmapUitl;

import java.util.List;

/**
 * 相册内图片网格,标出已选中的图片
 */
public class ImageChooserGridAdapter extends BaseAdapter {

	private Context ct;
	private List<String> mDataList;
	private GridView mGridView;
	private BitmapCache mMemoryCache;

	public ImageChooserGridAdapter(Context ct, List<String> list, GridView gv) {
		this.ct = ct;
		this.mDataList = list;
		this.mGridView = gv;
		mMemoryCache = BitmapCache.getCache();
	}

	@Override
	public int getCount() {
		return mDataList == null ? 0 : mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(ct, R.layout.item_image_chooser_grid, null);
			holder.iv = convertView.findViewById(R.id.image);
			holder.check = convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		String path = mDataList.get(position);
		// The context passed in must be an ImageGridActivity, or this cast fails.
		holder.check.setChecked(((ImageGridActivity) ct).listSelect.contains(path));
		// Tagging the view with its path is how onPostExecute later finds the cell, and skips
		// cells reused for another image.
		holder.iv.setTag(path);
		Bitmap bitmap = mMemoryCache.get(path);
		if (bitmap != null) {
			holder.iv.setImageBitmap(bitmap);
		} else {
			holder.iv.setImageResource(R.drawable.img_default_pic);
			new BitmapWorkerTask().execute(path);
		}
		return convertView;
	}

	//=================== 图片异步加载类 ==================================================
	class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private String imageUrl;

		@Override
		protected Bitmap doInBackground(String... params) {
			imageUrl = params[0];
			// The image is sampled down by powers of two while it stays at least 200x240. The
			// bitmap is cached on the worker thread, so scrolling back finds it even if its cell
			// was reused.
			Bitmap bitmap = BitmapUitl.getSmallBitmap(imageUrl, 200, 240);
			if (bitmap != null) {
				mMemoryCache.put(imageUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 格子已被复用到其他图片时,tag不再相同,不设置
			ImageView imageView = mGridView.findViewWithTag(imageUrl);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	class Holder {
		private ImageView iv;
		private CheckBox check;
	}
}
