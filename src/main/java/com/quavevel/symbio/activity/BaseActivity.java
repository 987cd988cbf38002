/*
 * Base screen that fixes one onCreate order for every subclass. It hides the title, keeps the
 * keyboard hidden with the layout resizing, locks portrait, sets the subclass layout and tints the
 * status bar, except on the welcome screen. Then it calls initView, initData and initListener in
 * that order, so views exist before data and listeners use them.
 */
package com.quavevel.symbio.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.jaeger.library.StatusBarUtil;

public abstract class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this step has to precede it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(getLayoutId());
		//welcome的activity不做状态条灰色处理
		if(!(this instanceof WelcomeActivity)){
			StatusBarUtil.setColor(this, Color.parseColor("#44000000"),0);
		}
		initView();
		initData();
		initListener();
	}

	/**
	 * 用于获取布局id
	 * 
	 * @return 布局id
	 */
	public abstract int getLayoutId();

	/**
	 * 初始化控件
	 */
	public abstract void initView();

	/**
	 * 初始化数据
	 */
	public abstract void initData();

	/**
	 * 初始化事件监听
	 */
	public abstract void initListener();

}
