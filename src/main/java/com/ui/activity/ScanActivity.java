/*
 * Scans for Bluetooth LE devices through a bound BLEService, lists them, and takes a chosen device
 * through a connect-and-bind sequence driven by broadcasts. Setup (start the service, bind it,
 * register the receiver) runs in onCreate, or in onActivityResult after the user agrees to turn
 * Bluetooth on. Scanning begins once the binder arrives. Scan broadcasts fill mDeviceDataList,
 * which backs the list adapter. After a tap, the service's connect, authorization and two
 * configuration writes are sequenced by BindStep, and a final dialog lets the user store the
 * device through DataBaseManager and hand it to the service for binding. Error broadcasts open a
 * message dialog.
 */
package com.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvelix.R;
import com.zenvelix.bleservice.BLEService;
import com.zenvelix.database.DataBaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScanActivity extends TitleActivity {
    public static final String TAG = ScanActivity.class.getSimpleName();

    /**
     * Bind-sequence state in which the next successful configuration write acknowledges the
     * keep-connect command.
     */
    private static int STEP1_KEEP_CONNECT = 1;

    /**
     * Bind-sequence state in which the next successful configuration write acknowledges the LED
     * blink.
     */
    private static int STEP2_BLINK_LED = 2;

    private String mDeviceAddress;

    private String mDeviceName;

    /**
     * Fixed hardware version string saved with the device record when the user confirms binding.
     */
    private String mHardVersion = "H.03.01";

    /**
     * Fixed software version string saved alongside mHardVersion.
     */
    private String mSoftVersion = "S.15.08";

    /**
     * Stays null until onServiceConnected runs, which is why most service calls below are guarded
     * by a null check.
     */
    private BLEService.MyBinder mBinder;

    private ProgressDialog mConnectProgress;

    private ListView mDeviceList;

    private Button mScanButton;

    private SimpleAdapter mDeviceListAdapter;


    private DataBaseManager mDBmanager;

    /**
     * Tracks which configuration write the next BLE_CONFIG_WRITE_SUCCESS broadcast belongs to. It
     * is reset to step 1 on each BLE_AUTH_RIGHT broadcast.
     */
    private int BindStep = STEP1_KEEP_CONNECT;

    /**
     * Gates only the disconnect broadcast. It is set true on each device tap and false whenever a
     * dialog opens, so a disconnect that follows a dialog (for example the DisconnectDevice calls
     * in the bind dialog) does not stack a second error dialog.
     */
    private boolean allow_to_show_error = true;

    /**
     * One map per discovered device, with keys "DName", "DAddress" and "Rssi". The adapter shows
     * only DName and Rssi, while taps read DAddress.
     */
    private ArrayList<Map<String, String>> mDeviceDataList;

    private ArrayList<Map<String, Object>> mDeviceDataList1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        setupViews();

        mDeviceDataList = new ArrayList<Map<String, String>>();
        mDeviceDataList1 = new ArrayList<Map<String, Object>>();
        // The SimpleAdapter keeps a reference to mDeviceDataList, so later add and clear calls
        // followed by notifyDataSetChanged update the visible list.
        mDeviceListAdapter =
                new SimpleAdapter(this, mDeviceDataList, R.layout.listitem_device,
                        new String[]{"DName", "Rssi"}, new int[]{
                        R.id.device_name, R.id.device_riss});

        mDeviceList.setAdapter(mDeviceListAdapter);

        mConnectProgress = new ProgressDialog(this);
        mDBmanager = new DataBaseManager(this);

        // InitBle returns false when Bluetooth is off. In that case the same service and receiver
        // setup is done in onActivityResult once the user enables it.
        if (InitBle()) {
            Intent startIntent = new Intent(this, BLEService.class);
            startService(startIntent);

            Intent gattServiceIntent = new Intent(this, BLEService.class);
            // Binding delivers the binder asynchronously to mServiceConnection, which then starts
            // the first scan.
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            registerGattUpdateReceiver();
        }
    }

    /**
     * 注册仅接收本应用广播的接收器
     */
    @SuppressLint("NewApi")
    private void registerGattUpdateReceiver() {
        // From API 33 on, the receiver is registered with RECEIVER_NOT_EXPORTED, so it is not
        // exported to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    @SuppressLint("NewApi")
    private boolean InitBle() {
        boolean InitSuccess = false;
        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            } else {
                // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
                // fire an intent to display a dialog asking the user to grant permission to enable it.
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // onActivityResult checks only the result code, not this request code.
                    startActivityForResult(enableBtIntent, 1);
                } else {
                    InitSuccess = true;
                }
            }
        }
        return InitSuccess;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping monitoring, unregistering the receiver and unbinding all run only when a binder
        // was received.
        if (mBinder != null) {
            mBinder.startMonitor();
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
        }
        Log.e(TAG, "onDestroy");
    }

    private TextView centerText;

    /**
     * The button starts labelled "stop" because scanning starts automatically once the service
     * connects. From then on, the button's text is the only record of whether a scan is running.
     */
    private void setupViews() {

        setContentView(R.layout.activity_scan);
        centerText = (TextView) findViewById(R.id.center_text);
        setTitle(R.string.text_scan);
        setBackgroundColor(Color.rgb(0xFD, 0xF6, 0xE2));
        showBackwardView(R.string.button_backward, true);
        mDeviceList = (ListView) findViewById(R.id.list_device);
        mScanButton = (Button) findViewById(R.id.scan_button);
        mScanButton.setVisibility(View.VISIBLE);
        mScanButton.setText("停止");

        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current label selects the action, and each branch flips the label so the
                // next tap does the opposite.
                if ("搜索".equals(mScanButton.getText().toString())) {
                    StartScan();
                    mScanButton.setText("停止");
                    centerText.setText("正在搜索");
                } else if ("停止".equals(mScanButton.getText().toString())) {
                    StopScan();
                    mScanButton.setText("搜索");
                    centerText.setText("搜索结束");
                }
            }
        });
        mDeviceList.setOnItemClickListener(mDeviceListClickListener);
    }

    /**
     * Reads the tapped row's address and name, which the bind dialog later uses. It stops
     * scanning, re-enables the disconnect error, shows a cancelable progress dialog and asks the
     * service to connect. Progress then arrives only through mGattUpdateReceiver.
     */
    AdapterView.OnItemClickListener mDeviceListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mDeviceAddress = mDeviceDataList.get(position).get("DAddress");
            mDeviceName = mDeviceDataList.get(position).get("DName");
            if (mDeviceAddress.isEmpty() == false) {
                StopScan();
                allow_to_show_error = true;
                try {
                    Log.e(TAG, "设备地址：" + mDeviceAddress);
                    if (mBinder != null) {
                        mConnectProgress.setCancelable(true);
                        mConnectProgress.setMessage("正在连接，请稍后...");
                        mConnectProgress.show();
                        mBinder.connectDevice(mDeviceAddress);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * 服务链接
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service's onBind must return a BLEService.MyBinder for this cast to succeed.
            mBinder = (BLEService.MyBinder) service;

            // This is the first scan, so no scan is requested before the binder exists.
            StartScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * 广播接收器
     */

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @SuppressWarnings("null")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each action handled here must also be listed in makeGattUpdateIntentFilter, or the
            // broadcast never reaches this receiver.
            if ("BLE_DEVICE_LIST_UPDATED".equals(action)) {
                Map<String, String> map = new HashMap<String, String>();
                if ((map != null)
                        && (!intent.getStringExtra("DEVICE_ADDRESS")
                        .equals(map.get("DAddress")))) {
                    // Copies the broadcast's name, address and RSSI extras into a new row.
                    map.put("DName", intent.getStringExtra("DEVICE_NAME"));
                    map.put("DAddress", intent.getStringExtra("DEVICE_ADDRESS"));
                    map.put("Rssi", intent.getStringExtra("DEVICE_RSSI"));
                    // Skip devices that are already listed
                    if (mDeviceDataList != null) {
                        // Rows are de-duplicated by address with a linear search. A device
                        // reported again with a new RSSI is dropped, so the list keeps the RSSI
                        // from its first report until the next StartScan clears the list.
                        for (int i = 0; i < mDeviceDataList.size(); i++) {
                            if (mDeviceDataList.get(i).get("DAddress").equals(map.get("DAddress"))) {
                                return;
                            }
                        }
                    }
                    mDeviceDataList.add(map);
                    Log.e(TAG, "mDeviceDataList.size():" + mDeviceDataList.size());
                    mDeviceListAdapter.notifyDataSetChanged();
                }
            } else if ("BLE_CONNECT_ERROR".equals(action)) {
                mConnectProgress.hide();
                MessageDialog("连接失败，请重试!");
            } else if ("BLE_AUTH_ERROR".equals(action)) {
                mConnectProgress.hide();
                MessageDialog("未知设备，请使用正品!");
            } else if ("BLE_AUTH_RIGHT".equals(action)) {
                if (mBinder != null) {
                    // Authorization success begins the sequence: reset to step 1, then have the
                    // service write the keep-connect command.
                    BindStep = STEP1_KEEP_CONNECT;
                    mBinder.keepConnect();
                }
            } else if ("BLE_CONFIG_WRITE_SUCCESS".equals(action)) {
                Log.e(TAG, "写入命令成功");
                // Two-step sequence: the first write success moves to step 2 and triggers the LED
                // blink; the second closes the progress dialog and asks the user to confirm
                // binding. Trace: AUTH_RIGHT sets step 1 and calls keepConnect, SUCCESS moves to
                // step 2 and calls blinkLED, and a second SUCCESS opens StartBindDialog.
                if (BindStep == STEP1_KEEP_CONNECT) {
                    BindStep = STEP2_BLINK_LED;
                    mBinder.blinkLED();
                } else if (BindStep == STEP2_BLINK_LED) {
                    mConnectProgress.hide();
                    StartBindDialog();
                }
            } else if ("BLE_CONFIG_WRITE_FAIL".equals(action)) {
                mConnectProgress.hide();
                MessageDialog("操作失败，请重试!");
            } else if ("ZENVELIX.BLE_STATUS_DISCONNECTED".equals(action)) {
                // A disconnect is reported only if no dialog has opened since the last device tap.
                if (allow_to_show_error) {
                    mConnectProgress.hide();
                    MessageDialog("操作失败，请重试!");
                }
            }
        }
    };

    /**
     * 绑定设备的广播Action
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists every action string that mGattUpdateReceiver handles; the two must be kept in
        // sync.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_DEVICE_LIST_UPDATED");
        intentFilter.addAction("BLE_CONNECT_ERROR");
        intentFilter.addAction("BLE_AUTH_ERROR");
        intentFilter.addAction("BLE_AUTH_RIGHT");
        intentFilter.addAction("BLE_CONFIG_WRITE_SUCCESS");
        intentFilter.addAction("BLE_CONFIG_WRITE_FAIL");
        intentFilter.addAction("ZENVELIX.BLE_STATUS_DISCONNECTED");
        return intentFilter;
    }

    private RotateAnimation rotateAnimation;

    private ImageView rotateImage;

    private ImageView translateImage;

    private TranslateAnimation translateAnimation;
    /**
     * 开始搜索蓝牙设备
     */
    private void StartScan() {
        // Both animations restart even without a binder. The list is cleared and a scan requested
        // only once the service is bound.
        animation();
        traAnimation();
        if (mBinder != null) {
            if (mDeviceDataList != null) {
                mDeviceDataList.clear();
                mDeviceListAdapter.notifyDataSetChanged();
            }
            mBinder.startDeviceScan();
        }
    }

    /**
     * 停止搜索蓝牙设备
     */
    private void StopScan() {
        // The image fields are assigned only inside the animation methods, so they stay null until
        // StartScan has run once.
        if (rotateImage != null) {
            rotateImage.clearAnimation();
        }
        if (translateImage != null) {
            translateImage.clearAnimation();
        }
        if (mBinder != null) {
            mBinder.stopDeviceScan();
        }
    }

    /**
     * 选择设备成功提示用户是否绑定设备
     */
    private void StartBindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
        // Cleared first because both buttons below disconnect the device, and the disconnect
        // broadcast that follows must not open an error dialog.
        allow_to_show_error = false;
        builder.setMessage(
                "是否绑定正在闪烁的设备？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (mBinder != null) {
                            // On confirm, the order is: save the device record, drop the current
                            // connection, hand the address to the service for binding, resume
                            // monitoring, then close the screen.
                            mDBmanager.AddDeviceConfig(
                                    mDeviceAddress, mDeviceName,
                                    mHardVersion, mSoftVersion);
                            mBinder.DisconnectDevice();
                            mBinder.BindDevice(mDeviceAddress);
                            mBinder.startMonitor();
                            dialog.dismiss();
                            ScanActivity.this.finish();
                        }
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (mBinder != null) {
                            // On cancel, the connection is dropped and monitoring resumed, but the
                            // screen stays open and scanning is not restarted here.
                            mBinder.DisconnectDevice();
                            mBinder.startMonitor();
                            dialog.dismiss();
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * 连接失败的提示
     */
    private void MessageDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
        // Clearing the flag here means a disconnect broadcast arriving after an error does not add
        // a second dialog.
        allow_to_show_error = false;
        builder.setMessage(msg);
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 声波动画
     */
    private void traAnimation() {
        translateImage = (ImageView) findViewById(R.id.imageView_yd);
                   /*
                    * translateAnimation --------->x轴 ↓ y轴
                    * */
        translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(4000); // 设置动画执行的常数
        translateAnimation.setRepeatMode(Animation.REVERSE); // 重复的情况
        translateAnimation.setRepeatCount(1); // 重复的次数
        translateAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Restarting from the repeat callback starts the animation over with a
                        // fresh repeat count, so the sweep keeps running until StopScan clears it.
                        translateImage.startAnimation(translateAnimation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
        translateImage.startAnimation(translateAnimation);
    }

    /**
     * 声波动画
     */
    private void animation() {
        rotateImage = (ImageView) findViewById(R.id.iv_animation);
        // Full turn around the image's centre, at a constant rate (linear interpolator) over 5000
        // ms per turn.
        rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(5000); // 设置动画执行的常数
        LinearInterpolator lir = new LinearInterpolator();
        rotateAnimation.setInterpolator(lir); // 设置动画时间的全局变化,这里让动画是线性变化

        rotateAnimation.setRepeatCount(1); // 重复的次数
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Uses the same restart-on-repeat approach as traAnimation, so the rotation
                // continues until StopScan clears it.
                rotateImage.startAnimation(rotateAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        rotateImage.startAnimation(rotateAnimation);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as the user refusing to enable Bluetooth, closes the screen,
        // since nothing here works without Bluetooth.
        if (resultCode == Activity.RESULT_OK) {
            Intent startIntent = new Intent(this, BLEService.class);
            startService(startIntent);

            Intent gattServiceIntent = new Intent(this, BLEService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

            registerGattUpdateReceiver();
        } else {
            finish();
        }
    }
}
