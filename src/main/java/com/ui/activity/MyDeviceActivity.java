/*
 * Shows the bound device's name, address, hardware version and software version, read from
 * DataBaseManager, and lets the user remove the binding after confirming. UpdateUI calls
 * ReLoadConfig, which copies the stored config map into fields. It then shows either those fields
 * or an unbound placeholder. Confirming removal deletes the stored config, refreshes the views and
 * closes the screen.
 */
package com.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvelix.R;
import com.zenvelix.database.DataBaseManager;

import java.util.HashMap;
import java.util.Map;

public class MyDeviceActivity extends TitleActivity
{

	private TextView mTextViewName;
	private TextView mTextViewAddress;
	private TextView mTextViewHVersion;
	private TextView mTextViewSVersion;
	private RelativeLayout mLayoutRemoveDevice;

	private DataBaseManager mDBmanager;
	private String mDeviceName;
	private String mDeviceAddress;
	private String mHardVersion;
	private String mSoftVersion;
	
	private final static String TAG = MyDeviceActivity.class.getSimpleName();
	
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_device);
		setTitle(R.string.text_my_device);		
		showBackwardView(R.string.button_backward, true);
		
		mTextViewName = (TextView) findViewById(R.id.my_device_name);
		mTextViewAddress = (TextView) findViewById(R.id.my_device_address);
		mTextViewHVersion = (TextView) findViewById(R.id.my_device_hard_version);
		mTextViewSVersion = (TextView) findViewById(R.id.my_device_soft_version);
		
		// Tapping this row opens the unbind confirmation dialog.
		mLayoutRemoveDevice = (RelativeLayout) findViewById(R.id.remove_my_device);
		
		//激活数据库
		mDBmanager = new DataBaseManager(this);
		
		mLayoutRemoveDevice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StartUnbindDialog();
			}
		});

		//在打开界面前，读取数据库中设备信息，并更新显示
		UpdateUI();
	}
	
	private void StartUnbindDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Cancel only dismisses the dialog and changes nothing.
		builder.setTitle("确认解除绑定？");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{	
						//如果删除了，则更新数据库
						mDBmanager.RemoveDeviceConfig();
						//调用更新UI函数
						UpdateUI();
						//关闭MyDevice界面
						finish();								
						// The config is removed first, so the UpdateUI call reads an empty map and
						// shows the unbound text before finish closes the screen.
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();						
					}
				});
		builder.create().show();
	}

	/**
	 * 读取数据库信息，并更新数据到所有UI控件上.
	 */
	private void UpdateUI()
	{		
		//从数据库里读取设备信息
		if(ReLoadConfig() == true)
		{
			//如果获得到了信息，则更新配置
			mTextViewName.setText(mDeviceName);
			mTextViewAddress.setText(mDeviceAddress);
			mTextViewHVersion.setText(mHardVersion);
			mTextViewSVersion.setText(mSoftVersion);
		}
		else
		{
			// Reached both when no device is stored and when reading the config threw.
			mTextViewName.setText("未绑定设备");
			mTextViewAddress.setText("");
			mTextViewHVersion.setText("");
			mTextViewSVersion.setText("");
		}
	}
	
	/**
	 * 读取设备配置信息
	 * 从数据库中获取配置信息，用于显示
	 */
	private boolean ReLoadConfig()
	{
		// Returns true only for a non-empty config map, with DAddress, DName, HVersion and
		// SVersion cast to String. Any exception, such as a null map or a value of another type,
		// is logged and reported as false.
		try
		{
			Map<String, Object> info = new HashMap<String, Object>();
			info = mDBmanager.GetDeviceConfig();
			if (!info.isEmpty())
			{
				mDeviceAddress = (String) info.get("DAddress");
				mDeviceName = (String) info.get("DName");
				mHardVersion = (String) info.get("HVersion");
				mSoftVersion = (String) info.get("SVersion");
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
