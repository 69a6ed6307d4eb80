/*
 * Robolectric tests that drive the app's own screens: MainActivity's splash, LoginActivity's
 * visitor link, StartActivity's four tabs, and the settings screens opened from the Me tab. They
 * also feed Bluetooth LE adverts to every registered scan callback so the bound service posts its
 * wet notification. The tests and the screens share one DataBaseManager-backed store through the
 * same Application, so rows written by a test are what the activities and service read, and
 * choices made on screen can be checked there. Helpers chain in a fixed order: visitorStart
 * enables Bluetooth and binds the service before StartActivity opens, fromMe switches to the Me
 * tab before tapping a row, and open only builds an activity after checking the intent targets it.
 */
package com.zenvelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ui.activity.AboutActivity;
import com.ui.activity.LoginActivity;
import com.ui.activity.MainActivity;
import com.ui.activity.MusicListActivity;
import com.ui.activity.MyDeviceActivity;
import com.ui.activity.SettingActivity;
import com.ui.activity.StartActivity;
import com.ui.fragment.HistoryFragment;
import com.ui.fragment.MeFragment;
import com.ui.fragment.MonitorFragment;
import com.ui.fragment.ProfileFragment;
import com.ui.util.DateUtil;
import com.zenvelix.bleservice.MessageClass;
import com.zenvelix.database.DataBaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The shell jobs: launch, tabs, back to exit, about, my device, alert settings, history chart. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest extends AppTest {
	/**
	 * Address of the one sensor the tests bind in the database and send adverts from; advert and
	 * the device rows all use it, so they must match.
	 */
	private static final String ADDR = "AA:BB:CC:DD:EE:01";
	/**
	 * Child positions inside view_tab, also used as indexes into the title and fragment arrays of
	 * eachTabShowsItsFragmentAndTitle.
	 */
	private static final int MONITOR = 0, HISTORY = 1, PERSONAL = 2, SETTINGS = 3;

	/**
	 * Holds the custom bell file; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built on the same Application the activities use, so its writes and reads see the same
	 * stored data as the screens.
	 */
	private final DataBaseManager db = new DataBaseManager(app);

	@Test
	public void launchShowsSplashThenLoginAndVisitorOpensMainScreen() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(splash.findViewById(R.id.splash_logo).isShown());
		// Together with the next wait this bounds the switch: nothing is started after 1400 ms,
		// but the splash is finishing by 1600 ms.
		idleFor(1400);
		assertNull(nextStarted(splash));
		idleFor(200);
		assertTrue(splash.isFinishing());

		// The splash's next intent must target LoginActivity, because open asserts the class
		// before visitorStart taps the visitor link.
		StartActivity start = visitorStart(nextStarted(splash));
		assertEquals(app.getString(R.string.text_title_monitor), title(start));
		assertShown(start, MonitorFragment.class);
	}

	@Test
	public void eachTabShowsItsFragmentAndTitle() {
		StartActivity start = visitorStart();
		int[] titles = { R.string.text_title_monitor, R.string.text_title_history, R.string.text_title_profile,
				R.string.text_title_setting };
		Class<?>[] fragments = { MonitorFragment.class, HistoryFragment.class, ProfileFragment.class, MeFragment.class };
		// Starts away from MONITOR, which is already shown on entry, and ends on it, so every step
		// is a real switch, including the switch back.
		for (int tab : new int[] { HISTORY, PERSONAL, SETTINGS, MONITOR }) {
			tab(start, tab);
			assertEquals(app.getString(titles[tab]), title(start));
			assertShown(start, fragments[tab]);
			// The add and find buttons are visible only on the personal tab, and INVISIBLE rather
			// than GONE elsewhere.
			int topButtons = tab == PERSONAL ? View.VISIBLE : View.INVISIBLE;
			assertEquals(topButtons, start.findViewById(R.id.profile_add).getVisibility());
			assertEquals(topButtons, start.findViewById(R.id.imageView_find).getVisibility());
		}
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		StartActivity start = visitorStart();
		back(start);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Waiting 2100 ms passes the 2-second window, so the second press counts as a new first
		// press: it shows a second toast and does not finish.
		Thread.sleep(2100); // StartActivity times the presses with System.currentTimeMillis
		back(start);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(start.isFinishing());
		// The press that exits calls System.exit(0): refuse it, or the test JVM would end (works on JDK 17).
		SecurityManager before = System.getSecurityManager();
		// Permits everything except exit, which throws with the status, so the third press, made
		// within the window, surfaces as a SecurityException instead of ending the run.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			back(start);
			fail("second press within 2 s did not exit");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			// Restored in finally so later tests run under the original manager even when the
			// assertion fails.
			System.setSecurityManager(before);
		}
		// Finishing is already true although exit was refused, so finish runs before the exit
		// call; the toast count stays at 2 because the exiting press shows none.
		assertTrue(start.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AboutActivity about = open(AboutActivity.class, fromMe(visitorStart(), R.id.layout_about));
		List<String> texts = texts(about);
		assertTrue(texts.toString(), texts.contains(app.getString(R.string.app_name)));
		assertTrue(texts.toString(), texts.contains("版本 1.0"));
	}

	@Test
	public void myDeviceShowsTheBoundSensorAndUnbinds() {
		// Stores a bound sensor with four values, all of which the device screen must show as
		// text.
		db.AddDeviceConfig(ADDR, "zenveLix01", "H1.2", "S3.4");
		StartActivity start = visitorStart();
		MyDeviceActivity device = open(MyDeviceActivity.class, fromMe(start, R.id.layout_my_device));
		assertTrue(texts(device).containsAll(Arrays.asList("zenveLix01", ADDR, "H1.2", "S3.4")));

		device.findViewById(R.id.remove_my_device).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0); // the dialog delivers button clicks through its handler
		// Confirming removes the only device row and closes the screen; reopening must then show
		// the unbound label.
		assertTrue(db.GetDeviceConfig().isEmpty());
		assertTrue(device.isFinishing());

		MyDeviceActivity again = open(MyDeviceActivity.class, fromMe(start, R.id.layout_my_device));
		assertEquals("未绑定设备", text(again, R.id.my_device_name));
	}

	@Test
	public void alertModeIsStoredAndRestored() {
		Intent intent = fromMe(visitorStart(), R.id.layout_setting);
		SettingActivity settings = open(SettingActivity.class, intent);
		// With nothing stored yet, sect2 is the checked mode.
		assertTrue(toggle(settings, R.id.imageView_sect2).isChecked());
		// The mode toggles act as one group: choosing sect4 stores its type and unchecks sect2.
		settings.findViewById(R.id.imageView_sect4).performClick();
		assertEquals(MessageClass.TYPE_ONELY_BELLANDSHAKE, db.getConfigData().get("type"));
		assertFalse(toggle(settings, R.id.imageView_sect2).isChecked());

		// Reopening with the same intent rebuilds the toggles from the stored type, and the bell
		// row becomes visible for this mode.
		SettingActivity again = open(SettingActivity.class, intent);
		assertTrue(toggle(again, R.id.imageView_sect4).isChecked());
		assertFalse(toggle(again, R.id.imageView_sect2).isChecked());
		assertFalse(toggle(again, R.id.imageView_sect3).isChecked());
		assertEquals(View.VISIBLE, again.findViewById(R.id.layout_bell_open).getVisibility());
	}

	@Test
	public void builtInBellPlaysAndSoundsInTheWetNotification() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer the screen creates, so the test can count
		// players and see their source and state.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		// Registers the raw resource with a 1000 ms duration and no preparation delay;
		// Robolectric's player needs this before it will prepare and start the source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zenvelix/" + R.raw.c),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		bellSettings(monitoringStart());
		// Item 2 starts R.raw.c and stores "3" under "music"; the wet notification then uses
		// R.raw.bell3, so the stored value is the item index plus one.
		chooseBell(2); // 小黄人
		assertEquals(1, players.size());
		assertEquals(R.raw.c, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals("3", db.getConfigData().get("music"));

		Notification wet = wetNotification();
		assertEquals(Uri.parse("android.resource://com.zenvelix/" + R.raw.bell3), wet.sound);
	}

	@Test
	public void customBellIsPickedStoredAndSoundsInTheWetNotification() throws Exception {
		// The canonical path avoids symbolic links, because MusicListActivity is walked folder by
		// folder from the real root.
		File song = new File(tmp.newFolder("bells"), "song.mp3").getCanonicalFile();
		write(song);
		SettingActivity settings = bellSettings(monitoringStart());
		chooseBell(3); // 自定义
		Intent pick = nextStarted(settings);
		assertEquals(MusicListActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals("选择音乐文件", pick.getStringExtra("explorer_title"));

		MusicListActivity music = open(MusicListActivity.class, pick); // starts at "/"
		// Drops the leading "/" and taps each folder row, which is listed with a trailing slash;
		// for /tmp/x/bells that is "tmp/", "x/", then "bells/".
		for (String folder : song.getParent().substring(1).split("/")) {
			clickRow(music, folder + "/");
		}
		clickRow(music, "song.mp3");
		assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
		// Robolectric does not return results by itself, so the picker's result intent is handed
		// to the settings screen to store.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(music).getResultIntent());
		// A custom bell is stored as the file URI string, which the service then uses as the
		// notification sound.
		assertEquals(Uri.fromFile(song).toString(), db.getConfigData().get("music"));

		assertEquals(Uri.fromFile(song), wetNotification().sound);
	}

	@Test
	public void thresholdAndLeaveAlertAreStoredAndReadByTheService() {
		StartActivity start = monitoringStart();
		Intent intent = fromMe(start, R.id.layout_setting);
		SettingActivity settings = open(SettingActivity.class, intent);
		settings.findViewById(R.id.notifi_xuxu).performClick();
		// Item 3 is the never-remind choice; together with the leave alert turned off, both notify
		// fields hold their "no" values.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 从不提醒
		settings.findViewById(R.id.left_bt).performClick(); // leave alert off
		Map<String, Object> notify = db.getNotifyData();
		assertEquals(MessageClass.PEE_NOTIFY_NO, notify.get("notifyTimes"));
		assertEquals(MessageClass.NOTIFI_TYPE_NULL, notify.get("notifyId"));
		assertEquals("从不提醒", text(open(SettingActivity.class, intent), R.id.currentTimes));

		// Never-remind: the wet notification comes without the vibration the mode asks for.
		assertEquals(0, wetNotification().defaults);
	}

	@Test
	@Config(qualifiers = "zh-rCN") // the day column HistoryFragment hides by index is child 2 in this locale
	public void historyChartOpensOnThisMonthAndCountsEachDayOfTheChosenMonthIncludingThe31st() {
		StartActivity start = monitoringStart();
		// Two adverts make the service store one pee for today before the history rows are added.
		wetNotification(); // a pee stored today by the service
		// January 1 gets one entry, the 15th two, and the 31st three (the last at 23:59:59); the
		// February 1 entry must not count.
		String[] times = { "2024-01-01 08:00:00", "2024-01-15 09:00:00", "2024-01-15 21:00:00",
				"2024-01-31 00:00:00", "2024-01-31 12:00:00", "2024-01-31 23:59:59", "2024-02-01 00:00:00" };
		for (String time : times) {
			db.addNeedData(time, ADDR, "36", "70");
		}
		tab(start, HISTORY);
		idleFor(400 + 1000); // the first load, then the 800 ms chart animation
		float[] today = new float[31];
		// Day of month minus one is the chart index: day 1 is index 0, day 31 is index 30.
		today[Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1] = 1;
		assertArrayEquals(today, counts(start), 0f);
		DatePicker picker = (DatePicker) start.findViewById(R.id.datePicker);
		// The platform DatePicker's day spinner is looked up by its system id; the chart chooses
		// only a month, so that spinner is hidden.
		int dayId = Resources.getSystem().getIdentifier("day", "id", "android");
		assertEquals(View.GONE, picker.findViewById(dayId).getVisibility());

		// Month 0 is January; the day 10 plays no part, and the chart counts the whole month.
		picker.updateDate(2024, 0, 10);
		idleFor(400 + 1000);
		float[] expected = new float[31];
		expected[0] = 1;
		expected[14] = 2;
		expected[30] = 3;
		assertArrayEquals(expected, counts(start), 0f);
	}

	@Test
	public void weekRangesStartWithTheWeekOfTheFirstAndEachCallerGetsItsOwn() throws Exception {
		// November 1, 2015 was a Sunday, so its week runs from Monday October 26; the fifth week
		// is four weeks later, November 23 to 29.
		assertEquals("2015-10-26 00:00:00/2015-11-01 23:59:59", DateUtil.getDate("十一月", "第一周"));
		assertEquals("2015-11-23 00:00:00/2015-11-29 23:59:59", DateUtil.getDate("十一月", "第五周"));
		// A second thread keeps calling getDate with other arguments while this thread checks that
		// June's first week never comes back different; the loop stops at the first mismatch.
		Thread other = new Thread(() -> {
			for (int i = 0; i < 200000; i++) {
				DateUtil.getDate("一月", "第二周");
			}
		});
		other.start();
		String june = "2015-06-01 00:00:00/2015-06-07 23:59:59";
		boolean mixed = false;
		for (int i = 0; i < 200000 && !mixed; i++) {
			mixed = !june.equals(DateUtil.getDate("六月", "第一周"));
		}
		other.join();
		assertFalse(mixed);
	}

	// ---- helpers ----

	private StartActivity visitorStart() {
		// Starts from a fresh LoginActivity intent instead of the splash.
		return visitorStart(new Intent(app, LoginActivity.class));
	}

	/** LoginActivity's visitor link opens StartActivity, whose BLEService is registered for binding. */
	private StartActivity visitorStart(Intent loginIntent) {
		// Bluetooth LE support and an enabled adapter are set up, and the service is registered
		// for binding, before StartActivity opens, so its bind connects.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(true);
		bindBleService();
		LoginActivity login = open(LoginActivity.class, loginIntent);
		login.findViewById(R.id.tv_vistor).performClick();
		assertTrue(login.isFinishing());
		StartActivity start = open(StartActivity.class, nextStarted(login));
		// Runs the main-thread work queued during start-up before callers look at the screen.
		idleFor(0);
		return start;
	}

	/** A bound sensor with an open diaper session, monitored by the service StartActivity binds. */
	private StartActivity monitoringStart() {
		// The rows are written before StartActivity starts, so the service sees the bound sensor
		// and an open session when it starts monitoring.
		db.AddDeviceConfig(ADDR, "zenveLix01", "H1", "S1");
		db.InitDiaperData("2024-01-01 00:00:00", ADDR);
		return visitorStart();
	}

	/** Settings screen in bell-only mode, bell dialog open. */
	private SettingActivity bellSettings(StartActivity start) {
		SettingActivity settings = open(SettingActivity.class, fromMe(start, R.id.layout_setting));
		// sect3 selects bell-only mode; the bells row then opens the dialog that chooseBell
		// expects.
		settings.findViewById(R.id.imageView_sect3).performClick();
		settings.findViewById(R.id.layout_bells_sect).performClick();
		return settings;
	}

	/**
	 * Checks the dialog's title first, so a click never lands on some other list dialog.
	 */
	private static void chooseBell(int item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("铃声选择", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(item);
	}

	/** Two adverts of the bound sensor: the first sets the humidity base, the second is 10 above it. */
	private Notification wetNotification() {
		advert(50);
		advert(60);
		// The notification is looked up by its id in the shadow NotificationManager; it exists
		// only if the bound service handled both adverts.
		Notification wet = notification(MessageClass.NOTIFICATION_PEE);
		assertNotNull("wet notification", wet);
		return wet;
	}

	/** An advert of the bound sensor with this humidity. */
	private void advert(int humidity) {
		// Iterates over a copy, so a callback that stops or restarts scanning while it is called
		// cannot change the list being walked; -60 is the RSSI.
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter()).getLeScanCallbacks())) {
			cb.onLeScan(adapter().getRemoteDevice(ADDR), -60, record(36, humidity, 100));
		}
		idleFor(0);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private BluetoothAdapter adapter() {
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * A wrong navigation fails here with both class names, instead of building an activity from an
	 * unrelated intent.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Clicks the tab by child position, then idles so the fragment transaction is applied.
	 */
	private static void tab(StartActivity start, int index) {
		((ViewGroup) start.findViewById(R.id.view_tab)).getChildAt(index).performClick();
		idleFor(0);
	}

	/** Taps a row of the settings (Me) tab and returns the Intent it starts. */
	private static Intent fromMe(StartActivity start, int rowId) {
		// The row exists only once the Me fragment is shown, so the tab switch must come first.
		tab(start, SETTINGS);
		start.findViewById(rowId).performClick();
		return nextStarted(start);
	}

	/**
	 * Fragments are found by class-name tag: the expected one must be added and visible, and each
	 * other one either never added or hidden.
	 */
	private static void assertShown(StartActivity start, Class<?> shown) {
		for (Class<?> type : new Class<?>[] { MonitorFragment.class, HistoryFragment.class, ProfileFragment.class,
				MeFragment.class }) {
			android.support.v4.app.Fragment f = start.getSupportFragmentManager().findFragmentByTag(type.getName());
			if (type == shown) {
				assertTrue(shown.getSimpleName(), f != null && f.isVisible());
			} else {
				assertTrue(type.getSimpleName(), f == null || f.isHidden());
			}
		}
	}

	/**
	 * Only ACTION_DOWN is sent, so each call counts as one press.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String title(StartActivity start) {
		return text(start, R.id.text_title);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static ToggleButton toggle(Activity activity, int id) {
		return (ToggleButton) activity.findViewById(id);
	}

	/** The day counts the history chart shows. */
	private static float[] counts(StartActivity start) {
		// The chart's first line has one point per day, and each Y value is that day's count.
		List<PointValue> values = ((LineChartView) start.findViewById(R.id.chart_top)).getLineChartData().getLines()
				.get(0).getValues();
		float[] counts = new float[values.size()];
		for (int i = 0; i < counts.length; i++) {
			counts[i] = values.get(i).getY();
		}
		return counts;
	}

	/**
	 * The adapter items are row names, such as "folder/" for a directory or a file name.
	 */
	private static List<String> rows(MusicListActivity music) {
		ListView list = (ListView) music.findViewById(R.id.list_music);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return rows;
	}

	/**
	 * The message lists every row, so a missing folder shows where the walk went wrong.
	 */
	private static void clickRow(MusicListActivity music, String name) {
		int position = rows(music).indexOf(name);
		assertTrue(name + " in " + rows(music), position >= 0);
		((ListView) music.findViewById(R.id.list_music)).performItemClick(null, position, position);
	}

	/**
	 * Creates the folder, then writes a few header bytes so the picker finds a non-empty .mp3
	 * file.
	 */
	private static void write(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 'I', 'D', '3', 0 });
		}
	}
}
