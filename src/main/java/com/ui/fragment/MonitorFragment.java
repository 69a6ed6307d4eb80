/*
 * Shows live readings from a bound sensor device (temperature, humidity, signal strength and
 * battery) and lets the user start or change a diaper session recorded through DataBaseManager.
 * onCreateView runs init, which wires the views, the tap handler on the count text and a pull-down
 * gesture. An outside caller then feeds each reading into SetMonitorDisplay, which also stores the
 * device address that the dialogs and the history list depend on. Tapping the count text opens
 * either the start dialog or the change dialog, depending on whether the text still holds the
 * start prompt.
 */
package com.ui.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvelix.R;
import com.zenvelix.database.DataBaseManager;
import com.ui.activity.ScanActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class MonitorFragment extends Fragment{
     private static final String TAG = MonitorFragment.class.getSimpleName();
    private DataBaseManager mDBmanager;
	
	private ImageView iv1;
	private ImageView iv2;
	private ImageView iv3;
	private ImageView iv4;
	private TextView mTextViewTemp;
	private TextView mTextViewHumi;
	private TextView mTextViewRssi;
	private TextView mTextViewBatt;
	private TextView mTextViewTimes;
	private TextView mTextViewStatus;
	private LinearLayout peeListLinear;
	private LinearLayout viewContent;
	private LinearLayout.LayoutParams menuParams;
	private VelocityTracker mVelocityTracker;
	/**
	 * Raw screen Y positions from the gesture in touch(); the drag distance is yMove minus yDown.
	 */
	private float yDown,yUp,yMove;
	private ListView peeListView;
	private SimpleAdapter mHistoryAdapter;
	View mView;
	
	private ImageView image1,image2,image3,image4;
	
	/**
	 * Stays null until SetMonitorDisplay first runs; StartDiaperDialog checks it and shows
	 * ErrorDialog while it is null.
	 */
	private String mDeviceAddress;
	/**
	 * A value of -1 makes SetMonitorDisplay show the start prompt instead of a count.
	 */
	private int current_pee_count=-1;
	private String currentTime;
	private int count;
	/**
	 * Rows for the history list, read by the adapter under the keys DDateTime and Times;
	 * getPeeList replaces the whole list object.
	 */
	ArrayList<Map<String, String>> mNeedDataList;
	
	/**
	 * Step counter for the charging icon cycle; it runs from 1 to 5, goes back to 0 after step 5,
	 * and is reset whenever a real percentage arrives.
	 */
	private int ChargeCnt=0;
	private int topEdge=0;
	private int bottomEdge;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mView=inflater.inflate(R.layout.fragment_monitor_new, container, false);
		// Must follow init, because SetStatusWait writes to mTextViewStatus, which init assigns.
		init();
		SetStatusWait();
		return mView;

	}
	private void init(){
		iv1=(ImageView)mView.findViewById(R.id.imageView_startnei);
    	iv2=(ImageView)mView.findViewById(R.id.imageView_startwai);
    	iv3=(ImageView)mView.findViewById(R.id.imageView_riss);
    	iv4=(ImageView)mView.findViewById(R.id.imageView_bat);
    	mTextViewTemp=(TextView)mView.findViewById(R.id.textView_temp);
    	mTextViewHumi=(TextView)mView.findViewById(R.id.textView_humi);
    	mTextViewRssi=(TextView)mView.findViewById(R.id.textView_rssi);
    	mTextViewBatt=(TextView)mView.findViewById(R.id.textView_batt);
    	mTextViewStatus=(TextView)mView.findViewById(R.id.text_status);
    	mTextViewTimes=(TextView)mView.findViewById(R.id.text_times);
    	
    	// Created non-null so that the first SetMonitorDisplay passes its null check and builds
    	// the history list.
    	mNeedDataList=new ArrayList<Map<String, String>>();
    	
    	mView.findViewById(R.id.text_updata).setVisibility(View.GONE);
    	
    	peeListLinear=(LinearLayout)mView.findViewById(R.id.peeContent);
    	viewContent=(LinearLayout)mView.findViewById(R.id.viewContent);
    	
    	touch(viewContent);
    	
    	mTextViewTimes.setText("点此开始使用");
    	
    	mTextViewTimes.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The label text itself holds the session state: the prompt means no session is
				// running, and any other text (a count) means one is, so the change dialog is
				// offered instead.
				if(mTextViewTimes.getText().toString().contains("点此开始使用")){
		    		// InitBle returns false after showing a message or requesting Bluetooth
		    		// enable, so the start dialog appears only when the adapter is present and
		    		// enabled.
		    		if(InitBle()){
		    			StartDiaperDialog();
		    		}
		    	}else{
		    		ChangeDiaperDialog();
		    	}
			}
		});
    	
    	// iv1 and iv2 are already assigned above; the rotations start 300 ms later on the main
    	// looper.
    	startAnimal();
    	
    	image1=(ImageView)mView.findViewById(R.id.imageView_tao1);
		image2=(ImageView)mView.findViewById(R.id.imageViimageView_tao2);
		image3=(ImageView)mView.findViewById(R.id.imageViimageView_tao3);
		image4=(ImageView)mView.findViewById(R.id.imageViimageView_tao4);
    	// Created last in init; SetMonitorDisplay, the dialogs and getPeeList all depend on it.
    	mDBmanager=new DataBaseManager(getActivity());
	}
	
	//Init PeeList
	private void initPeeList(){
	    		
	   	// getPeeList swaps in a new list object, so a new adapter is built over it each time
	   	// rather than notifying the old one.
	   	if(getPeeList()){                                                                          		
	    	  peeListView=(ListView) mView.findViewById(R.id.peeList);    	       	  
	    	  mHistoryAdapter=new SimpleAdapter(getActivity() , mNeedDataList,R.layout.history_data_list,
		                  new String[] {"DDateTime","Times"},
		                  new int[] {R.id.history_datetime,R.id.history_times});
	    	  peeListView.setAdapter(mHistoryAdapter);                                        
	    	  }   		
	 }		

	public void startAnimal()
	{
		Runnable startRotation = new Runnable() {
			public void run() {
				setRotateAnimation(iv1, R.anim.tip1);
				setRotateAnimation(iv2, R.anim.tip);

			}
		};
		// 延时启动动画
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(startRotation, 300);
	}
	
	
	/**
	 * strHumi must parse as an integer. strRSSI and strBat are either one of the status words
	 * checked below or numeric strings.
	 */
	public void SetMonitorDisplay(String strTemp,String strHumi,String strRSSI,String strBat,String DeviceAddress)
	{
		String resultRSSI="";
		String resultBat="";
		
		mTextViewTemp.setText(strTemp+"℃");
		mTextViewHumi.setText(strHumi+"%");
		mDeviceAddress=DeviceAddress;
		
		if(mNeedDataList!=null){
			initPeeList();
		}    
		
		current_pee_count=mDBmanager.GetPeeCount(mDeviceAddress);
		
		// For example, a stored count of 3 displays "已尿尿3次"; -1 shows the start prompt again.
		if(current_pee_count==-1){
			mTextViewTimes.setText("点此开始使用");
		}else{
			mTextViewTimes.setText("已尿尿"+current_pee_count+"次");
		}
		
		showTao(strHumi);
		
		// Humidity 1–82 rates good, 83–94 fair, 95 and above poor, and 0 or below falls to
		// standby. For example, 90 rates fair, while showTao shows only two images for it, because
		// its own thresholds are 82 and 90.
		if((Integer.parseInt(strHumi)<=82)&&(Integer.parseInt(strHumi)>0)){
			mTextViewStatus.setText("良好");
			mTextViewStatus.setTextColor(Color.rgb(255, 153, 153));
		}else if((Integer.parseInt(strHumi)>82)&&(Integer.parseInt(strHumi)<95)){
			mTextViewStatus.setText("一般");
			mTextViewStatus.setTextColor(Color.rgb(96, 215, 215));
		}else if(Integer.parseInt(strHumi)>=95){
			mTextViewStatus.setText("差");
			mTextViewStatus.setTextColor(Color.rgb(216, 95, 135));
		}else{
			SetStatusWait();
		}
		
		// The four status words pass through as display text. Only the not-connected word swaps
		// the text in for the signal icon; the others keep whichever view was visible before.
		if(strRSSI.equals("连接断开")){
			resultRSSI=strRSSI;
		}
		else if(strRSSI.equals("认证失败")){
			resultRSSI=strRSSI;
		}else if(strRSSI.equals("正在读取")){
			resultRSSI=strRSSI;
		}else if(strRSSI.equals("未连接")){
			resultRSSI=strRSSI;
			
 	        mTextViewRssi.setVisibility(View.VISIBLE);
	        iv3.setVisibility(View.INVISIBLE);
		}else{
			// For example, -85 gives the second icon and "signal good", -95 gives "fair", and -98
			// or lower gives "poor".
			int iRSSI=Integer.valueOf(strRSSI);
			iv3.setVisibility(View.VISIBLE);
	        mTextViewRssi.setVisibility(View.INVISIBLE);
			if(iRSSI>-80){
				iv3.setImageResource(R.drawable.xinhao5);
				resultRSSI="信号良好";
			}else if(iRSSI<=-80&&iRSSI>-90){
				iv3.setImageResource(R.drawable.xinhao4_03);
				resultRSSI="信号良好";
			}else if(iRSSI<=-90&&iRSSI>-98){
				iv3.setImageResource(R.drawable.xinhao2_03);
				resultRSSI="信号一般";
			}else{
				iv3.setImageResource(R.drawable.xinhao1_03);
				resultRSSI="信号差";
			}
		}  
		mTextViewRssi.setText(resultRSSI);

		// The reading-in-progress word passes through without changing which battery view is
		// visible.
		if(strBat.equals("正在读取")){
			resultBat=strBat;
		}else if(strBat.equals("未知")){
			resultBat="电量未知";
	        mTextViewBatt.setVisibility(View.VISIBLE);
	        iv4.setVisibility(View.INVISIBLE);
		}else{
		   
		        // For example, 55 becomes "电量:55%" with the third icon. A value of -1 means
		        // charging, and any other value outside 0–100 leaves the icon unchanged.
		        int ibat=Integer.valueOf(strBat);
		        resultBat="电量:";
		        resultBat+= String.valueOf(ibat);
		        resultBat+="%";
		         
		        mTextViewBatt.setVisibility(View.INVISIBLE);
 		        iv4.setVisibility(View.VISIBLE);
		        
		        if (ibat > 80 && ibat <= 100) {
			            ChargeCnt=0;
			            iv4.setImageResource(R.drawable.moniter_power);
		        } else if (ibat > 60 && ibat <= 80) {
			            ChargeCnt=0;
			             iv4.setImageResource(R.drawable.dianliang_2);
		        } else if (ibat > 40 && ibat <= 60) {
			            ChargeCnt =0;
			            iv4.setImageResource(R.drawable.dianliang_3);
		        } else if (ibat > 20 && ibat <= 40) {
			            ChargeCnt =0;
			            iv4.setImageResource(R.drawable.dianliang_4);
		        } else if (ibat >= 0 && ibat <= 20) {
			            ChargeCnt =0;
			            iv4.setImageResource(R.drawable.dianliang_5);
		        } else if (ibat == -1) {
			            // 充电中：循环显示电量图标
			            ChargeCnt++;
					        // Each charging reading advances one step, so five consecutive
					        // readings animate the icon from lowest to full before the counter
					        // wraps to 0.
					        if (ChargeCnt == 1) {
					            iv4.setImageResource(R.drawable.dianliang_5);
					        } else if (ChargeCnt == 2) {
					            iv4.setImageResource(R.drawable.dianliang_4);
					        }else if (ChargeCnt == 3) {
					            iv4.setImageResource(R.drawable.dianliang_3);
					        }else if (ChargeCnt == 4) {
					            iv4.setImageResource(R.drawable.dianliang_2);
					        }else if (ChargeCnt == 5) {
					            ChargeCnt=0;
					            iv4.setImageResource(R.drawable.moniter_power);
					        }
			            
		        }    
		}

		mTextViewBatt.setText(resultBat);
	}
	
	
	/**
	 * Shows four images at 82 or below, three from 83 to 89, and two at 90 and above.
	 */
	private void showTao(String humi){
		int x=Integer.parseInt(humi);
		if((x<=82)){
			image1.setVisibility(View.VISIBLE);
			image2.setVisibility(View.VISIBLE);
			image3.setVisibility(View.VISIBLE);
			image4.setVisibility(View.VISIBLE);
		}else if((x>82)&&(x<90)){
			image1.setVisibility(View.VISIBLE);
			image2.setVisibility(View.VISIBLE);
			image3.setVisibility(View.VISIBLE);
			image4.setVisibility(View.INVISIBLE);
		}else if(x>=90){
			image1.setVisibility(View.VISIBLE);
			image2.setVisibility(View.VISIBLE);
			image3.setVisibility(View.INVISIBLE);
			image4.setVisibility(View.INVISIBLE);
		}else{
			image1.setVisibility(View.INVISIBLE);
			image2.setVisibility(View.INVISIBLE);
			image3.setVisibility(View.INVISIBLE);
			image4.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setRotateAnimation(View view, int xmlId) {
	       	        
            // The interpolator is linear so the rotation loaded from XML runs at a constant speed.
            Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), xmlId);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);

            if (operatingAnim != null) {
                view.startAnimation(operatingAnim);
            }
        
	}
	
	private void SetStatusWait()
	{
		mTextViewStatus.setText("待机");
		mTextViewStatus.setTextColor(Color.rgb(102, 102, 102));
	}
	
	//确认更换尿不湿，记录当前时间并刷新列表
	private void ChangeDiaperDialog(){
    	// On confirm, the change time is stored, the history is reloaded and the label returns to
    	// the start prompt, so the next tap begins a new session.
    	AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());	
    	builder.setMessage("是否更换尿不湿？");
    	builder.setTitle("提示");
    	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				mView.findViewById(R.id.text_updata).setVisibility(View.GONE);
				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String strTime=df.format(new Date());
				// The time format is "yyyy-MM-dd HH:mm:ss", the same format StartDiaperDialog uses
				// when it records a session start.
				mDBmanager.ChangeDiaper(strTime, mDeviceAddress);
				
				// initPeeList calls getPeeList again itself, so the list is fetched twice here.
				getPeeList();
				initPeeList();
				mTextViewTimes.setText("点此开始使用");
				dialog.dismiss();
			}
		});
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	builder.create().show();
	}
	
	private void StartDiaperDialog(){
    	// Starting a session needs a device address. Without one, the user is sent to ErrorDialog
    	// and then to scanning.
    	AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());	
    	builder.setMessage("是否已将iDiaper贴在尿不湿上？");
    	builder.setTitle("提示");
    	builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mDeviceAddress==null){
		    		ErrorDialog();
		    	}else{
		    		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    		String strTime=df.format(new Date());
		    		// The session is initialised first, so the count read on the next line is the
		    		// one for the new session.
		    		mDBmanager.InitDiaperData(strTime, mDeviceAddress);
		    		
		    		current_pee_count=mDBmanager.GetPeeCount(mDeviceAddress);
		    		mTextViewTimes.setText("已尿尿"+current_pee_count+"次");
		    		
		    		// The update marker stays visible only while a session runs; init and the
		    		// change dialog hide it.
		    		mView.findViewById(R.id.text_updata).setVisibility(View.VISIBLE);
		    		dialog.dismiss();
		    	}
			}
		});
    	builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	builder.create().show();
	}
	
    /**
     * Confirming opens ScanActivity so a device can be bound, as long as no address has arrived
     * yet.
     */
    private void ErrorDialog(){
    	AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());	
    	builder.setMessage("使用前请绑定设备！");
    	builder.setTitle("提示");
    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(mDeviceAddress==null){startActivity(new Intent(getActivity(), ScanActivity.class));};
				dialog.dismiss();
			}
		});
    	builder.create().show();
	}
    
	/**
	 * Checks in order for BLE support, a Bluetooth adapter and whether it is enabled. When
	 * Bluetooth is off, it asks to enable it with request code 1 and still returns false, so the
	 * user must tap again afterwards.
	 */
	private boolean InitBle(){
		
		if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }
		
		final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
            return false;
        }
        return true;
        
	}
    
    
	private void touch(View v){
		// Returning true consumes every event, which keeps MOVE and UP arriving after DOWN.
		v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:

					// 手指第一次放到屏幕上
					yDown=event.getRawY();

					break;

				case MotionEvent.ACTION_MOVE:

					yMove=event.getRawY();

					int distanceY=(int) (yMove-yDown);

					// A downward drag of more than 150 pixels from the touch-down point reveals
					// the history list; upward drags never hide it.
					if(distanceY>150){
						peeListLinear.setVisibility(View.VISIBLE);
					}
					
					break;

				case MotionEvent.ACTION_UP:
					
					// Every release hides the list 400 ms later, so the list is only visible while
					// the finger stays down, plus that short delay.
					Runnable hideList = new Runnable() {
			            public void run() {
			            	peeListLinear.setVisibility(View.INVISIBLE);
			            }
			        };
			        // 延时隐藏列表
			        Handler handler = new Handler(Looper.getMainLooper());
			        handler.postDelayed(hideList, 400);
					yUp=event.getRawY();

					break;
				}
				return true;
			}
		});


	}
    
	/**
	 * Fetches a string for the current device, passes it to getNeedDataList, and reports whether a
	 * list came back.
	 */
	private boolean getPeeList(){
		
		String str=mDBmanager.getDiaperDataList(mDeviceAddress);
		
		Log.e(TAG, str);
    	
		mNeedDataList=mDBmanager.getNeedDataList(mDeviceAddress, str);
       	return mNeedDataList!=null;
		
    }

	
}
