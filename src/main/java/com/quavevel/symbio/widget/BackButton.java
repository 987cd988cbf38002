/*
 * A plain Button subtype for the title bar's back control; it adds nothing beyond the two standard
 * constructors.
 */
package com.quavevel.symbio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 标题栏左侧的返回按钮
 */
public class BackButton extends Button {

	public BackButton(Context context) {
		super(context);
	}

	public BackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
