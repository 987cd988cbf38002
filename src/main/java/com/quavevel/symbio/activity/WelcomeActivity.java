/*
 * Launch screen: once its data is initialised it requests the permissions in
 * PubConstant.REQUEST_PERMISSION. When the answer arrives it opens MainActivity with the host
 * address as the htmlPath extra and finishes itself.
 */
package com.quavevel.symbio.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.quavevel.symbio.R;
import com.quavevel.symbio.uitl.PubConstant;

/**
 * 启动页:申请权限后进入首页
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_welcome;
	}

	@Override
	public void initView() {
	}

	@Override
	public void initData() {
		ActivityCompat.requestPermissions(this, PubConstant.REQUEST_PERMISSION, 1);
	}

	@Override
	public void initListener() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 无论是否授权都进入首页
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("htmlPath", PubConstant.APP_Host);
		startActivity(intent);
		// Finishing drops the launch screen from the back stack, so pressing back on the main
		// screen does not return here.
		finish();
	}
}
