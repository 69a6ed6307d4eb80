/*
 * Shows the splash layout, then after SPLASH_DELAY milliseconds starts LoginActivity and closes
 * itself. A Handler on the main looper runs mStartLogin once.
 */
package com.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zenvelix.R;

/**
 * 启动画面：显示logo，1.5秒后进入登录界面
 */
public class SplashActivity extends Activity {

	private static final long SPLASH_DELAY = 1500;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mStartLogin = new Runnable() {
		public void run() {
			startActivity(new Intent(SplashActivity.this, LoginActivity.class));
			// Finishing removes the splash from the back stack, so pressing back on the login
			// screen does not return here.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mHandler.postDelayed(mStartLogin, SPLASH_DELAY);
	}
}
