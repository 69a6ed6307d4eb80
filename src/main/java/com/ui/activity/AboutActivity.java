/*
 * Shows the app name and the installed package's version name under a back button.
 */
package com.ui.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvelix.R;

/**
 * 关于：应用名称和版本号
 */
public class AboutActivity extends TitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle("关于");
		showBackwardView(R.string.button_backward, true);

		TextView appName = (TextView) findViewById(R.id.about_app_name);
		TextView version = (TextView) findViewById(R.id.about_version);
		appName.setText(R.string.app_name);
		version.setText("版本 " + getVersionName());
	}

	private String getVersionName() {
		try {
			// The version comes from this package's own PackageInfo; if the package can't be
			// found, no version follows the label.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
