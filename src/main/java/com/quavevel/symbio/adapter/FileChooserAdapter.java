/*
 * Backs the file chooser's list with a fixed File array. Each row shows the file name, plus its
 * absolute path when the adapter was built for search results. Row views are recycled through a
 * Holder kept as the view's tag, so inflation and view lookups happen only for new rows.
 */
package com.quavevel.symbio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavevel.symbio.R;

import java.io.File;

/**
 * 文件选择器列表
 */
public class FileChooserAdapter extends BaseAdapter {

	private Context ct;
	private File[] mFiles;
	/** 搜索结果时同时显示文件路径 */
	private boolean isSearch;

	public FileChooserAdapter(Context ct, File[] files, boolean isSearch) {
		this.ct = ct;
		this.mFiles = files;
		this.isSearch = isSearch;
	}

	@Override
	public int getCount() {
		// The array must be non-null, because its length is read directly with no null check.
		return mFiles.length;
	}

	@Override
	public Object getItem(int position) {
		return mFiles[position];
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
			convertView = View.inflate(ct, R.layout.item_file_chooser, null);
			holder.name = convertView.findViewById(R.id.name);
			holder.path = convertView.findViewById(R.id.path);
			convertView.setTag(holder);
		} else {
			// A recycled row still holds its Holder, so only the texts and the path visibility are
			// rebound below.
			holder = (Holder) convertView.getTag();
		}
		File file = mFiles[position];
		holder.name.setText(file.getName());
		holder.path.setText(file.getAbsolutePath());
		holder.path.setVisibility(isSearch ? View.VISIBLE : View.GONE);
		return convertView;
	}

	class Holder {
		private TextView name, path;
	}
}
