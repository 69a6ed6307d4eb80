/*
 * Converts a dp size into pixels by scaling with the display density and adding 0.5 before
 * truncating, so 10 dp at density 1.5 gives 15 and 3 dp at 1.5 gives 5.
 */
package com.utils;

import android.content.Context;

public class Utils {
	/**
	 * The pixels for a size given in dp.
	 */
	public static int px2Dp(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
