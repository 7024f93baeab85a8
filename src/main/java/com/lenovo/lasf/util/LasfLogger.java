/*
 * Forwards each call unchanged to android.util.Log with the caller's tag and message; only end
 * uses a tag of its own.
 */
package com.lenovo.lasf.util;

import android.util.Log;

/**
 * The recognition service's log, over android.util.Log.
 */
public class LasfLogger {
	/**
	 * Used only by end; every other method logs under the tag passed in.
	 */
	private static final String TAG = "LasfLogger";

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	/**
	 * Marks the end of a recognition session.
	 */
	public static void end() {
		// Logged at info level under LasfLogger, whatever tag the session used.
		Log.i(TAG, "======== session end ========");
	}
}
