/*
 * Bound Android service that scans for Bluetooth LE advertisements in one of two modes. In
 * discovery mode it reports nearby devices whose names match a filter. In monitoring mode it
 * decodes sensor readings from the advertisement payload of one bound device, smooths the battery
 * value, tracks humidity against a rolling baseline, stores every reading through DataBaseManager
 * and broadcasts it as an intent. A rise above the baseline records one event and posts one
 * notification. All timers run on a single main-looper Handler: each accepted reading posts a
 * rescan, each rescan arms a miss timer, consecutive misses raise an alert, and a once-a-second
 * poll resumes scanning after Bluetooth comes back; a separate GATT connection writes one-byte
 * commands to a config characteristic found during service discovery.
 */
package com.zenvelix.bleservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.zenvelix.R;
import com.zenvelix.database.DataBaseManager;
import com.ui.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BLEService extends Service
{
	private static final int BLE_ACTION_DISCONNECT = 2;

	public static final String TAG = BLEService.class.getSimpleName();

	/**
	 * Wetness is flagged only when humidity exceeds the baseline by strictly more than this
	 * amount.
	 */
	private static int DEFAULT_SEN_VALUE = 4;
	/**
	 * Number of consecutive near-equal humidity readings that must be exceeded before
	 * update_base_value adopts a new baseline.
	 */
	private static int DEFAULT_MAX_KEEP_CNT = 100;

	/**
	 * After each rescan, MissRunable fires this long (10 s) later unless an accepted reading
	 * cancels it first.
	 */
	private static int MAX_MISS_DELAY = 10 * 1000;
	/**
	 * The miss alert is raised only when the count equals this value exactly, so the 4th and later
	 * misses stay silent until a reading resets the count.
	 */
	private static int MAX_MISS_CNT = 3;
	private static int cur_miss_cnt = 0;
	/**
	 * After a wet event, InitParamRunnable resets the detection state this long (30 min) later
	 * unless a new baseline cancels it first.
	 */
	private static int InitParamTimeDelay = 30 * 60 * 1000;
	/**
	 * Chooses which branch of onLeScan handles each scan result: the monitored-device parser or
	 * discovery reporting.
	 */
	private boolean IS_MONITOR = false;

	private DataBaseManager mDBmanager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Both characteristics are set by GetCharacteristics; SendCMD writes only while the config one
	 * is non-null.
	 */
	private BluetoothGattCharacteristic mGattCharacteristicConfig;
	private BluetoothGattCharacteristic mGattCharacteristicData;

	/**
	 * Most recent discovered device, copied into the BLE_DEVICE_LIST_UPDATED broadcast.
	 */
	private String mNewBleDeviceName;
	private String mNewBleDeviceAddress;
	private String mNewBleDeviceRssi;
	private Handler BLEServiceHandler;
	private Runnable BLEStatusRunnable;

	private Handler MonitorHandler;
	private Runnable RestartScanRunnable;
	Vibrator vibrator;

	/**
	 * Latest reading as strings; BroadcastMessage copies them into BLE_DATA_UPDATED extras.
	 */
	private String strTemp = "";
	private String strHumi = "";
	private String strBatt = "";
	private String strRssi = "";
	private String strTime = "";
	/**
	 * While true, the next battery value is taken as-is and seeds the debounce below.
	 */
	private boolean IS_UPDATE_BATT_NOW = true;

	/**
	 * old_batt is the value reported; last_batt is a pending different value; batt_update_cnt
	 * counts its repeats.
	 */
	private int old_batt = 0;
	private int last_batt = 0;
	private int MAX_BATT_UPDATE_CNT = 2;
	private int batt_update_cnt = MAX_BATT_UPDATE_CNT;

	/**
	 * Detection state: while base_value is 100 or more, update_base_value treats it as "no
	 * baseline yet" and replaces it with the current reading.
	 */
	private String status = "正常";
	private int base_value = 100;
	private int current_value = 0;
	private int keep_cnt = 100;
	private int keep_value = 0;
	private int sen_value = DEFAULT_SEN_VALUE;
	private int max_keep_cnt = DEFAULT_MAX_KEEP_CNT;
	/**
	 * Keeps a wet event from being recorded or notified more than once until detection is
	 * re-armed.
	 */
	private boolean is_first_notifi = true;
	/**
	 * Set by RestartMonitor so that the next GATT connection is dropped at once instead of
	 * discovering services.
	 */
	private boolean is_restart_monitor = false;

	/**
	 * Filled from DataBaseManager by setStatus and getNotify just before notifications are built.
	 */
	private int typeId = 0;
	private int musicId = 0;
	private String musicPath = "";
	private int notifyId;
	private int notifyTimes;
	private int current_pee_count;

	/**
	 * Compared with every scan result while monitoring; it stays empty until BindDevice sets it.
	 */
	private String mMonitorDeviceAddress = "";

	private MyBinder mBinder = new MyBinder();
	private Runnable MissRunable;
	private Runnable InitParamRunnable;

	/**
	 * Client API handed out by onBind; its methods switch modes, manage timers and issue GATT
	 * commands.
	 */
	public class MyBinder extends Binder
	{
		public boolean startDeviceScan()
		{
			boolean startScan = true;
			Log.e(TAG, "开始扫描设备");
			// With IS_MONITOR false, scan results go to the device-discovery branch of onLeScan.
			// Pending miss, reset, rescan and status-poll timers are cancelled so they do not fire
			// during discovery.
			IS_MONITOR = false;
			MonitorHandler.removeCallbacks(MissRunable);
			MonitorHandler.removeCallbacks(InitParamRunnable);
			MonitorHandler.removeCallbacks(RestartScanRunnable);
			MonitorHandler.removeCallbacks(BLEStatusRunnable);
			// The first call also obtains the adapter; the result is false when Bluetooth is off
			// as well as when it is unsupported.
			if (CheckBleAdapter())
			{
				Log.e(TAG, "CheckBleAdapter==true");
				// The scan is started, stopped and started again with the same callback, ending
				// with an active scan; the return value of startLeScan is not checked.
				mBluetoothAdapter.startLeScan(mLeScanCallback);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else
			{
				Log.e(TAG, "CheckBleAdapter==false");
				startScan = false;
			}
			return startScan;
		}

		public void stopDeviceScan()
		{
			Log.e(TAG, "停止扫描设备");
			// Later scan results, including any still arriving from this scan, go to the
			// monitoring branch; no miss or rescan timer is armed here.
			IS_MONITOR = true;
			if (CheckBleAdapter())
			{
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}

		public boolean connectDevice(String DAddress)
		{
			// The result reflects only adapter readiness; ConnectBleDevice's own result is
			// discarded and the outcome arrives through mGattCallback.
			boolean connected = true;
			Log.e(TAG, "建立连接");
			if (CheckBleAdapter())
			{
				ConnectBleDevice(DAddress);
			} else
			{
				connected = false;
			}
			return connected;
		}

		public boolean keepConnect()
		{
			Log.e(TAG, "保持长连接");
			// True only means the write was issued; its outcome is broadcast from
			// onCharacteristicWrite.
			return SendCMD(MessageClass.ZENVELIX_KEEP_CONNECT);
		}

		public boolean blinkLED()
		{
			Log.e(TAG, "闪烁LED");
			return SendCMD(MessageClass.ZENVELIX_LED_BLINK);
		}

		public boolean closeLED()
		{
			return SendCMD(MessageClass.ZENVELIX_LED_CLOSE);
		}

		/**
		 * Selects the device to monitor and resets battery smoothing and wetness detection so
		 * values from a previous device do not carry over; scanning is not started here.
		 */
		public void BindDevice(String DAddress)
		{
			mMonitorDeviceAddress = DAddress;
			IS_UPDATE_BATT_NOW = true;
			old_batt = 0;
			last_batt = 0;
			batt_update_cnt = MAX_BATT_UPDATE_CNT;
			InitPeeParams();
		}

		public void DisconnectDevice()
		{
			if (mBluetoothGatt != null)
			{
				DisconnectBleDevice();
			}
		}

		/**
		 * No miss timer is armed here; the first accepted reading posts RestartScanRunnable, and
		 * that arms it.
		 */
		public boolean startMonitor()
		{
			boolean startmonitor = true;
			Log.e(TAG, "开始检测");

			IS_MONITOR = true;
			IS_UPDATE_BATT_NOW = true;

			if (CheckBleAdapter())
			{
				// A scan exception is only logged and the method still returns true.
				try
				{
					mBluetoothAdapter.startLeScan(mLeScanCallback);
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mBluetoothAdapter.startLeScan(mLeScanCallback);
				} catch (Exception exception)
				{
					Log.e(TAG, exception.toString());
				}
			} else
			{
				startmonitor = false;
				Log.e(TAG, "startMonitor失败");
				if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
				{
					// With Bluetooth off, the poll begins; once the adapter is enabled and
					// IS_MONITOR is still true, it posts a rescan that resumes monitoring.
					MonitorHandler.post(BLEStatusRunnable);
				}
			}
			return startmonitor;

		}

		/**
		 * Does nothing when the adapter was never obtained, leaving IS_MONITOR unchanged in that
		 * case.
		 */
		public void stopMonitor()
		{
			Log.e(TAG, "停止检测");
			if (mBluetoothAdapter != null)
			{
				mBluetoothAdapter.stopLeScan(mLeScanCallback);

				IS_MONITOR = false;
				MonitorHandler.removeCallbacks(MissRunable);
				MonitorHandler.removeCallbacks(InitParamRunnable);
				MonitorHandler.removeCallbacks(RestartScanRunnable);
				MonitorHandler.removeCallbacks(BLEStatusRunnable);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
		}

		public boolean IsMonitorRunning()
		{
			return IS_MONITOR;
		}
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		// On connect, a pending restart flag is cleared and the link dropped immediately;
		// otherwise service discovery continues in onServicesDiscovered. On disconnect, the GATT
		// object is not closed here.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState)
		{
			try
			{
				if (newState == BluetoothProfile.STATE_CONNECTED)
				{
					Log.e(TAG, "已连接GATT server.开始获得设备的Services.");
					if (is_restart_monitor)
					{
						Log.e(TAG, "重启iDiaper数据更新.");
						is_restart_monitor = false;
						DisconnectBleDevice();
					} else
					{
						gatt.discoverServices();
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					Log.e(TAG, "连接已断开");
					BroadcastMessage("ZENVELIX.BLE_STATUS_DISCONNECTED");
				}
			} catch (Exception exception)
			{
				Log.e(TAG, "onConnectionStateChange:" + exception.toString());
			}
		}

		// Success maps to BLE_AUTH_RIGHT only when both required characteristics exist; a failed
		// discovery status is only logged and sends no broadcast.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			try
			{
				Log.e(TAG, "onServicesDiscovered");
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					if (GetCharacteristics(gatt) == false)
					{
						Log.e(TAG, "认证失败");
						BroadcastMessage("BLE_AUTH_ERROR");
					} else
					{
						Log.e(TAG, "认证成功");
						BroadcastMessage("BLE_AUTH_RIGHT");
					}
				} else
				{
					Log.e(TAG, "onServicesDiscovered received: " + status);
				}
			} catch (Exception exception)
			{
				Log.e(TAG, "onServicesDiscovered:" + exception.toString());
			}
		}

		// SendCMD writes only the config characteristic, so these broadcasts report the outcome of
		// the commands it sends.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			try
			{
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					Log.e(TAG, "写入成功");
					BroadcastMessage("BLE_CONFIG_WRITE_SUCCESS");
				} else
				{
					Log.e(TAG, "配置写入失败");
					BroadcastMessage("BLE_CONFIG_WRITE_FAIL");
				}
			} catch (Exception exception)
			{
				Log.e(TAG, "onCharacteristicWrite:" + exception.toString());
			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			if (IS_MONITOR)
			{
				// Only results whose address matches the bound device exactly are handled; others
				// are ignored.
				if (mMonitorDeviceAddress.compareTo(device.getAddress()) == 0)
				{
					if (scanRecord == null || scanRecord.length < 1)
					{
						return;
					}
					// Advertising data is a sequence of length-prefixed structures; a negative
					// length byte or a too-short record is rejected before indexing.
					int first_len = scanRecord[0];
					if (first_len < 0 || first_len + 1 >= scanRecord.length)
					{
						return;
					}
					int name_len = scanRecord[first_len + 1];

					// TempPosition is the first data byte of the third structure; for first_len 2
					// and name_len 9, the structures start at 0, 3 and 13, so TempPosition is 15.
					int TempPosition = first_len + name_len + 3 + 1;
					if (name_len < 0 || TempPosition < 0
							|| TempPosition + 1 >= scanRecord.length)
					{
						return;
					}
					// When the first two data bytes are 7 then 8, no reading is parsed; the miss
					// timer is cancelled and RestartMonitor posts its own rescan 4 s later.
					if (scanRecord[TempPosition] == 7
							&& scanRecord[TempPosition + 1] == 8)
					{
						MonitorHandler.removeCallbacks(MissRunable);
						RestartMonitor();
					} else
					{
						// A reading needs five bytes from TempPosition; temperature, humidity and
						// battery sit at offsets 2, 3 and 4.
						if (TempPosition + 4 >= scanRecord.length)
						{
							return;
						}
						// Temperature and humidity come from signed bytes, so raw values above 127
						// become negative strings; battery is masked to the range 0..255.
						strTemp = String.valueOf(scanRecord[TempPosition + 2]);
						strHumi = String.valueOf(scanRecord[TempPosition + 3]);
						int temp_Batt = 0xFF & scanRecord[TempPosition + 4];
						if (temp_Batt != 0xFF)
						{
							// With integer arithmetic, raw 93 gives (93-73)*100/40 = 50, raw 120
							// gives 117 and is capped at 100, raw 60 gives -32 and becomes 1, and
							// raw 255 is reported as -1.
							temp_Batt = (temp_Batt - 0x49) * 100 / 40;
							if (temp_Batt > 100)
							{
								temp_Batt = 100;
							} else if (temp_Batt < 0)
							{
								temp_Batt = 1;
							}
						} else
						{
							temp_Batt = -1;
						}

						if (IS_UPDATE_BATT_NOW)
						{
							IS_UPDATE_BATT_NOW = false;
							old_batt = temp_Batt;
							last_batt = temp_Batt;
							Log.e(TAG, "立即更新电量");
						} else
						{
							// With old 50 reported, readings 48, 48, 48 give counts 0, 1, 2, so 50
							// is reported twice and 48 on the third reading; readings equal to
							// old_batt leave the pending count untouched.
							if (temp_Batt != old_batt)
							{
								if (last_batt != temp_Batt)
								{
									batt_update_cnt = 0;
									last_batt = temp_Batt;
								} else
								{
									batt_update_cnt++;
								}

								if (batt_update_cnt < MAX_BATT_UPDATE_CNT)
								{
									// 电量变化的时候,需满足持续两次才更新.
									temp_Batt = old_batt;
								} else
								{
									old_batt = temp_Batt;
								}
							}
						}
						strBatt = String.valueOf(temp_Batt);

						strRssi = String.valueOf(rssi);

						// Timestamp uses the device's default time zone; a new formatter is made
						// for each reading.
						SimpleDateFormat df = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						strTime = df.format(new Date());

						// A negative count from the database resets detection and skips it for
						// this reading, but the reading is still stored and broadcast below.
						if (mDBmanager.GetPeeCount(mMonitorDeviceAddress) < 0)
						{
							InitPeeParams();
						} else
						{
							// strHumi always comes from String.valueOf(byte), so this parse cannot
							// fail.
							current_value = Integer.parseInt(strHumi);
							update_base_value();
							// With base 50 and sensitivity 4, humidity 55 (5 > 4) marks wet; 54
							// does not.
							if (current_value - base_value > sen_value)
							{

								status = "嘘嘘了";
							}

							if (status.contains("嘘嘘了"))
							{
								// One wet event adds one needed-data row, one count increment, one
								// delayed reset and one notification.
								if (is_first_notifi)
								{
									is_first_notifi = false;
									mDBmanager.addNeedData(strTime,
											mMonitorDeviceAddress, strTemp,
											strHumi);
									mDBmanager
											.DiaperDataAddPeeCount(mMonitorDeviceAddress);

									// Re-arms detection after the delay even when humidity has not
									// settled; update_base_value cancels this if a new baseline
									// forms first.
									MonitorHandler.postDelayed(
											InitParamRunnable,
											InitParamTimeDelay);
									PushNotification(
											"Humi",
											strTime);
								}

							}
						}
						Log.d(TAG, "时间:" + strTime + "  基值:" + base_value
								+ "  保持值:" + keep_value + "  保持次数:" + keep_cnt
								+ " 电量:" + strBatt +" 温度:" + strTemp + "  湿度:"
								+ strHumi + "  状态:" + status);

						// Every accepted reading is stored with the current status, wet or not.
						mDBmanager.AddDeviceData(strTime, mMonitorDeviceAddress,
								strTemp, strHumi, strBatt,
								status);
						BroadcastMessage("BLE_DATA_UPDATED");
						// Resets the miss count and replaces the pending miss timer with a fresh
						// rescan, which arms a new one; this keeps the monitoring loop going.
						cur_miss_cnt = 0;
						MonitorHandler.removeCallbacks(MissRunable);
						MonitorHandler.post(RestartScanRunnable);
					}
				}
			} else
			{
				// During discovery, only advertisers with "zenveLix" in their name are reported.
				if (device.getName() != null)
				{
					// Only the latest match is kept in the fields; each one is sent as its own
					// broadcast.
					if (device.getName().contains("zenveLix"))
					{
						mNewBleDeviceName = device.getName();
						mNewBleDeviceAddress = device.getAddress();
						mNewBleDeviceRssi = String.valueOf(rssi);
						// Broadcast Action (zenveLix Bluetooth device
						// discovered).
						BroadcastMessage("BLE_DEVICE_LIST_UPDATED");
					}
				}
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		mDBmanager = new DataBaseManager(this);
		// All runnables run on the main looper, so the state they share is read and written on one
		// thread; the binder methods depend on these runnables, which are created here.
		MonitorHandler = new Handler(Looper.getMainLooper());

		RestartScanRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "重启扫描");
				// With Bluetooth off, no miss timer is armed; instead the status poll takes over
				// and resumes scanning later.
				if (!mBluetoothAdapter.isEnabled())
				{
					PushNotification("Close", null);
					MonitorHandler.post(BLEStatusRunnable);
					BroadcastMessage("BLE_CLOSED");
				} else
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					mBluetoothAdapter.startLeScan(mLeScanCallback);
					// If no accepted reading arrives within 10 s, MissRunable runs.
					MonitorHandler.postDelayed(MissRunable, MAX_MISS_DELAY);
				}
			}
		};

		// Each miss posts a rescan that re-arms this timer, so misses repeat about every 10 s; the
		// alert is raised on the third, about 30 s after the last reading.
		MissRunable = new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, "长时间未获取到设备数据");
				cur_miss_cnt++;
				MonitorHandler.post(RestartScanRunnable);

				if (cur_miss_cnt == MAX_MISS_CNT)
				{
					PushNotification("Rssi", null);
				}
			}
		};

		BLEStatusRunnable = new Runnable()
		{
			// This polls once a second while the adapter is off or monitoring is stopped, until
			// stopMonitor or startDeviceScan cancels it. It cancels pending rescans so they do not
			// run with Bluetooth off.
			@Override
			public void run()
			{
				Log.d(TAG, "读取用户是否重新打开蓝牙功能");
				if (!mBluetoothAdapter.isEnabled() || !IS_MONITOR)
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					MonitorHandler.removeCallbacks(RestartScanRunnable);
					MonitorHandler.postDelayed(BLEStatusRunnable, 1000);
				} else
				{
					MonitorHandler.post(RestartScanRunnable);
				}
			}
		};

		InitParamRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				InitPeeParams();
			}
		};

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * Pending timers are dropped and scanning stops before the GATT client is disconnected and
	 * closed.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MonitorHandler.removeCallbacksAndMessages(null);
		if (mBluetoothAdapter != null)
		{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		DisconnectBleDevice();
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
		}
	}

	/**
	 * True means connectGatt was issued, not that the link is up; any earlier GATT client is
	 * closed first so only one exists. A malformed address makes getRemoteDevice throw
	 * IllegalArgumentException, which is not caught here.
	 */
	public boolean ConnectBleDevice(String DAddress)
	{
		boolean connected = false;
		Log.e(TAG, "ConnectBleDevice() is called");
		if (mBluetoothAdapter == null || DAddress == null)
		{
			Log.e(TAG, "BluetoothAdapter没有被初始化或者是无效的设备地址.");
		} else
		{
			if (mBluetoothGatt != null)
			{
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}

			// We want to directly connect to the device, so we are setting the
			// autoConnect parameter to false.
			BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(DAddress);
			if (device == null)
			{
				Log.e(TAG, "没有找到相应的设备，无法连接.");
			} else
			{
				mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
				Log.e(TAG, "Trying to create a new connection.");
				connected = true;
			}
		}
		return connected;
	}

	/**
	 * Only requests disconnection; mBluetoothGatt is kept and later closed by ConnectBleDevice or
	 * onDestroy.
	 */
	public void DisconnectBleDevice()
	{
		// After using a given BLE device, the app must call this method to
		// ensure resources are released properly.
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			Log.e(TAG, "disconnect:BluetoothAdapter not initialized");
			return;
		}
		Log.d(TAG, "断开连接");
		try
		{
			mBluetoothGatt.disconnect();
		} catch (Exception exception)
		{
			Log.e(TAG, "disconnect error");
		}
	}

	private boolean CheckBleAdapter()
	{
		boolean bluetoothAdapterReady = true;
		if (mBluetoothAdapter == null)
		{
			Log.e(TAG, "mBluetoothAdapter不存在，重新获取.");
			bluetoothAdapterReady = InitBle();
		} else
		{
			bluetoothAdapterReady = mBluetoothAdapter.isEnabled();
		}
		return bluetoothAdapterReady;
	}

	/**
	 * Shows a toast when LE is unsupported or no adapter exists; a disabled adapter is still
	 * stored, but the method returns false.
	 */
	private boolean InitBle()
	{
		boolean bluetoothAdapterReady = false;
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(this, "手机不支持蓝牙功能", Toast.LENGTH_SHORT).show();
		} else
		{
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			if (mBluetoothAdapter == null)
			{
				Toast.makeText(this, "手机不支持蓝牙功能", Toast.LENGTH_SHORT).show();
			} else
			{
				bluetoothAdapterReady = mBluetoothAdapter.isEnabled();
			}
		}
		return bluetoothAdapterReady;
	}

	/**
	 * The message string becomes the intent action; only the device-list and data actions carry
	 * extras, and the broadcast is sent without a permission or target package.
	 */
	private void BroadcastMessage(String Message)
	{
		Intent intent = new Intent(Message);
		if (Message.contentEquals("BLE_DEVICE_LIST_UPDATED"))
		{
			intent.putExtra("DEVICE_NAME", mNewBleDeviceName);
			intent.putExtra("DEVICE_ADDRESS",
					mNewBleDeviceAddress);
			intent.putExtra("DEVICE_RSSI", mNewBleDeviceRssi);
		} else if (Message.contentEquals("BLE_DATA_UPDATED"))
		{
			intent.putExtra("ZENVELIX.ZENVELIX_TEMP", strTemp);
			intent.putExtra("ZENVELIX.ZENVELIX_HUMI", strHumi);
			intent.putExtra("ZENVELIX.ZENVELIX_BAT", strBatt);
			intent.putExtra("ZENVELIX.ZENVELIX_RSSI", strRssi);
			intent.putExtra("ZENVELIX.ZENVELIX_TIME", strTime);
		}
		sendBroadcast(intent);
	}

	private boolean GetCharacteristics(BluetoothGatt gatt)
	{
		// Both are cleared first so a failed discovery leaves SendCMD refusing writes instead of
		// writing to a stale characteristic.
		mGattCharacteristicConfig = null;
		mGattCharacteristicData = null;

		BluetoothGattService gattServices = gatt
				.getService(MessageClass.UUID_ZENVELIX_SERVICE);
		if (gattServices != null)
		{
			mGattCharacteristicConfig = gattServices
					.getCharacteristic(MessageClass.UUID_ZENVELIX_CONFIG);
			mGattCharacteristicData = gattServices
					.getCharacteristic(MessageClass.UUID_ZENVELIX_DATA);
		}

		return (mGattCharacteristicConfig != null) && (mGattCharacteristicData != null);
	}

	public void readCharacteristic(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic)
	{
		if (mBluetoothAdapter == null || gatt == null)
		{
			Log.e(TAG, "readCharacteristic:BluetoothAdapter not initialized");
			return;
		}
		gatt.readCharacteristic(characteristic);
	}

	/**
	 * Connects only to trigger the immediate disconnect in onConnectionStateChange; the rescan
	 * posted 4 s later re-arms the miss timer.
	 */
	private void RestartMonitor()
	{
		Log.e(TAG, "重启iDiaper数据更新");
		is_restart_monitor = true;
		ConnectBleDevice(mMonitorDeviceAddress);
		MonitorHandler.postDelayed(RestartScanRunnable, 4000);
	}

	private void update_base_value()
	{
		// keep_value follows the reading while it stays within ±1; e.g. readings 60, 61, 59 keep
		// keep_value at 60 and raise keep_cnt, while 63 resets the count to 0 and makes 63 the new
		// keep_value.
		if (current_value - keep_value <= 1 && current_value - keep_value >= -1)
		{
			keep_cnt++;
		} else
		{
			keep_cnt = 0;
			keep_value = current_value;
		}

		// After more than max_keep_cnt stable readings, that value becomes the baseline, status
		// returns to normal, detection is re-armed and the pending timed reset is cancelled.
		if (keep_cnt > max_keep_cnt)
		{
			base_value = keep_value;
			status = "正常";
			is_first_notifi = true;
			MonitorHandler.removeCallbacks(InitParamRunnable);
		}

		if (base_value >= 100)
		{
			base_value = current_value;
		}
	}

	/**
	 * A music value containing "/" is used as a URI with BELL_FOUR; otherwise it must parse as an
	 * integer. A missing key or bad value lands in the catch and returns false, and any fields set
	 * before the failure keep their new values.
	 */
	private boolean setStatus()
	{
		boolean check = false;
		try
		{
			Map<String, Object> data = new HashMap<String, Object>();
			data = mDBmanager.getConfigData();
			if (!data.isEmpty())
			{
				check = true;
				typeId = (Integer) data.get("type");
				musicPath = (String) data.get("music");
				if (musicPath.contains("/"))
				{
					musicId = MessageClass.BELL_FOUR;
				} else
				{
					musicId = Integer.valueOf(musicPath);
				}
				Log.e(TAG, "typeId:" + typeId);
				Log.e(TAG, "musicId:" + musicId);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "ReLoadConfig fail" + e.toString());
			check = false;
		}

		return check;
	}

	/**
	 * Unboxing a missing entry throws NullPointerException, which is caught so the method returns
	 * false.
	 */
	private boolean getNotify()
	{
		boolean check = false;
		try
		{
			Map<String, Object> data = new HashMap<String, Object>();
			data = mDBmanager.getNotifyData();
			if (!data.isEmpty())
			{
				check = true;
				notifyId = (Integer) data.get("notifyId");
				notifyTimes = (Integer) data.get("notifyTimes");
			}
		} catch (Exception e)
		{
			Log.e("SettingActivity", "ReLoadConfig fail" + e.toString());
			check = false;
		}
		return check;
	}

	/**
	 * True only when a notify count is configured below PEE_NOTIFY_NO and the stored count has
	 * reached it; e.g. notifyTimes 2 with count 1 gives false.
	 */
	private boolean IsCurrenPeeNotifi()
	{
		boolean check = false;

		if (getNotify())
		{
			if (notifyTimes < MessageClass.PEE_NOTIFY_NO)
			{
				current_pee_count = mDBmanager.GetPeeCount(mMonitorDeviceAddress);
				if (current_pee_count >= notifyTimes)
				{
					check = true;
				}
			}
		}

		return check;
	}

	private boolean IsCurrentMissNotifi()
	{
		boolean check = false;
		if (getNotify())
		{
			if (notifyId == MessageClass.NOTIFI_TYPE_MISS
					|| notifyId == MessageClass.NOTIFI_TYPE_ALL)
			{
				check = true;
			}
		}

		return check;
	}

	/**
	 * Shows a status notification of the given type.
	 */
	@SuppressLint("SimpleDateFormat")
	private void PushNotification(String NotifiType, String Value)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int icon = R.drawable.zenvelix_logo;
		CharSequence tickerText = "iDiaper应用提醒";
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);

		Context context = getApplicationContext();
		CharSequence contentTitle;
		CharSequence contentText;
		int MessagID;

		// Each type has its own notification id, so a new alert of the same type replaces the
		// previous one; unknown types return without notifying.
		if (NotifiType.equals("Temp"))
		{
			contentTitle = "尿不湿温度过高，宝贝可能便便了";
			contentText = "[iDiaper]当前温度：" + Value + "℃";
			MessagID = 1;
		} else if (NotifiType.equals("Humi"))
		{
			// Sent for every wet alert, whether or not the notification below is silent.
			BroadcastMessage("BLE_PEE");
			contentTitle = "iDiaper提醒您，宝贝可能嘘嘘了";
			contentText = Value;
			MessagID = MessageClass.NOTIFICATION_PEE;

			if (IsCurrenPeeNotifi() == false)
			{
				Log.e(TAG, "notifyId:" + notifyId);
				Log.e(TAG, "notifyTimes:" + notifyTimes);
				// Notify without the configured sound or vibration
				Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
				context = getApplicationContext();
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				notificationIntent.setClass(this, MainActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, 0);
				notification.setLatestEventInfo(context, contentTitle, contentText,
						contentIntent);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(MessagID, notification);
				return;
			}
		} else if (NotifiType.equals("Batt"))
		{
			contentTitle = "电量有点少了哦，请及时充电";
			contentText = "[iDiaper]剩余电量：" + Value + "%";
			MessagID = MessageClass.NOTIFICATION_BATT;
		} else if (NotifiType.equals("Rssi"))
		{
			// Without miss alerts configured, this returns before sending BLE_MISS or any
			// notification.
			if (IsCurrentMissNotifi() == false)
			{
				return;
			} else
			{
				BroadcastMessage("BLE_MISS");
				contentTitle = "宝贝不在您的监控范围内";
				contentText = "[zenveLix]请确认宝贝的位置";
				MessagID = MessageClass.NOTIFICATION_MISS;
			}
		} else if (NotifiType.equals("Close"))
		{
			contentTitle = "蓝牙功能已关闭";
			contentText = "[zenveLix]请打开蓝牙功能";
			MessagID = MessageClass.NOTIFICATION_BLE;
		} else
		{
			return;
		}
		Intent notificationIntent;
		PendingIntent contentIntent;
		notificationIntent = new Intent(Intent.ACTION_MAIN);
		context = getApplicationContext();
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setClass(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Alert settings are reloaded from the database before each alerting notification; typeId
		// 0 selects the system default sound and vibration.
		setStatus();
		if (typeId == MessageClass.TYPE_ONELY_SHAKE
				|| typeId == MessageClass.TYPE_ONELY_BELLANDSHAKE)
		{
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (typeId == MessageClass.TYPE_ONELY_BELL
				|| typeId == MessageClass.TYPE_ONELY_BELLANDSHAKE)
		{
			// Built-in bells use raw resources of this package; BELL_FOUR plays the path stored in
			// the configuration.
			if (musicId == MessageClass.BELL_ONE)
			{
				notification.sound = Uri.parse("android.resource://"
						+ getPackageName() + "/" + R.raw.bell1);
			} else if (musicId == MessageClass.BELL_TWO)
			{
				notification.sound = Uri.parse("android.resource://"
						+ getPackageName() + "/" + R.raw.bell2);
			} else if (musicId == MessageClass.BELL_THREE)
			{
				notification.sound = Uri.parse("android.resource://"
						+ getPackageName() + "/" + R.raw.bell3);
			} else if (musicId == MessageClass.BELL_FOUR)
			{
				notification.sound = Uri.parse(musicPath);
			}
		}
		if (typeId == 0)
		{
			notification.defaults |= Notification.DEFAULT_ALL; // 设置通知方式为声音和震动
		}
		mNotificationManager.notify(MessagID, notification);
	}

	/**
	 * Sends a single-byte payload; true only means the write was queued, not acknowledged by the
	 * device.
	 */
	private boolean SendCMD(Byte CMD)
	{
		boolean WriteConfigOk = false;
		if (mBluetoothGatt != null && mGattCharacteristicConfig != null)
		{
			byte[] Config = { CMD };
			mGattCharacteristicConfig.setValue(Config);
			mBluetoothGatt.writeCharacteristic(mGattCharacteristicConfig);
			WriteConfigOk = true;
		}
		return WriteConfigOk;
	}

	/**
	 * Restores the starting state so the next reading re-seeds the baseline; it is called by
	 * BindDevice, when the stored count is negative, and by the delayed timer.
	 */
	public void InitPeeParams()
	{
		Log.e(TAG, "InitPeeParams初始化算法参数");
		status = "正常";
		base_value = 100;
		current_value = 0;
		keep_cnt = 100;
		keep_value = 0;
		sen_value = DEFAULT_SEN_VALUE;
		max_keep_cnt = DEFAULT_MAX_KEEP_CNT;
		is_first_notifi = true;
	}

}
