// Stands in for the dorrevex SDK: a small local replacement holding its settings.
package com.dorrevex.internals;

public class cu {
	/** Device tracking: when on, users/create and users/auth carry the device id. */
	public static boolean a_2 = true;
}
