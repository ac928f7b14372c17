/*
 * Sends the framework's messages to the Android log under one tag: info, error with stack trace,
 * and warning.
 */
package com.dorvovik;

import android.util.Log;

/**
 * The logging facade of the framework.
 */
public class Console {
	public static final String TAG = "Re4ctor";

	public static void println(String s) {
		Log.i(TAG, String.valueOf(s));
	}

	public static void println(String s, Throwable t) {
		Log.e(TAG, String.valueOf(s), t);
	}

	public static void w(String s) {
		Log.w(TAG, String.valueOf(s));
	}
}
