/*
 * Builds MainActivity, prints its class name and the visible texts of its window, then moves the
 * main looper two seconds on so the splash's delayed hand-over can start the next activity. That
 * activity is built from the recorded intent, with resolve loading its class from the component
 * name, and printed the same way.
 */
package com.zenvelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the launcher would (README: "Start"): builds MainActivity, lets the
 * splash hand over, and prints the screen that shows. Run on its own with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher extends AppTest {
	@Test
	public void launch() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(splash);
		// If nothing has been started by then, next is null and resolve fails with a
		// NullPointerException.
		idleFor(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(resolve(next), next).setup().get();
		print(shown);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> resolve(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
		for (String text : texts(activity)) {
			System.out.println("   " + text);
		}
	}
}
