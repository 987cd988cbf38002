package com.quavevel.symbio;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
