/*
 * Builds a custom title bar by inflating include_actionbar into itself and offers setters for the
 * title, the left back button and the right button. Both constructors run init, which finds the
 * three child views every setter relies on. Text setters take either a string resource id as an
 * Integer or a String, and ignore any other type. Setting right text or an image makes the right
 * button visible. hideRightBtn or setRightGongOrVisibility hides it again.
 */
package com.quavevel.symbio.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavevel.symbio.R;

public class ActionBar extends RelativeLayout {
	
	private int clickCount;
	private long lastClickTitle;
	/** ActionBar的组合视图. */
	private ViewGroup mBarView;
	/** 主 视图中的布局对象. */
	private LayoutInflater mInflater;
	/** 标题视图. */
	private TextView mTitleTV;
	/** 左侧视图. */
	private BackButton mLeftBtn;
	/** 右侧视图. */
	private Button mRightBtn;

	public ActionBar(Context context) {
		super(context);
		init(context);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	// 初始化
	private void init(Context context) {
		// The bar is inflated with no parent, so its root layout params are not applied; addView
		// below supplies MATCH_PARENT params explicitly.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 标题栏视图
		mBarView = (ViewGroup) mInflater.inflate(R.layout.include_actionbar, null);
		// 将标题栏放于当前view的顶部
		addView(mBarView, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Each id must exist in include_actionbar, otherwise the field stays null and the matching
		// setter throws.
		mTitleTV = mBarView.findViewById(R.id.actionbar_title);
		mLeftBtn = mBarView.findViewById(R.id.actionbar_btn_back);
		mRightBtn = mBarView.findViewById(R.id.actionbar_right_btn);
	}

	// 标题
	public void setTitle(Object object) {
		// An Integer is treated as a string resource id, for example setTitle(R.string.x), while a
		// String is shown as is; null or any other type leaves the title unchanged.
		if (object instanceof Integer) {
			mTitleTV.setText((int) object);
		} else if (object instanceof String) {
			mTitleTV.setText(String.valueOf(object));
		}
	}

	// 右侧按钮的按钮文字
	@SuppressLint("NewApi")
	public void setRightTxt(Object object) {
		mRightBtn.setVisibility(View.VISIBLE);
		if (object instanceof Integer) {
			mRightBtn.setText((int) object);
		} else if (object instanceof String) {
			mRightBtn.setText(String.valueOf(object));
		}
	}

	// 隐藏右侧按钮
	public void hideRightBtn() {
		mRightBtn.setVisibility(View.GONE);
	}

	// 设置右侧按钮的图片
	public void setRightImage(int resid) {
		mRightBtn.setVisibility(View.VISIBLE);
		Drawable drawable = getResources().getDrawable(resid); // 传入图片资源
		// setCompoundDrawables draws nothing without bounds, so the image is sized to its minimum
		// width and height and placed right of the button text.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		mRightBtn.setCompoundDrawables(null, null, drawable, null);
	}

	// 设置左侧按钮的监听事件
	public void setLeftListenner(OnClickListener listenner) {
		mLeftBtn.setOnClickListener(listenner);
	}

	// 设置是否显示
	public void setLeftGongOrVisibility(int visibility) {
		// Expects View.VISIBLE, View.INVISIBLE or View.GONE.
		mLeftBtn.setVisibility(visibility);
	}

	// 设置右侧按钮的监听事件
	public void setRightListenner(OnClickListener listenner) {
		mRightBtn.setOnClickListener(listenner);
	}
	// 设置是否显示
	public void setRightGongOrVisibility(int visibility) {
		mRightBtn.setVisibility(visibility);
	}

}
