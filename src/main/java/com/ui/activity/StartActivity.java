/*
 * Runs the app's main screen: a four-tab shell that swaps fragments into one content area and
 * feeds the monitor tab with readings broadcast by the BLE service. onResume loads the saved
 * device config, binds the service (whose connection callback starts or stops monitoring for that
 * address) and registers the broadcast receiver; onDestroy unbinds, unregisters and removes the
 * observer. Both the receiver and the tab switcher write status into the strCurrent* fields and
 * post updateUI, which pushes them into whichever fragment replaceFragment last installed. The
 * activity also observes the IM manager, turning friend-request and like events into toasts and
 * stored messages.
 */
package com.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvelix.R;
import com.zenvelix.bleservice.BLEService;
import com.zenvelix.bleservice.MessageClass;
import com.zenvelix.database.DataBaseManager;
import com.im.controller.IMManager;
import com.im.model.Message;
import com.ui.fragment.FragmentCallback;
import com.ui.fragment.HistoryFragment;
import com.ui.fragment.MeFragment;
import com.ui.fragment.MonitorFragment;
import com.ui.fragment.ProfileFragment;
import com.ui.util.DialogUtils;
import com.ui.util.FragmentUtils;
import com.ui.util.FragmentViewPagerAdapter;
import com.ui.view.TabView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class StartActivity extends FragmentActivity implements  TabView.OnTabChangeListener,FragmentCallback, Observer {

	public static int msgNum = 0;
	private static final String TAG = StartActivity.class.getSimpleName();
	private Fragment mCurrentFragment;
	private Context              context;
	private FragmentManager      mFragmentManager;
	private Button               b1,b2,b3,b4;
	private TextView 			 userTextView;
	private TabView              mTabView;
	private TextView             mTitleTextView;
	private ViewPager viewPager;

	private BLEService.MyBinder  mBinder;
	private DataBaseManager         mDBmanager;
    /**
     * The four status strings are shared between the broadcast receiver, which writes them, and
     * updateUI, which reads them; onResume and the BLE_CLOSED branch reset them to these same
     * defaults.
     */
    private String strCurrentTemp = "0";
    private String strCurrentHumi = "0";
    private String strCurrentRSSI = "未连接";
    private String strCurrentBat  = "未知";
    private String mDeviceAddress;
    private String mHardVersion;
    private String mSoftVersion;
    private String mDeviceName;
    private boolean temp = true;

    private int mPreviousTabIndex = 0;
    private int mCurrentTabIndex = 0;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; zero means none yet.
	 */
	private long exitTime = 0;
	List<Fragment> fragments = new ArrayList<Fragment>();
	
    /**
     * Observation is only registered when a user is logged in. startService keeps the BLE service
     * running apart from the binding made later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (LoginActivity.currentUser != null){
            IMManager.getInstance(this).addObserver(this);
        }
        mDBmanager = new DataBaseManager(StartActivity.this);
        Intent startIntent = new Intent(this, BLEService.class);
        startService(startIntent);
        mFragmentManager = getSupportFragmentManager();

        mCurrentTabIndex = 0;   //设置当前tab切换
        mPreviousTabIndex = 0;
        
        setupViews();           //初始化界面
    }
    
    /**
     * Tab 0 is selected once the listener is attached, so mCurrentTabIndex must already be set
     * before this runs.
     */
    private void setupViews() {
    	setContentView(R.layout.activity_start);
    	mTitleTextView = (TextView) findViewById(R.id.text_title);
        mTabView = (TabView) findViewById(R.id.view_tab);//四个fragment按钮
        mTabView.setOnTabChangeListener(this);
        mTabView.setCurrentTab(mCurrentTabIndex);
	}

    /**
     * Button i is tied to pager page i, for i from 0 to 3.
     */
    private void InitTextView() {
		b1 = (Button) this.findViewById(R.id.button_state1);
		b2 = (Button) this.findViewById(R.id.button_state2);
		b3 = (Button) this.findViewById(R.id.button_state3);
		b4 = (Button) this.findViewById(R.id.button_state4);
		b1.setOnClickListener(new MyOnClickListener(0));
		b2.setOnClickListener(new MyOnClickListener(1));
		b3.setOnClickListener(new MyOnClickListener(2));
		b4.setOnClickListener(new MyOnClickListener(3));
	
	}
    
    //fragment主界面
	private void InitViewPager() {
		// Order matters: list position equals page index, which onExtraPageSelected maps back to
		// tab tags 0 monitor, 1 history, 2 personal, 3 settings.
		fragments.add(new MonitorFragment());
		fragments.add(new HistoryFragment());
		fragments.add(new ProfileFragment());
		fragments.add(new MeFragment());
		viewPager.setCurrentItem(1);
		FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(mFragmentManager, viewPager, fragments);
		
		adapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {
			@Override
			public void onExtraPageSelected(int i) {
				// 点击Fragment时，对应的按钮改变颜色
				b1.setSelected(false);
				b2.setSelected(false);
				b3.setSelected(false);
				b4.setSelected(false);
				// All buttons are cleared first so that exactly one ends up selected; an index
				// outside 0 to 3 leaves none selected and changes no tab.
				switch (i) {
				case 0:
					onTabChange("monitor");
					b1.setSelected(true);
					break;
				case 1:
					onTabChange("history");
					b2.setSelected(true);
					break;
				case 2:
					onTabChange("personal");
					b3.setSelected(true);
					break;
				
				case 3:
					onTabChange("settings");
					b4.setSelected(true);
					break;
				
				}
			}
		});
	}
    
    /**
     * Any fragment callback, whatever its request code or bundle, switches to the history tab.
     */
    @Override
    public void onFragmentCallback(Fragment fragment, int requestCode, Bundle bundle) {
   	 mTabView.setCurrentTab(1);
   }
    
    //fragmet切换效果
    @Override
	public void onTabChange(String tabTag) {
		
		// A null or unrecognised tag changes nothing. Each known tag saves the old index, sets the
		// new one, sets the title and header icons, then swaps the fragment.
		if (null != tabTag) {
			
			TextView imageView_profile_add = (TextView) findViewById(R.id.profile_add);
			TextView imageView_find = (TextView) findViewById(R.id.imageView_find);
			if (tabTag.equals("monitor")) {
				mPreviousTabIndex = mCurrentTabIndex;
				mCurrentTabIndex = 0;
				mTitleTextView.setText(R.string.text_title_monitor);
				mTitleTextView.setBackgroundColor(Color.rgb(0xFE, 0xFF, 0xFF));
				imageView_profile_add.setVisibility(View.INVISIBLE);
				imageView_find.setVisibility(View.INVISIBLE);

				// Only the monitor and history tabs post updateUI, so the new fragment receives
				// the latest readings or reloads its history; the other two tabs need no refresh.
				replaceFragment(MonitorFragment.class);
				Handler handler = new Handler();
			    handler.post(updateUI);
			}
			else if (tabTag.equals("history")) {
				mPreviousTabIndex = mCurrentTabIndex;
				mCurrentTabIndex = 1;
				mTitleTextView.setText(R.string.text_title_history);
				imageView_profile_add.setVisibility(View.INVISIBLE);
				imageView_find.setVisibility(View.INVISIBLE);
				replaceFragment(HistoryFragment.class);
				Handler handler = new Handler();
			    handler.post(updateUI);
			}
			else if (tabTag.equals("personal")) {
				mPreviousTabIndex = mCurrentTabIndex;
				mCurrentTabIndex = 2;
				mTitleTextView.setText(R.string.text_title_profile);
				imageView_profile_add.setVisibility(View.VISIBLE);
				imageView_find.setVisibility(View.VISIBLE);
				replaceFragment(ProfileFragment.class);
			
			}
			else if (tabTag.equals("settings")) {
				mPreviousTabIndex = mCurrentTabIndex;
				mCurrentTabIndex = 3;
				imageView_profile_add.setVisibility(View.INVISIBLE);
				imageView_find.setVisibility(View.INVISIBLE);
				mTitleTextView.setText(R.string.text_title_setting);
				replaceFragment(MeFragment.class);
			}
			
		}
	}
	
	/**
	 * mCurrentFragment keeps what switchFragment returns, and updateUI casts it according to
	 * mCurrentTabIndex, so the two must stay in step.
	 */
	private void replaceFragment(Class<? extends Fragment> newFragment) {
		mCurrentFragment = FragmentUtils.switchFragment(mFragmentManager, R.id.layout_content, mCurrentFragment, newFragment, null, false);
	}
	
	/**
	 * Two back presses within 2000 ms exit. Example: with exitTime 0, a press at 10000 ms gives
	 * 10000 > 2000, so the toast shows and exitTime becomes 10000; a press at 11500 gives 1500, so
	 * the activity finishes and the process exits. Returning true consumes the back key either
	 * way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				DialogUtils.showToast(StartActivity.this, "再按一次退出程序");
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
    /**
     * Returns true only when the stored config map is non-empty, copying its DAddress, DName,
     * HVersion and SVersion values into fields; an empty map or any exception leaves the fields
     * untouched and returns false.
     */
    private boolean ReLoadConfig()         //查看设备状态
    {
    	boolean isReLoadSuccess=false;
     	try{
    		Map<String,Object> config = new  HashMap<String,Object>();
    	    config = mDBmanager.GetDeviceConfig();
    	    if (!config.isEmpty()){
    	        mDeviceAddress =  (String)(config.get("DAddress"));
    	        mDeviceName =  (String)(config.get("DName"));
    	        mHardVersion =  (String)(config.get("HVersion"));
    	        mSoftVersion =  (String)(config.get("SVersion"));    
    	        isReLoadSuccess = true;
    	    }     
        } 
        catch(Exception e) { Log.e(TAG,"ReLoadConfig fail"+e.toString()); }
        return isReLoadSuccess;
    }
   
 
    /**
     * Run through a Handler so the UI update happens on a later pass of the main message queue.
     * The casts rely on tab 0 holding a MonitorFragment and tab 1 a HistoryFragment; tabs 2 and 3
     * get nothing.
     */
    Runnable updateUI = new Runnable(){    		
        @SuppressLint("SimpleDateFormat")
		public void run(){            
        	if (mCurrentTabIndex == 0) {
        		MonitorFragment mMonitorFragment = (MonitorFragment)mCurrentFragment;
        		mMonitorFragment.SetMonitorDisplay(strCurrentTemp,strCurrentHumi,strCurrentRSSI,strCurrentBat,mDeviceAddress);
          	
        	}
			if (mCurrentTabIndex == 1) {
				HistoryFragment mHistoryFragment = (HistoryFragment) mCurrentFragment;
				mHistoryFragment.reStart();

			}
    	}};
    

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
       
    }

    /* BLEService连接和断开回调函数 */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // The callback arrives after bindService in onResume, by which time ReLoadConfig has set
        // or cleared mDeviceAddress; a known address is bound and monitored, otherwise monitoring
        // is stopped.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {//绑定成功后的回调   数据连接
            mBinder = (BLEService.MyBinder) service;
          if (mDeviceAddress != null){
        	  mBinder.BindDevice(mDeviceAddress);
              mBinder.startMonitor();
          }
          else
          {
        	  mBinder.stopMonitor();
          }
        }

        // mBinder is left as it was when the service drops.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {//断开连接的回调  
        }
    };

    
    /**
     * Pressing OK cancels all four alert notifications the service may have posted, then closes
     * the dialog.
     */
    private void dialog(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					NotificationManager manger = 
						(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
    				manger.cancel(MessageClass.NOTIFICATION_PEE);
    				manger.cancel(MessageClass.NOTIFICATION_BATT);
    				manger.cancel(MessageClass.NOTIFICATION_MISS);
    				manger.cancel(MessageClass.NOTIFICATION_BLE);
					dialog.dismiss();
				}
		});
		builder.create().show();
	}
    
    /* BLE BroadcastReceiver 广播回调函数  */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Data updates copy four extras into the status fields; RSSI, auth and connect events
        // change only the signal text. getStringExtra returns null for a missing extra, which is
        // then shown as is. Each of these branches posts updateUI, while the PEE and MISS alerts
        // only open a dialog.
        @SuppressLint("SimpleDateFormat")
		@Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("BLE_DATA_UPDATED".equals(action)) {	  
            	strCurrentTemp = intent.getStringExtra("ZENVELIX.ZENVELIX_TEMP");
            	strCurrentHumi = intent.getStringExtra("ZENVELIX.ZENVELIX_HUMI");
            	strCurrentBat = intent.getStringExtra("ZENVELIX.ZENVELIX_BAT");
            	strCurrentRSSI = intent.getStringExtra("ZENVELIX.ZENVELIX_RSSI");
            	
            	Handler handler = new Handler();
       		    handler.post(updateUI);
            }
            else if ("BLE_RSSI_UPDATED".equals(action)) {
            	strCurrentRSSI = intent.getStringExtra("ZENVELIX.ZENVELIX_RSSI");
            	Log.e("RISS", strCurrentRSSI);
            	 Handler handler = new Handler();
            	 handler.post(updateUI);
            }
            else if ("BLE_AUTH_ERROR".equals(action)) {
             	 strCurrentRSSI = "认证失败";
              	 Handler handler = new Handler();
        		 handler.post(updateUI);
             }
            else if ("BLE_CONNECT_ERROR".equals(action)) {
          	 strCurrentRSSI = "连接断开";
          	 Handler handler = new Handler();
    		 handler.post(updateUI);
          }
            else if ("BLE_CLOSED".equals(action)) {
            	// Bluetooth closing resets every status field to its default before the refresh is
            	// posted.
            	strCurrentTemp = "0";
            	strCurrentHumi = "0";
            	strCurrentBat = "未知";
            	strCurrentRSSI = "未连接";
            	dialog("蓝牙功能已关闭");
            	Handler handler = new Handler();
       		    handler.post(updateUI);
          }else if ("BLE_PEE".equals(action)) {
             	 dialog("宝宝尿尿了");
          }else if ("BLE_MISS".equals(action)) {
         	 dialog("请确认宝贝位置");
       }
        }
    };

    /**
     * The three ZENVELIX.BLE_STATUS_* actions are received but have no branch in onReceive, so they
     * are ignored.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BLE_AUTH_ERROR");
        intentFilter.addAction("ZENVELIX.BLE_STATUS_START_CONNECT");
        intentFilter.addAction("ZENVELIX.BLE_STATUS_CONNECTED");
        intentFilter.addAction("ZENVELIX.BLE_STATUS_DISCONNECTED");
        intentFilter.addAction("BLE_CONNECT_ERROR");
        intentFilter.addAction("BLE_DATA_UPDATED");
        intentFilter.addAction("BLE_RSSI_UPDATED");
        intentFilter.addAction("BLE_CLOSED");
        intentFilter.addAction("BLE_PEE");
        intentFilter.addAction("BLE_MISS");
        return intentFilter;
    }
    
    /**
     * Returns true when notification settings exist; any exception is logged and treated as
     * missing, so onResume adds the default settings row.
     */
    private boolean getNotify(){
    	boolean isNotify = false;
     	try{
    		Map<String, Object> notifyData = new  HashMap<String, Object>();
    		notifyData = mDBmanager.getNotifyData();
    	  
    	    if (!notifyData.isEmpty()){
    	    	isNotify = true;  
    	    }     
        } 
        catch(Exception e) { Log.e("SettingActivity", "ReLoadConfig fail"+e.toString()); }
        return isNotify;
    }
    
    /**
     * Same check for the fans row, but without a catch, so a database exception propagates to
     * onResume.
     */
    private boolean getFans(){
    	boolean isFans = false;
    	Map<String, Object> fans = new  HashMap<String, Object>();
   		fans = mDBmanager.getFansData();
   	  
   	    if (!fans.isEmpty()){
   	    	isFans = true;  
   	    }     
    	return isFans;
    }
    
    /**
     * First-run defaults are seeded before the config is reloaded. A missing config clears the
     * address and readings so the monitor tab shows disconnected. On API 33 and above the receiver
     * is registered as not exported, so broadcasts from other apps are not delivered to it.
     */
    @Override
	protected void onResume() {
		super.onResume();

		Log.e(TAG, "重启start");
		if (!getNotify()) {
			mDBmanager.addNotifyData(MessageClass.NOTIFI_TYPE_ALL, MessageClass.PEE_NOTIFY_ONE);
		}
		if(!getFans()){
            mDBmanager.addFansData(0,0);
		}
		
		if (!ReLoadConfig())
		{
			mDeviceAddress = null;
			if (mBinder != null)
				mBinder.stopMonitor();
			strCurrentTemp = "0";
			strCurrentHumi = "0";
			strCurrentBat = "未知";
			strCurrentRSSI = "未连接";
		}
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}
    
    /**
     * Undoes the binding, the receiver registration and the IM observer set up in onResume and
     * onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        unregisterReceiver(mGattUpdateReceiver);
        IMManager.getInstance(this).deleteObserver(this);
    }
    
    /**
     * Expects at least three comma-separated key=value parts and joins their values. Example:
     * "x=A,y=B,z=C" gives "A 在B C". Fewer parts, or a part with no "=", throws
     * ArrayIndexOutOfBoundsException.
     */
    private  String getMsg(String msg){
    	String []s = msg.split(",");
    	s[0].split("=");
    
    	String fans=s[0].split("=")[1];
    	String like = s[1].split("=")[1];
    	String comment = s[2].split("=")[1];
    	String msgReturn = fans+" 在"+like+" "+comment;
    	return msgReturn;
    }
    
	/**
	 * temp flips on every call, so only every second notification reaches the handling below. A
	 * Message only logs when unread; a FriendRequest or Like shows a toast and stores
	 * IMManager.msg with type "send" or "like".
	 */
	@Override
	public void update(Observable observable, Object data) {
		temp = !temp;
		if(temp){
			if (data instanceof Message){
				Message msgData =(Message) data;
				if(!msgData.readed){
					Log.e("msg", "!readed");
				}
			} else if (data instanceof IMManager.UpdateType) {
				if (((IMManager.UpdateType) data).equals(IMManager.UpdateType.FriendRequest)) {
					Toast.makeText(StartActivity.this, "你有新的粉丝", Toast.LENGTH_SHORT).show();
					mDBmanager.addMsgData(IMManager.msg,"send");

		            Log.e("msg", "FriendRequest");
			    }else if (((IMManager.UpdateType) data).equals(IMManager.UpdateType.Like)) {
					Toast.makeText(StartActivity.this, "有人赞了你的状态", Toast.LENGTH_SHORT).show();
			        mDBmanager.addMsgData(IMManager.msg,"like");
		            Log.e("msg", "Like");
			    }
			} 
			
		}
		
	 }

	
	/**
	 * Each listener keeps the page index it was built with and moves the pager there on click.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
			Log.e(TAG, "index:" + i);
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}
	}
}
