// Stands in for the dorrevex SDK: a small local replacement of its device-id keeper.
package com.dorrevex.internals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class bl {
	private static final String PREFS = "com.dorrevex.device";
	private static final String KEY_ID = "device_id";

	private final Context context;

	private bl(Context context) {
		this.context = context;
	}

	public static bl a(Context context, String key) {
		return new bl(context);
	}

	/** The device id, made once (24 hex chars) and kept in SharedPreferences. */
	public synchronized String a_2() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null || id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}

	/** Makes sure the device id exists. */
	public void a_3() {
		a_2();
	}
}
