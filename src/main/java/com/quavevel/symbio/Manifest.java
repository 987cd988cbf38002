/*
 * Holds the name string of a custom push-message permission as a constant.
 */
package com.quavevel.symbio;

/**
 * manifest声明的自定义权限
 * 
 */
public final class Manifest {

	public static final class permission {

		public static final String JPUSH_MESSAGE = "com.quavevel.symbio.permission.JPUSH_MESSAGE";
	}
}
