/*
 * Stores a username and password in the private SharedPreferences file user_info. The singleton is
 * built on the application context, so it holds no screen's context.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved sign-in (username and password) used by LoginActivity's auto sign-in.
 */
public class SpfHelper {
	private static SpfHelper instance;
	private final SharedPreferences spf;

	private SpfHelper(Context context) {
		spf = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
	}

	public static synchronized SpfHelper getInstance(Context context) {
		if (instance == null) {
			instance = new SpfHelper(context.getApplicationContext());
		}
		return instance;
	}

	public void saveUserInfo(String name, String pwd) {
		// commit writes synchronously, so the values are stored when saveUserInfo returns.
		spf.edit().putString("username", name).putString("password", pwd).commit();
	}

	public boolean hasSignIn() {
		String name = getMyUsername();
		// An empty password still counts. Only a missing or empty username, or a missing password,
		// means there is no saved sign-in.
		return name != null && name.length() > 0 && getMyPwd() != null;
	}

	public String getMyUsername() {
		return spf.getString("username", null);
	}

	public String getMyPwd() {
		return spf.getString("password", null);
	}

	public void clear() {
		// Clears every key in the file, not only these two.
		spf.edit().clear().commit();
	}
}
