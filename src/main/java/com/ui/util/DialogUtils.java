/*
 * Wraps Toast.makeText with the short duration, so a message can be shown in one call.
 */
package com.ui.util;

import android.content.Context;
import android.widget.Toast;

public class DialogUtils {

	/**
	 * 显示一个短时间的提示
	 */
	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
