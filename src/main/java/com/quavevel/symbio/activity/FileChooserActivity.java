/*
 * Lets the user browse external storage from its root and pick a file, returning its absolute path
 * in the path extra with RESULT_OK. getFiles lists one folder with folders first; tapping a folder
 * descends into it and tapping a file ends the screen. Back climbs to the parent folder, and at
 * the root it cancels. Search walks the current folder tree on an AsyncTask and shows matching
 * files in the same list. The files array mirrors the list on screen, so tap positions index into
 * it.
 */
package com.quavevel.symbio.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quavevel.symbio.R;
import com.quavevel.symbio.adapter.FileChooserAdapter;
import com.quavevel.symbio.widget.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件选择器
 * 
 */
public class FileChooserActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ActionBar mActionBar;
	private EditText mEditText;
	private Button mButton;
	private ListView mListView;
	private LinearLayout mNull;
	/**
	 * The running search, if any. Tapping an entry or pressing back cancels it first; once
	 * cancelled, onPostExecute does not run, so late results cannot replace the new listing.
	 */
	private AsyncTask<Void, Void, Void> mTask;

	private File[] files;
	private File mCurrentFile;
	/**
	 * Root path that back compares against to choose between going up and cancelling.
	 */
	private String mRoot;
	/**
	 * Read on the main thread before the task starts, then only read by search.
	 */
	private String mKey;
	private ArrayList<File> mDataList;

	@Override
	public int getLayoutId() {
		return R.layout.activity_file_chooser;
	}

	@Override
	public void initView() {
		mActionBar = findViewById(R.id.ab_file_chooser);
		mEditText = findViewById(R.id.et_file_chooser);
		mButton = findViewById(R.id.btn_file_chooser);
		mListView = findViewById(R.id.lv_file_chooser);
		mNull = findViewById(R.id.ll_file_chooser);
	}

	@Override
	public void initData() {
		mRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		getFiles(mRoot);// 获取文件列表
	}

	@Override
	public void initListener() {
		mListView.setOnItemClickListener(this);
		mActionBar.setLeftListenner(this);
		mButton.setOnClickListener(this);
	}

	public void getFiles(String path) {
		mCurrentFile = new File(path);
		mActionBar.setTitle(mCurrentFile.getName());
		// listFiles gives null for an unreadable path or one that is not a folder, and both cases
		// fall into the empty view below.
		files = mCurrentFile.listFiles();// 获取列表

		// Hidden first so an earlier empty state does not stay over a new listing.
		mNull.setVisibility(View.GONE);
		if (files == null || files.length <= 0) {
			mNull.setVisibility(View.VISIBLE);
			mListView.setAdapter(null);
			return;
		}

		sortFilesByDirectory(files);

		FileChooserAdapter adapter = new FileChooserAdapter(
				FileChooserActivity.this, files, false);
		mListView.setAdapter(adapter);
	}

	/**
	 * Orders folders before files.
	 */
	private void sortFilesByDirectory(File[] files) {
		// Compares rhs's flag against lhs's so that true, meaning a folder, sorts first. For
		// example, lhs a file and rhs a folder gives true.compareTo(false) = 1, so rhs goes ahead.
		// Arrays.sort is stable, so each group keeps its incoming order.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return Boolean.valueOf(rhs.isDirectory())
						.compareTo(Boolean.valueOf(lhs.isDirectory()));
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Resets the search controls and stops any running search before acting on the tap.
		mButton.setEnabled(true);
		mEditText.setText("");
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}

		File f = files[position];
		// Unreadable entries are refused with a toast, whether they are files or folders.
		if (!f.canRead()) {
			Toast.makeText(FileChooserActivity.this, "文件不可读", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (f.isFile()) {// 点击的是文件
			String path = f.getAbsolutePath();
			Intent intent = new Intent();
			intent.putExtra("path", path);
			setResult(RESULT_OK, intent);
			finish();
		} else {// 点击的是文件夹
			getFiles(f.getAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_btn_back:
			mButton.setEnabled(true);
			mEditText.setText("");
			if (mTask != null) {
				mTask.cancel(true);
				mTask = null;
			}
			// At the root, back ends the chooser with RESULT_CANCELED; anywhere else it lists the
			// parent. The check compares absolute paths.
			if (mCurrentFile != null) {
				if (mRoot.equals(mCurrentFile.getAbsolutePath())) {
					setResult(RESULT_CANCELED, new Intent());
					finish();
				} else {
					getFiles(mCurrentFile.getParentFile().getAbsolutePath());
				}
			}
			break;
		case R.id.btn_file_chooser:
			doSearch();
			break;
		}
	}

	public void doSearch() {
		// The search covers mCurrentFile, the folder last listed. The button stays disabled until
		// the results arrive.
		mKey = mEditText.getText().toString().trim();
		mActionBar.setTitle("search");
		mButton.setEnabled(false); // 禁用搜索按钮

		mDataList = new ArrayList<File>();
		mDataList.clear();

		mTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Cancelling interrupts the walk, so a cancelled search stops adding to the list.
				if (isCancelled()) {
					return null;
				}

				// Runs on the worker thread and leaves its matches in mDataList for onPostExecute
				// to read on the main thread.
				search(mCurrentFile.getAbsolutePath());// 搜索文件

				if (isCancelled()) {
					return null;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				files = list2array(mDataList);
				mButton.setEnabled(true);// 启用搜索按钮
				mEditText.setText("");

				mNull.setVisibility(View.GONE);
				if (files != null && files.length <= 0) {
					mNull.setVisibility(View.VISIBLE);
					mListView.setAdapter(null);
					return;
				}

				sortFilesByDirectory(files);

				// The third argument is true for search results and false for a folder listing.
				FileChooserAdapter adapter = new FileChooserAdapter(
						FileChooserActivity.this, files, true);
				mListView.setAdapter(adapter);
			}
		};

		mTask.execute();
	}

	/**
	 * Depth-first walk: folders are recursed into, and files match on a case-sensitive substring
	 * of their name. For example, key log matches catalog.txt but not Log.txt. Every level checks
	 * for interruption before each entry, so cancel(true) stops the whole walk.
	 */
	private void search(String path) {
		File file = new File(path);
		if (file.isDirectory() && file.exists()) {
			File[] tem = file.listFiles();
			for (int i = 0; tem != null && i < tem.length && !Thread.currentThread().isInterrupted(); i++) {
				File f = tem[i];
				if (f.isDirectory()) {
					search(f.getAbsolutePath());
				} else {
					if (f.getName().contains(mKey)) {
						mDataList.add(f);
					}
				}
			}
		}
	}

	/**
	 * Copies the entries in list order. An empty list gives an empty array, which onPostExecute
	 * shows as no matches.
	 */
	private File[] list2array(ArrayList<File> list) {
		File[] files = new File[list.size()];
		for (int i = 0; i < list.size(); i++) {
			files[i] = list.get(i);
		}
		return files;
	}

}
