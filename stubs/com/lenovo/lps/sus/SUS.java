/*
 * Stand-in for the maker's version-update service, which is not rebuilt here. A check runs on a
 * short background thread that only logs that no update server is configured; while it runs,
 * isVersionUpdateStarted() is true.
 */
package com.lenovo.lps.sus;

import android.content.Context;
import android.util.Log;

public class SUS {
	private static final String TAG = "SUS";
	private static volatile boolean started;

	public static boolean isVersionUpdateStarted() {
		return started;
	}

	public static void AsyncStartVersionUpdate(Context context) {
		startCheck("version update check");
	}

	public static void AsyncStartVersionUpdate_IgnoreUserSettings(Context context) {
		startCheck("version update check (ignoring user settings)");
	}

	private static void startCheck(final String name) {
		started = true;
		new Thread(TAG) {
			@Override
			public void run() {
				Log.i(TAG, name + ": no update server is configured");
				started = false;
			}
		}.start();
	}
}
