/*
 * Gives the tests a server reached through the dorrevex.host property, starting a local Java
 * process on a free port when the property is unset. Before each test it puts the app's static
 * state back, so no test sees another test's singletons. Tests drive screens with Robolectric,
 * advance the main looper with waitUntil or idleFor, read what a window shows with texts, and call
 * the server themselves with api. After each test any IM connection is closed.
 */
package com.zenvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ui.activity.LoginActivity;
import com.ui.activity.StartActivity;
import com.zenvelix.bleservice.BLEService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up for the job tests: one server stand-in per test run, fresh app singletons per
 * test, and small helpers to drive screens and wait for the server's answers.
 */
public abstract class AppTest {
	/**
	 * Each listed class has the static fields of its own type nulled before every test, so
	 * instances built by an earlier test are not reused.
	 */
	private static final String[] SINGLETONS = { "com.controller.UserManager", "com.im.controller.IMManager",
			"com.utils.SpfHelper", "com.utils.ImageLoader" };

	@BeforeClass
	public static void startServer() throws Exception {
		// Once the host is set, by an earlier test class in this JVM or on the command line, it is
		// used as is and no second process starts.
		if (System.getProperty("dorrevex.host") != null) {
			return;
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/SocialServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		// The process lives until the JVM exits, so one server serves every test class of the run.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the process writes its first line. Stderr is merged in, so a start-up error
		// shows in the message, and any first line without listening fails the class before any
		// test runs.
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IllegalStateException("server stand-in did not start: " + line);
		}
		System.setProperty("dorrevex.host", "localhost:" + port);
	}

	@Before
	public void resetApp() throws Exception {
		for (String name : SINGLETONS) {
			clearStatics(Class.forName(name));
		}
		// These statics are not of their own class's type, so clearStatics skips them; they are
		// reset by name instead.
		setStatic("com.ui.activity.LoginActivity", "currentUser", null);
		setStatic("com.ui.activity.StartActivity", "msgNum", 0);
		setStatic("com.im.controller.IMManager", "msg", null);
	}

	@After
	public void disconnectIm() throws Exception {
		try {
			com.im.controller.IMManager.getInstance(RuntimeEnvironment.getApplication()).getAnIM().disconnect();
		} catch (Exception e) {
			// not connected
		}
	}

	private static void clearStatics(Class<?> type) throws Exception {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}

	private static void setStatic(String className, String fieldName, Object value) throws Exception {
		Field field = Class.forName(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, for at most 15 s of real time. */
	protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time because the condition waits on answers from a real
		// server process; idling before each check lets callbacks those answers posted run first.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets delayed main-thread work (posted with a delay in ms) run. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** A fresh user name the register screen accepts. */
	protected static String uniqueName(String prefix) {
		// nanoTime modulo 10^11 written in base 36 gives at most eight characters, e.g. 12345
		// becomes 9ix, so names from separate calls rarely collide.
		return prefix + Long.toString(System.nanoTime() % 100000000000L, 36);
	}

	/** Calls the server stand-in directly, for the other user's side of a job. */
	protected static JSONObject api(String path, String... keyValues) throws Exception {
		// keyValues are name/value pairs that follow a fixed key=test. Only the values are
		// URL-encoded, and an odd count throws ArrayIndexOutOfBoundsException. E.g. api(p, "a", "b
		// c") posts key=test&a=b+c.
		StringBuilder body = new StringBuilder("key=test");
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://" + System.getProperty("dorrevex.host") + "/" + path)
				.openConnection();
		// Enabling output makes this a POST. The answer lines are joined without separators, an
		// HTTP error status throws IOException from getInputStream, and a body that is not JSON
		// throws JSONException.
		conn.setDoOutput(true);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		StringBuilder text = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				text.append(line);
			}
		}
		return new JSONObject(text.toString());
	}

	/** Creates an account on the server and returns its user JSON. */
	protected static JSONObject createUser(String name, String password) throws Exception {
		return api("users/create.json", "username", name, "password", password, "password_confirmation", password)
				.getJSONObject("response").getJSONObject("user");
	}

	/** Every text shown in the activity's window, in view order. */
	protected static List<String> texts(Activity activity) {
		List<String> result = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), result);
		return result;
	}

	private static void collect(View view, List<String> result) {
		// A hidden or gone view ends the walk for its whole subtree. Buttons and edit fields are
		// TextViews too, so their labels and typed input are collected.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			result.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Registers a BLEService for the binding StartActivity and ScanActivity make; returns its binder. */
	protected static BLEService.MyBinder bindBleService() {
		Application app = RuntimeEnvironment.getApplication();
		// Any bindService to BLEService then receives this same binder, so tests can check through
		// it what the screens did.
		BLEService.MyBinder binder = (BLEService.MyBinder) Robolectric.setupService(BLEService.class)
				.onBind(new Intent());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), binder);
		return binder;
	}

	/** Signs in through LoginActivity's form; returns the StartActivity intent it starts. */
	protected static Intent login(String name, String pwd) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(name);
		((EditText) login.findViewById(R.id.et_pwd)).setText(pwd);
		// nextStarted returns null until the login screen starts an activity. The one-element
		// array carries the result out of the lambda, which cannot assign a local.
		login.findViewById(R.id.btn_sign_in).performClick();
		Intent[] next = new Intent[1];
		waitUntil("signed in", () -> (next[0] = nextStarted(login)) != null);
		assertEquals(StartActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/**
	 * An advert as BLEService.onLeScan parses it: a 2-byte flags structure, the 8-byte name
	 * structure, then a manufacturer structure whose payload is marker, marker, temp, humidity, raw
	 * battery.
	 */
	protected static byte[] record(int temp, int humi, int battRaw) {
		// Each value is narrowed to one byte, so values above 127 arrive negative, e.g. 200
		// becomes -56.
		return new byte[] { 2, 1, 6, 8, 9, 'z', 'e', 'n', 'v', 'e', 'L', 'i', 6, (byte) 0xFF, 1, 2, (byte) temp,
				(byte) humi, (byte) battRaw };
	}
}
