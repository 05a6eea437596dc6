package com.bribevex.pillbox.lib.util;

import android.util.Log;

/**
 * The library's log: a thin wrapper over android.util.Log. println goes to Log.d under the tag
 * "MyLog".
 */
public class MyLog {
	private static final String TAG = "MyLog";

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void println(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
