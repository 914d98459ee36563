package com.ralnozo.android.DDML;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
