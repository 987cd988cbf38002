/*
 * Lists image folders (MediaStore bucket names) in a ListView, showing each folder's name, its
 * image count and a thumbnail of its earliest-added image. getView queries MediaStore for the
 * row's bucket and fills the shared count and path maps. It then shows a cached thumbnail or a
 * placeholder. Decoding happens off the UI thread only on the first scroll callback that has
 * visible rows or when scrolling goes idle. Each BitmapWorkerTask stores its result in the shared
 * BitmapCache and finds its row's ImageView through the path tag set in getView.
 */
package com.quavevel.symbio.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavevel.symbio.R;
import com.quavevel.symbio.cache.BitmapCache;
import com.quavevel.symbio.uitl.BitmapUitl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageChooserAdapter extends BaseAdapter implements OnScrollListener {

	private Context ct ;
	private List<String> mNameList ;
	/**
	 * Keyed by bucket name; getView writes these maps and loadBitmaps reads the path map to know
	 * which files to decode.
	 */
	private Map<String , Integer> mCountMap = new HashMap<String, Integer>();
	private Map<String , String> mPathMap = new HashMap<String, String>();
	private ContentResolver mContentResolver ;
	
	private ListView mListView;
	private BitmapCache mMemoryCache;
	
	/**
	 * Lets the first onScroll with visible rows start loading, so the initial screen does not wait
	 * for an idle scroll state.
	 */
	private boolean isFirstEnter = true ; 
	private int mFirstVisibleItem ;
	private int mVisibleItemCount;
	/**
	 * Holds tasks between execute and their onPostExecute, where each removes itself.
	 */
	private Set<BitmapWorkerTask> taskCollection;
	
	public ImageChooserAdapter(Context ct , List<String> list , ListView lv){
		this.ct = ct ;
		this.mNameList = list ;
		this.mListView = lv ;
	
		// The adapter listens to the list's scroll events itself, and tag lookups use this same
		// list.
		mListView.setOnScrollListener(this);
		taskCollection = new HashSet<BitmapWorkerTask>();
		mMemoryCache = BitmapCache.getCache() ;
		
	}
	
	
	@Override
	public int getCount() {
		int c = 0 ;
		if(mNameList!=null) c = mNameList.size();
		return c;
	}


	@Override
	public Object getItem(int position) {
		return null;
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder ; 
		if(convertView == null){
			
			holder = new Holder();
			convertView = View.inflate(ct, R.layout.item_image_chooser, null);
			holder.iv = convertView.findViewById(R.id.image);
			
			holder.name = convertView.findViewById(R.id.name);
			holder.count = convertView.findViewById(R.id.count);
			
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		
		String name = mNameList.get(position);
		holder.name.setText(name);
		
		//静态赋值
		mCountMap.put(name, 0);
		mPathMap.put(name,  "");
		// getPhoto replaces the 0 and empty defaults set above only when the query returns rows,
		// so an empty bucket shows 0 and the placeholder.
		getPhoto(name);
		int count = mCountMap.get(name);
		String photoPath = mPathMap.get(name);
		if(TextUtils.isEmpty(photoPath)){
			holder.iv.setImageResource(R.drawable.img_default_pic);
		}else{
			// The path tag is how loadBitmaps and a finished task find this ImageView; a recycled
			// view gets the new row's path here.
			holder.iv.setTag(photoPath);
			setImageView(photoPath, holder.iv);
		}
		// Concatenation makes a String, because setText with an int would be taken as a resource
		// id.
		holder.count.setText(""+count);
		return convertView;
	}
	
	
	//======================= image methods =============================
	private void getPhoto(String name){
		mContentResolver = ct.getContentResolver();
		// Selects images whose bucket equals name, sorted by date_added ascending, so moveToFirst
		// below lands on the earliest-added image.
		Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ "bucket_display_name", MediaStore.Images.Media.DATA ,"date_added" }, "bucket_display_name = ?", new String[]{ name }, "date_added");
		if(cursor != null){
			if(cursor.getCount() > 0){
				mCountMap.put(name, cursor.getCount());
				cursor.moveToFirst();
				String path =  cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				mPathMap.put(name, path);
			}
			cursor.close();
		}
	}
	
	private void setImageView(String imagePath, ImageView iv ){
		//从内存缓存获取图片
		Bitmap bitmap = getBitmapFromMemoryCache(imagePath);
		if(bitmap != null){
			iv.setImageBitmap(bitmap);
		}else{
			// A cache miss only shows the placeholder; decoding waits for loadBitmaps.
			iv.setImageResource(R.drawable.img_default_pic);
		}
	}
	
	
	/**
	 * 从内存缓存中获取 Bitmap
	 */
	public Bitmap getBitmapFromMemoryCache(String key){
		return mMemoryCache.get(key);
	}
		
	
	/**
	 * 往内存缓存中添加 Bitmap
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap){
		// The first bitmap stored for a path is kept; this runs on the task's worker thread.
		if(getBitmapFromMemoryCache(key) == null){
			mMemoryCache.put(key, bitmap);
		}
	}
	

	
	//======================= scroll to load image =======================
	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		// Loads the visible range last recorded by onScroll.
		if(state == OnScrollListener.SCROLL_STATE_IDLE){
			//停止滑动后
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
		mFirstVisibleItem = firstVisibleItem ;
		mVisibleItemCount = visibleItemCount ;
		if(isFirstEnter && visibleItemCount>0 ){
			loadBitmaps(firstVisibleItem, visibleItemCount);
			isFirstEnter = false ;
		}
	}
	
	private void loadBitmaps(int firstVisibleItem, int visibleItemCount){
		try {
			// For example, firstVisibleItem 3 with visibleItemCount 4 handles positions 3 to 6.
			for (int i = firstVisibleItem; i < firstVisibleItem+visibleItemCount; i++) {
				
				// Paths exist only for rows getView has already bound, since mPathMap is filled
				// there.
				String name = mNameList.get(i);
				//异步加载图片
				String imageUrl = mPathMap.get(name);
				//显示内存中的图片
				Bitmap bitmap = getBitmapFromMemoryCache(imageUrl);
				if(bitmap == null){
					//如果该图片没有缓存，执行一次异步加载
					BitmapWorkerTask task = new BitmapWorkerTask();
					taskCollection.add(task);
					task.execute(imageUrl);
				}else{
					ImageView imageView = mListView.findViewWithTag(imageUrl);
					if (imageView != null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	

	//=================== 图片异步加载类 ==================================================
	class BitmapWorkerTask extends AsyncTask<String,Void,Bitmap>{
		/**
		 * Stored so onPostExecute, on the UI thread, can look up the row by the same tag.
		 */
		private String imageUrl ;
		
		@Override
		protected Bitmap doInBackground(String... params) {
			imageUrl = params[0];
			//decode 图片，缩放图片
			Bitmap bitmap = BitmapUitl.getSmallBitmap(imageUrl, 200, 240);

			//add image to Memory cache
			if(bitmap!=null){
				addBitmapToMemoryCache(imageUrl, bitmap);
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			//为图片设置到imageview
			ImageView imageView = mListView.findViewWithTag(imageUrl);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			taskCollection.remove(this);
		}
		
		
	}
	
	
	/**
	 * Kept as the row view's tag so recycled rows skip findViewById.
	 */
	class Holder {
		private TextView name, count;
		private ImageView iv;
	}

}
