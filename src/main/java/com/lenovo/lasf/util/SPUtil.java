package com.lenovo.lasf.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lasf.TheApplication;
import com.lenovo.lasf.speech.LasfConstant;

/**
 * Values kept in the recognition settings (LasfConstant.SP_NAME), shared across processes like
 * the server address there.
 */
public class SPUtil {
	public static long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	private static SharedPreferences prefs() {
		return TheApplication.getInstance().getSharedPreferences(LasfConstant.SP_NAME, Context.MODE_MULTI_PROCESS);
	}
}
