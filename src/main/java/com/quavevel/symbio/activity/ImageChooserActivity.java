/*
 * First step of image picking. It lists the distinct album names found in the device's image store
 * and opens ImageGridActivity for the tapped album, passing the album name and the maxCount it
 * received (default 1). The grid's answer is relayed: RESULT_OK passes its data on, and result
 * code 1 passes on as 1. The back and cancel buttons here also return 1.
 */
package com.quavevel.symbio.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavevel.symbio.R;
import com.quavevel.symbio.adapter.ImageChooserAdapter;
import com.quavevel.symbio.uitl.LogUtil;
import com.quavevel.symbio.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

public class ImageChooserActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Context mContext;
	private ListView mListView;
	private ActionBar mActionBar;
	private List<String> mNameList;
	private ContentResolver mContentResolver;
	private ImageChooserAdapter mImageChooserAdapter;
	private int maxCount;

	@Override
	public int getLayoutId() {
		// mContext is set here because BaseActivity calls getLayoutId before initView and
		// initData, which both use it.
		mContext = this;
		return R.layout.activity_image_chooser;
	}

	@Override
	public void initView() {
		maxCount = getIntent().getIntExtra("maxCount", 1);
		mActionBar = findViewById(R.id.im_actionbar);
		mListView = findViewById(R.id.buckt_list);
		mActionBar.setTitle("相册");
		mActionBar.setLeftGongOrVisibility(View.GONE);
		mActionBar.setRightTxt("取消");
		mListView.setDivider(null);
	}

	@Override
	public void initData() {
		getAlbums();
		// getAlbums must run first because the adapter is built from mNameList.
		mImageChooserAdapter = new ImageChooserAdapter(mContext, mNameList, mListView);
		mListView.setAdapter(mImageChooserAdapter);
	}

	/**
	 * 获取相册列表
	 */
	private void getAlbums() {
		mNameList = new ArrayList<String>();
		mContentResolver = mContext.getContentResolver();

		// Every image row is read and album names are deduplicated with contains, keeping
		// first-seen order. For example, rows Camera, Screenshots, Camera give [Camera,
		// Screenshots]. No rows, or a null cursor, leaves the list empty. The path column is read
		// only for the log.
		Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					LogUtil.d("TAG", "相册:" + name + ">>>" + path);
					if (!mNameList.contains(name)) {
						mNameList.add(name);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	@Override
	public void initListener() {
		mActionBar.setLeftListenner(this);
		mActionBar.setRightListenner(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_back:
			// Both buttons return result code 1, the same code the grid sends on its cancel.
			setResult(1);
			finish();
			break;
		case R.id.actionbar_right_btn:
			setResult(1);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(mContext, ImageGridActivity.class);
		// The position indexes mNameList, the same list the adapter shows.
		intent.putExtra("name", mNameList.get(position));
		intent.putExtra("maxCount", maxCount);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK relays the grid's selection upward. 1 is the grid's cancel. Back from the grid
		// sends RESULT_CANCELED and stays on the album list.
		if (RESULT_OK == resultCode) {
			setResult(RESULT_OK, data);
			finish();
		} else if (1 == resultCode) {
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
