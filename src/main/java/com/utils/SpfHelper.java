package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved sign-in (username and password) used by LoginActivity's auto sign-in.
 */
public class SpfHelper {
	private static SpfHelper instance;
	private final Context context;
	private final SharedPreferences spf;

	private SpfHelper(Context context) {
		this.context = context;
		spf = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	public static synchronized SpfHelper getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (app == null) {
			app = context;
		}
		// A different application context (a new process or test) gets a fresh helper.
		if (instance == null || instance.context != app) {
			instance = new SpfHelper(app);
		}
		return instance;
	}

	public void saveUserInfo(String name, String pwd) {
		spf.edit().putString("username", name).putString("password", pwd).commit();
	}

	public boolean hasSignIn() {
		String name = getMyUsername();
		return name != null && name.length() > 0 && getMyPwd() != null;
	}

	public String getMyUsername() {
		return spf.getString("username", null);
	}

	public String getMyPwd() {
		return spf.getString("password", null);
	}

	public void clear() {
		spf.edit().clear().commit();
	}
}
