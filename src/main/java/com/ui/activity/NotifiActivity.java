/*
 * Loads notification settings from the stored device config into the toggles and text boxes, and
 * keeps BLEService bound while the screen is open. Temperature, humidity and battery each have an
 * on/off flag and a threshold; RSSI has a flag only. onCreate starts and binds the service, then
 * ReLoadConfig copies the stored values into fields that drive the views. The save button copies
 * the current toggle and text states back into those same fields as 1/0 flags and strings. The
 * service connection keeps the binder in mBinder, and onDestroy unbinds it.
 */
package com.ui.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.zenvelix.R;
import com.zenvelix.bleservice.BLEService;
import com.zenvelix.database.DataBaseManager;

import java.util.HashMap;
import java.util.Map;

public class NotifiActivity extends TitleActivity
{

	private static final String TAG = StartActivity.class.getSimpleName();
	private DataBaseManager mDBmanager;
	private Button mButtonSave;
	private ToggleButton mButtonTemp;
	private EditText mEditTemp;
	private String strTempNotifiValue;
	/**
	 * 1 means the notification is on and any other value means off, matching how the toggles are
	 * set and saved.
	 */
	private int intTempNotifiPermit;
	private ToggleButton mButtonHumi;
	private EditText mEditHumi;
	private String strHumiNotifiValue;
	private int intHumiNotifiPermit;
	private ToggleButton mButtonBatt;
	private EditText mEditBatt;
	private String strBattNotifiValue;
	private int intBattNotifiPermit;
	private ToggleButton mButtonRssi;
	private int intRssiNotifiPermit;

	private BLEService.MyBinder mBinder;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setTitle(R.string.text_notification);
		showBackwardView(R.string.button_backward, true);

		//激活数据库
		mDBmanager = new DataBaseManager(this);

		//启动BLE Service服务器
		Intent startIntent = new Intent(this, BLEService.class);
		// The service is started as well as bound, so it keeps running after onDestroy unbinds,
		// because a started service is not stopped when its last client unbinds.
		startService(startIntent);
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; mBinder stays null until
		// onServiceConnected runs.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		// With no stored config, the views keep their layout defaults.
		if(ReLoadConfig() == true)
		{
			// Only the exact value 1 checks the toggle.
			if (intTempNotifiPermit == 1)
			{
				mButtonTemp.setChecked(true);
			}
			else
			{
				mButtonTemp.setChecked(false);
			}
			mEditTemp.setText(strTempNotifiValue);
		
			if (intHumiNotifiPermit == 1)
			{
				mButtonHumi.setChecked(true);
			}
			else
			{
				mButtonHumi.setChecked(false);
			}
			mEditHumi.setText(strHumiNotifiValue);
		
			if (intBattNotifiPermit == 1)
			{
				mButtonBatt.setChecked(true);
			}
			else
			{
				mButtonBatt.setChecked(false);
			}
			mEditBatt.setText(strBattNotifiValue);
		
			if (intRssiNotifiPermit == 1)
			{
				mButtonRssi.setChecked(true);
			}
			else
			{
				mButtonRssi.setChecked(false);
			}
		}
		
		mButtonSave.setOnClickListener(new View.OnClickListener()
		{
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view)
			{
				// Each toggle's state becomes 1 or 0 in its field, and each threshold is taken as
				// the raw text typed.
				if(mButtonTemp.isChecked())
				{
					intTempNotifiPermit = 1;
				}
				else
				{
					intTempNotifiPermit = 0;
				}
				strTempNotifiValue = mEditTemp.getText().toString();
				
				if(mButtonHumi.isChecked())
				{
					intHumiNotifiPermit = 1;
				}
				else
				{
					intHumiNotifiPermit = 0;
				}
				strHumiNotifiValue = mEditHumi.getText().toString();

				if(mButtonBatt.isChecked())
				{
					intBattNotifiPermit = 1;
				}
				else
				{
					intBattNotifiPermit = 0;
				}
				strBattNotifiValue = mEditBatt.getText().toString();

				if(mButtonRssi.isChecked())
				{
					intRssiNotifiPermit = 1;
				}
				else
				{
					intRssiNotifiPermit = 0;
				}
				
				if(!strTempNotifiValue.isEmpty() && !strHumiNotifiValue.isEmpty() && !strBattNotifiValue.isEmpty())
				{	
				}			
			}				
		});
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unbinding here matches the bindService call in onCreate.
		unbindService(mServiceConnection);
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service)
		{
			// The binder is cast to BLEService.MyBinder; a disconnect leaves mBinder unchanged.
			mBinder = ((BLEService.MyBinder) service);
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
		}
	};
	/**
	 * 读取设备配置信息
	 * 从数据库中获取配置信息，用于显示
	 */
	private boolean ReLoadConfig()
	{
		// The four flags are read as Integer and the three thresholds as String. A missing flag
		// key yields null and unboxing throws, which the catch turns into false, possibly after
		// some fields were already set.
		try
		{
			Map<String, Object> info = new HashMap<String, Object>();
			info = mDBmanager.GetDeviceConfig();
			if (!info.isEmpty())
			{
				intTempNotifiPermit = (Integer) info.get("TempNotifiPermit");
				strTempNotifiValue = (String) info.get("TempNotifiValue");
				intHumiNotifiPermit = (Integer) info.get("HumiNotifiPermit");
				strHumiNotifiValue = (String) info.get("HumiNotifiValue");
				intBattNotifiPermit = (Integer) info.get("BattNotifiPermit");
				strBattNotifiValue = (String) info.get("BattNotifiValue");
				intRssiNotifiPermit = (Integer) info.get("RssiNotifiPermit");
			
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "ReLoadConfig fail" + ex.toString());
			return false;
		}
	}	
}
