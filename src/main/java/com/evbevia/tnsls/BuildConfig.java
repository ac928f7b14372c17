package com.evbevia.tnsls;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
