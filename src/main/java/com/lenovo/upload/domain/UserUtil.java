package com.lenovo.upload.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

/**
 * Keeps the user of this phone in SharedPreferences, as the Gson JSON of its UserInfo.
 */
public class UserUtil {

	private static final String TAG = "UserUtil";
	private static final String SP_NAME = "userinfo";
	private static final String KEY_USER = "user";
	private static UserUtil instance;
	private SharedPreferences preferences;

	private UserUtil(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized UserUtil getInstance(Context context) {
		if (instance == null) {
			instance = new UserUtil(context);
		}
		return instance;
	}

	/**
	 * Replaces the saved user; true when it was written.
	 */
	public boolean saveUser(UserInfo user) {
		return preferences.edit().putString(KEY_USER, new Gson().toJson(user)).commit();
	}

	/**
	 * The saved user, or null when none was saved or it cannot be read.
	 */
	public UserInfo loadUserInfo() {
		String json = preferences.getString(KEY_USER, null);
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(json, UserInfo.class);
		} catch (Exception e) {
			Log.e(TAG, "cannot read saved user: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The saved user's id, or "" when there is none.
	 */
	public String getUserId() {
		UserInfo user = loadUserInfo();
		return (user == null || user.getId() == null) ? "" : user.getId();
	}
}
