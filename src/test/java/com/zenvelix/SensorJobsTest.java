/*
 * Drives the sensor features through Robolectric's Bluetooth shadows. Each test gets an enabled,
 * BLE-capable adapter, a BLEService binder registered for any screen that binds it, and a
 * DataBaseManager for seeding and checking rows. Adverts are fed straight into every LE scan
 * callback the service registered, while GATT connection, services and write results are simulated
 * on the device and GATT shadows. The choreographer is paused, so time moves only through settle
 * and idleFor, and each action is followed by one of them before views, dialogs, notifications or
 * broadcasts are checked.
 */
package com.zenvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ui.activity.ScanActivity;
import com.ui.activity.StartActivity;
import com.ui.view.MonitorView;
import com.zenvelix.bleservice.BLEService;
import com.zenvelix.bleservice.MessageClass;
import com.zenvelix.database.DataBaseManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The sensor jobs: scan and bind, live monitoring, wet and out-of-range alerts, diaper session. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest extends AppTest {
	/**
	 * The bound sensor in every test; the other addresses differ only in the last byte and stand
	 * for other devices.
	 */
	private static final String ADDR = "00:11:22:33:44:55";

	private Application app;
	private BluetoothAdapter adapter;
	private BLEService.MyBinder binder;
	private DataBaseManager db;

	@Before
	public void setUpSensor() {
		// The scan screen's and monitor tab's animations restart themselves forever; with frames
		// auto-advancing the clock, idling would never end, so frames run only as the clock is
		// moved (settle / idleFor).
		ShadowChoreographer.setPaused(true);
		// With 16 ms frames, each 20 ms step in settle lets exactly one frame through.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// Registered before any activity is built, so the screens bind to this binder and the
		// tests can query it.
		binder = bindBleService();
		// Built on the same application object the screens use.
		db = new DataBaseManager(app);
	}

	// ---- job: scan and bind (Me tab → 扫描) ----

	@Test
	public void scanListsZenvelixDevicesOnceAndBindsTheTappedOne() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		settle();
		((ViewGroup) start.findViewById(R.id.view_tab)).getChildAt(3).performClick();
		start.findViewById(R.id.layout_search).performClick();
		// Robolectric only records started activities, so the scan screen is built from the
		// recorded intent, as the app would start it.
		Intent next = nextStarted(start);
		assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
		settle();

		// The same sensor advertises twice, first at -60 and then at -50, next to a second
		// zenveLix device and a Headset. The expected two rows show the duplicate dropped, the
		// first RSSI kept, and the device without that name filtered out.
		BluetoothDevice sensor = device(ADDR, "zenveLix01");
		advertise(sensor, -60, new byte[] { 2, 1, 6 });
		advertise(sensor, -50, new byte[] { 2, 1, 6 });
		advertise(device("00:11:22:33:44:66", "zenveLix02"), -70, null);
		advertise(device("00:11:22:33:44:77", "Headset"), -40, null);
		ListView list = (ListView) scan.findViewById(R.id.list_device);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("zenveLix01", ((Map<?, ?>) rows.getItem(0)).get("DName"));
		assertEquals("-60", ((Map<?, ?>) rows.getItem(0)).get("Rssi"));

		// 停止, then 搜索 again: the old rows go and a new scan lists the sensor afresh.
		scan.findViewById(R.id.scan_button).performClick();
		scan.findViewById(R.id.scan_button).performClick();
		assertEquals(0, list.getCount());
		advertise(sensor, -60, null);
		assertEquals(1, list.getCount());

		// The tap opens a GATT connection that the shadow records. The service is added before the
		// connection is simulated, so discovery finds it.
		shadowOf(list).performItemClick(0);
		BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
		final List<Byte> writes = new ArrayList<Byte>();
		BluetoothGattService svc = zenvelixService(writes);
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		settle();

		// Writes are captured in setValue, so the list shows, in order, each first byte set on the
		// config characteristic.
		assertEquals("keep-connect (2) then blink (1)", "[2, 1]", writes.toString());
		AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否绑定正在闪烁的设备？", shadowOf(bind).getMessage().toString());
		// Confirming the prompt stores the device config, starts monitoring and finishes the scan
		// screen.
		bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(ADDR, db.GetDeviceConfig().get("DAddress"));
		assertEquals("zenveLix01", db.GetDeviceConfig().get("DName"));
		assertTrue(binder.IsMonitorRunning());
		assertTrue(scan.isFinishing());
	}

	@Test
	public void bindingAnUnknownDeviceOrAFailedWriteShowsAnError() {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		settle();
		BluetoothDevice fake = device("00:11:22:33:44:88", "zenveLixFake");
		BluetoothDevice real = device(ADDR, "zenveLix01");
		advertise(fake, -60, null);
		advertise(real, -60, null);
		ListView list = (ListView) scan.findViewById(R.id.list_device);

		// A device that offers some other service is not authenticated.
		shadowOf(list).performItemClick(0);
		// A random UUID never matches the expected service, so the device offers nothing the app
		// accepts.
		shadowOf(shadowOf(fake).getBluetoothGatts().get(0))
				.addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		shadowOf(fake).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		settle();
		assertEquals("未知设备，请使用正品!", latestDialogMessage());
		assertFalse("no config characteristic to write", binder.blinkLED());

		// The real sensor refuses the keep-connect write (the shadow then gives no callback of its
		// own, so the sensor's failure answer is delivered through the GATT callback).
		shadowOf(list).performItemClick(1);
		BluetoothGatt gatt = shadowOf(real).getBluetoothGatts().get(0);
		BluetoothGattService svc = zenvelixService(new ArrayList<Byte>());
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		shadowOf(real).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		settle();
		shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt,
				svc.getCharacteristic(MessageClass.UUID_ZENVELIX_CONFIG), BluetoothGatt.GATT_FAILURE);
		settle();
		assertEquals("操作失败，请重试!", latestDialogMessage());
		// After a failed keep-connect write no device_config row may exist, so nothing is bound.
		assertTrue(db.GetDeviceConfig().isEmpty());
	}

	// ---- job: live monitoring ----

	@Test
	public void advertOfBoundDeviceIsShownOnMonitorTabAndStored() {
		StartActivity start = startBound();
		// Raw battery 113 maps to 100 (see the scaling table in the parsing test), which selects
		// the full battery icon; RSSI -70 is expected to give the xinhao5 icon and its text.
		advertise(device(ADDR, "zenveLix01"), -70, record(36, 55, 113));

		assertEquals("36℃", text(start, R.id.textView_temp));
		assertEquals("55%", text(start, R.id.textView_humi));
		assertEquals("电量:100%", text(start, R.id.textView_batt));
		assertEquals(R.drawable.moniter_power, imageRes(start, R.id.imageView_bat));
		assertEquals("信号良好", text(start, R.id.textView_rssi));
		assertEquals(R.drawable.xinhao5, imageRes(start, R.id.imageView_riss));
		assertEquals(View.VISIBLE, start.findViewById(R.id.imageView_riss).getVisibility());
		// The stored row holds its values as strings.
		Map<String, Object> row = db.GetDeviceLatestData(ADDR);
		assertEquals("36", row.get("Temperature"));
		assertEquals("55", row.get("Humidity"));
	}

	@Test
	public void humidityMoreThanFourAboveBaseCountsAPeeAndAlerts() {
		// A session dated in the past, so every reading taken now is later than its start.
		db.InitDiaperData("2000-01-01 00:00:00", ADDR);
		startBound();
		BluetoothDevice sensor = device(ADDR, "zenveLix01");
		advertise(sensor, -70, record(36, 50, 100)); // learns base 50
		advertise(sensor, -70, record(36, 54, 100)); // exactly 4 above: dry
		assertEquals(0, db.GetPeeCount(ADDR));
		assertNull(notification(MessageClass.NOTIFICATION_PEE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// 55 is 5 above the learned base of 50, past the limit of 4. One pee is counted, one
		// need_data row is listed after the session start, and both a notification and a dialog
		// appear.
		advertise(sensor, -70, record(36, 55, 100));
		assertEquals(1, db.GetPeeCount(ADDR));
		assertEquals(1, db.getNeedDataList(ADDR, "2000-01-01 00:00:00").size());
		assertNotNull(notification(MessageClass.NOTIFICATION_PEE));
		assertEquals("宝宝尿尿了", latestDialogMessage());
	}

	@Test
	public void threeMissedPeriodsAlertOnlyWithLeaveAlertAndBluetoothOffIsReported() {
		db.addNotifyData(MessageClass.NOTIFI_TYPE_NULL, 1); // leave alert off
		startBound();
		BluetoothDevice sensor = device(ADDR, "zenveLix01");
		advertise(sensor, -70, record(36, 50, 100));
		// Three 10-second periods pass without another advert while the alert is off, so no
		// notification or dialog may appear.
		idleFor(3 * 10000);
		assertNull(notification(MessageClass.NOTIFICATION_MISS));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		db.updateNotifyData(MessageClass.NOTIFI_TYPE_MISS, 1); // leave alert on
		// Counting from this advert, two periods pass quietly and the third brings the
		// notification and dialog.
		advertise(sensor, -70, record(36, 50, 100));
		idleFor(2 * 10000);
		assertNull(notification(MessageClass.NOTIFICATION_MISS));
		idleFor(10000);
		assertNotNull(notification(MessageClass.NOTIFICATION_MISS));
		assertEquals("请确认宝贝位置", latestDialogMessage());

		// The switched-off adapter is noticed within the next period, which shows the Bluetooth
		// dialog and notification.
		shadowOf(adapter).setEnabled(false);
		idleFor(10000);
		assertEquals("蓝牙功能已关闭", latestDialogMessage());
		assertNotNull(notification(MessageClass.NOTIFICATION_BLE));
	}

	// ---- job: diaper session on the monitor tab ----

	@Test
	public void diaperSessionStartsCountsChangesAndListsPees() throws Exception {
		StartActivity start = startBound();
		BluetoothDevice sensor = device(ADDR, "zenveLix01");
		advertise(sensor, -70, record(36, 50, 100));
		TextView times = (TextView) start.findViewById(R.id.text_times);
		assertEquals("点此开始使用", times.getText().toString());

		// The first tap asks for confirmation; confirming starts a session, and the label shows
		// zero pees.
		times.performClick();
		assertEquals("是否已将iDiaper贴在尿不湿上？", latestDialogMessage());
		clickPositive();
		assertEquals("已尿尿0次", times.getText().toString());

		// need_data rows are listed when strictly later than the session start (to the second).
		long second = System.currentTimeMillis() / 1000;
		// Waits until the wall clock ticks into the next second, so the readings below are stored
		// later than the session start.
		while (System.currentTimeMillis() / 1000 == second) {
			Thread.sleep(20);
		}
		advertise(sensor, -70, record(36, 50, 100));
		// 60 is 10 above the base of 50, so exactly one pee is counted and one row is listed.
		advertise(sensor, -70, record(36, 60, 100));
		assertEquals("已尿尿1次", times.getText().toString());
		ListAdapter pees = ((ListView) start.findViewById(R.id.peeList)).getAdapter();
		assertEquals(1, pees.getCount());
		assertEquals("1", ((Map<?, ?>) pees.getItem(0)).get("Times"));

		// A tap during a session asks to change the diaper; confirming ends the session, and
		// GetPeeCount then reports -1.
		times.performClick();
		assertEquals("是否更换尿不湿？", latestDialogMessage());
		clickPositive();
		assertEquals("点此开始使用", times.getText().toString());
		assertEquals(-1, db.GetPeeCount(ADDR));
	}

	@Test
	public void startingADiaperSessionWithoutBoundDeviceAsksToBind() {
		// No device_config row was added, so confirming the first prompt leads to the bind
		// request, and confirming that starts ScanActivity.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		settle();
		start.findViewById(R.id.text_times).performClick();
		clickPositive();
		assertEquals("使用前请绑定设备！", latestDialogMessage());
		clickPositive();
		assertEquals(ScanActivity.class.getName(), nextStarted(start).getComponent().getClassName());
	}

	@Test
	public void monitorViewDrawsBeforeItsFirstReading() {
		// The view is measured, laid out and drawn into a bitmap with no reading set; the test
		// passes as long as none of these throws.
		MonitorView view = new MonitorView(app);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 480);
		view.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));
	}

	// ---- rules the monitoring rests on: advert parsing ----

	@Test
	public void advertParsingScalesAndDebouncesBatteryAndIgnoresMalformedRecords() {
		// Bound and monitoring through the binder alone, with no activity built.
		binder.BindDevice(ADDR);
		binder.startMonitor();
		BluetoothDevice sensor = device(ADDR, "zenveLix01");
		// Each pair is a raw battery byte and the value the data broadcast must report for it.
		int[][] scaling = { { 0x49, 0 }, { 93, 50 }, { 113, 100 }, { 200, 100 }, { 0x30, 1 }, { 0xFF, -1 } };
		for (int[] c : scaling) {
			binder.BindDevice(ADDR); // the first reading after binding is taken as is
			advertise(sensor, -70, record(36, 50, c[0]));
			assertEquals("raw " + c[0], String.valueOf(c[1]), lastData().getStringExtra(MessageClass.ZENVELIX_BAT));
		}

		// Rebinding resets the first-reading rule. 113 then reports 100, and the first two
		// readings of 93 still report 100; only the third drops the report to 50.
		binder.BindDevice(ADDR);
		List<String> reported = new ArrayList<String>();
		for (int raw : new int[] { 113, 93, 93, 93 }) {
			advertise(sensor, -70, record(36, 50, raw));
			reported.add(lastData().getStringExtra(MessageClass.ZENVELIX_BAT));
		}
		assertEquals("[100, 100, 100, 50]", reported.toString());

		// Counts the data broadcasts so far; none of the adverts below may add one.
		int sent = dataBroadcasts();
		byte[] full = record(36, 50, 100);
		// Null, empty, truncated records and records whose length bytes run past the end must all
		// be ignored without throwing.
		byte[][] bad = { null, {}, { 5 }, { (byte) 0x80, 1, 2 }, { 2, 1, 6, 100, 9, 1 },
				{ 2, 1, 6, (byte) 0xF0, 9, 1, 2, 3 }, java.util.Arrays.copyOf(full, full.length - 1) };
		for (byte[] record : bad) {
			advertise(sensor, -70, record);
		}
		advertise(device("00:11:22:33:44:99", "zenveLix09"), -70, full); // not the bound device
		assertEquals(sent, dataBroadcasts());
	}

	@Test
	public void stoppingMonitorOrDestroyingTheServiceEndsScanningAndTimers() {
		// Leave alert on, so any timer still running would raise the miss notification checked at
		// the end.
		db.addNotifyData(MessageClass.NOTIFI_TYPE_MISS, 1);
		BluetoothDevice sensor = device(ADDR, "zenveLix01");
		binder.BindDevice(ADDR); // never connected over GATT
		binder.startMonitor();
		advertise(sensor, -70, record(36, 50, 100));
		// Stopping must unregister the scan callback; four periods later none is left.
		binder.stopMonitor();
		assertFalse(binder.IsMonitorRunning());
		idleFor(4 * 10000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// A second service instance is created and destroyed directly, so its onDestroy alone must
		// stop its scan and timers without stopMonitor. The absent miss notification shows that
		// neither service's timer fired.
		ServiceController<BLEService> service = Robolectric.buildService(BLEService.class).create();
		BLEService.MyBinder other = (BLEService.MyBinder) service.get().onBind(new Intent());
		other.BindDevice(ADDR);
		other.startMonitor();
		advertise(sensor, -70, record(36, 50, 100));
		service.destroy();
		idleFor(4 * 10000);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertNull(notification(MessageClass.NOTIFICATION_MISS));
	}

	// ---- helpers ----

	/** StartActivity with a device_config row and the BLE service bound and monitoring. */
	private StartActivity startBound() {
		// Seeds the config row before the activity is built, so StartActivity finds a bound device
		// and starts monitoring through the registered binder.
		db.AddDeviceConfig(ADDR, "zenveLix01", "H.03.01", "S.15.08");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		settle();
		assertTrue(binder.IsMonitorRunning());
		return start;
	}

	/** Runs what is due; each clock step lets one paused frame (and its layout barrier) pass. */
	private static void settle() {
		// Ten 20 ms steps, 200 ms in all, each moving the clock past one 16 ms frame.
		for (int i = 0; i < 10; i++) {
			idleFor(20);
		}
	}

	private BluetoothDevice device(String address, String name) {
		// The name is set on the shadow, so the scan callbacks and the list rows report it.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Delivers one advert to the scan the service started, then lets its broadcasts arrive. */
	private void advertise(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Every registered callback gets the advert. With no scan running the loop does nothing,
		// so an advert after stopMonitor has no effect.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, rssi, scanRecord);
		}
		settle();
	}

	/** The ZENVELIX service with CONFIG and DATA; values written to CONFIG are recorded. */
	private static BluetoothGattService zenvelixService(final List<Byte> writes) {
		BluetoothGattService svc = new BluetoothGattService(MessageClass.UUID_ZENVELIX_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		svc.addCharacteristic(new BluetoothGattCharacteristic(MessageClass.UUID_ZENVELIX_CONFIG,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] value) {
				// Records the first byte of each value set on CONFIG; an empty value would throw
				// ArrayIndexOutOfBoundsException here.
				writes.add(value[0]);
				return super.setValue(value);
			}
		});
		svc.addCharacteristic(new BluetoothGattCharacteristic(MessageClass.UUID_ZENVELIX_DATA,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
		return svc;
	}

	private Object notification(int id) {
		// Null when no notification with that id was posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String latestDialogMessage() {
		// Takes the most recent dialog of any kind and requires it to still be showing, so a
		// dismissed alert fails here; a dialog that is not an AlertDialog fails the cast.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", dialog);
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private static void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling lets the click's posted work run before the caller checks the screen.
		settle();
	}

	private static String text(StartActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int imageRes(StartActivity activity, int id) {
		// Reads the resource id the drawable was created from, so icons compare as R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private Intent lastData() {
		Intent last = null;
		// Walks every broadcast sent since the test began and keeps the last data update, or null
		// if there is none.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (MessageClass.BLE_DATA_UPDATED.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private int dataBroadcasts() {
		// Counts only data-update broadcasts, so other broadcasts sent by the service do not
		// change the total.
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (MessageClass.BLE_DATA_UPDATED.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}
}
