/*
 * Second step of image picking. It shows every image of the album named by the name extra in a
 * grid, oldest first by date added. With maxCount of 1 or less, a tap returns that one path at
 * once. Otherwise taps toggle selections up to maxCount, a badge shows the count, and submit
 * returns the picked paths. The checkbox chooses between the original paths (states true) and
 * compressed copies written on a background task (states false). Cancel returns result code 1,
 * while back returns no result.
 */
package com.quavevel.symbio.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavevel.symbio.R;
import com.quavevel.symbio.adapter.ImageChooserGridAdapter;
import com.quavevel.symbio.uitl.BitmapUitl;
import com.quavevel.symbio.uitl.FilePathUtils;
import com.quavevel.symbio.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	private int maxCount;
	ActionBar mActionBar;
	private TextView submit_btn;
	private GridView gridView;
	private ImageChooserGridAdapter adapter;
	private CheckBox mapCheckBox;
	// 路径集合
	private List<String> mDataList;
	private Context mContext;
	/**
	 * Number of selected paths; onItemClick changes it together with listSelect so the two stay
	 * equal.
	 */
	private int count;
	private ContentResolver mContentResolver;
	private TextView subCountView;
	/**
	 * Selected paths in tap order, returned as the paths extra.
	 */
	public ArrayList<String> listSelect;
	/**
	 * Mirrors mapCheckBox. It starts false, which means compressed copies are returned unless the
	 * box is checked.
	 */
	private boolean checkedState = false;

	private String mName;

	@Override
	public int getLayoutId() {
		// Set here because BaseActivity calls getLayoutId before initView and initData use
		// mContext.
		mContext = this;
		return R.layout.kim_activity_image_chooser_grid;
	}

	@Override
	public void initView() {
		mName = getIntent().getStringExtra("name");
		maxCount = getIntent().getIntExtra("maxCount", 1);
		mActionBar = findViewById(R.id.im_actionbar);
		gridView = findViewById(R.id.gridview);
		submit_btn = findViewById(R.id.submit_btn);
		mapCheckBox = findViewById(R.id.mapCheckBox);
		subCountView = findViewById(R.id.submit_btn_cover);
		mActionBar.setTitle(mName);
		mActionBar.setRightTxt("取消");
		// Tapped cells get no highlight.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		subCountView.setVisibility(View.GONE);
		// Single-pick mode needs no submit bar, since a tap returns directly.
		if (maxCount <= 1) {
			findViewById(R.id.bottom_linear).setVisibility(View.GONE);
		}
	}

	@Override
	public void initData() {
		listSelect = new ArrayList<String>();

		getPhoto();
		adapter = new ImageChooserGridAdapter(mContext, mDataList, gridView);
		gridView.setAdapter(adapter);
	}

	/**
	 * 获取桶下面的所有照片
	 */
	private void getPhoto() {
		mDataList = new ArrayList<String>();
		mContentResolver = mContext.getContentResolver();
		// Only rows whose bucket name equals mName are read, sorted ascending by DATE_ADDED.
		// mDataList keeps that order, so grid positions index into it.
		Cursor cursor = mContentResolver
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED }, "bucket_display_name = ?",
						new String[] { mName }, MediaStore.Images.Media.DATE_ADDED);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String img_file = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					mDataList.add(img_file);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	@Override
	public void initListener() {
		submit_btn.setOnClickListener(this);
		mActionBar.setLeftListenner(this);
		mActionBar.setRightListenner(this);
		mapCheckBox.setOnCheckedChangeListener(this);
		gridView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_back:
			finish();
			break;
		case R.id.actionbar_right_btn://取消
			setResult(1);
			finish();
			break;
		case R.id.submit_btn://确定
			// Submitting with nothing selected only shows a toast.
			if (count > 0) {
				if (checkedState) {// 返回原图
					Intent intent = new Intent();
					intent.putExtra("states", true);
					intent.putStringArrayListExtra("paths", listSelect);
					setResult(RESULT_OK, intent);
					finish();
				} else {// 生成新的照片
					// Each image is written at 640x480, quality 70, to the default image folder,
					// named by the current time in milliseconds and the image's place in the list.
					new AsyncTask<ArrayList<String>, Void, ArrayList<String>>() {
						ProgressDialog dlg;

						@Override
						protected void onPreExecute() {
							// The dialog is shown while the copies are written and dismissed in
							// onPostExecute.
							dlg = ProgressDialog.show(mContext, null, null);
						}

						@Override
						protected ArrayList<String> doInBackground(ArrayList<String>... params) {
							ArrayList<String> newlist = new ArrayList<String>();
							for (String path : params[0]) {
								// Using the size of newlist as the index gives images written in
								// the same millisecond different names, for example time_0.jpg and
								// time_1.jpg.
								String newPath = FilePathUtils.getIntance().getDefaultImageFilePath() + File.separator
										+ System.currentTimeMillis() + "_" + newlist.size() + ".jpg";
								File newFile = new File(newPath);
								BitmapUitl.addBitmapToSDCardCache(path, newFile, 640, 480, 70);
								newlist.add(newPath);
							}
							return newlist;
						}

						@Override
						protected void onPostExecute(ArrayList<String> result) {
							dlg.dismiss();
							Intent intent = new Intent();
							intent.putExtra("states", false);
							intent.putStringArrayListExtra("paths", result);
							setResult(RESULT_OK, intent);
							finish();
							super.onPostExecute(result);
						}
					}.execute(listSelect);
				}
			} else {
				Toast.makeText(mContext, getResources().getString(R.string.txt_please_select_image),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			checkedState = true;
		} else {
			checkedState = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String itemPath = mDataList.get(position);
		if (maxCount <= 1) {
			// In single-pick mode the tapped path is returned right away, without a states extra.
			listSelect.add(itemPath);
			Intent intent = new Intent();
			intent.putStringArrayListExtra("paths", listSelect);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// A second tap on a selected image deselects it. When the count reaches 0, the badge
			// and the checkbox hide again.
			if (listSelect.contains(itemPath)) {
				listSelect.remove(itemPath);
				count--;
				subCountView.setText(count + "");
				if (count == 0) {
					subCountView.setVisibility(View.GONE);
					mapCheckBox.setVisibility(View.GONE);
				}
			} else if (count < maxCount) {
				listSelect.add(itemPath);
				count++;

				subCountView.setText(count + "");
				subCountView.setVisibility(View.VISIBLE);
				mapCheckBox.setVisibility(View.VISIBLE);

			} else {
				Toast.makeText(mContext, "你最多只能选择" + maxCount + "张照片", Toast.LENGTH_SHORT).show();
			}
			// The grid redraws after every tap in multi-pick mode, including refused ones.
			adapter.notifyDataSetChanged();
		}
	}
}
