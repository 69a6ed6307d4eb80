/*
 * Lets the user set a new password. The user comes from the "client" extra, the name is shown
 * read-only, and the title bar's action button ("完成") sends user_id, password and
 * password_confirmation to users/update.json. checkBundle must run before initView, because
 * initView reads user.userName.
 */
package com.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.controller.UserManager;
import com.zenvelix.R;
import com.model.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditActivity extends TitleActivity {

	private Button mScanButton;
	private EditText etSex, etPass, rePass;
	private TextView tvUserName;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		// Order matters: user has to be resolved before initView reads it.
		checkBundle();
		initView();
		init();
	}

	private void checkBundle() {
		if (getIntent().hasExtra("client")) {
			// 通过传递的id 得到user信息
			String clientId = getIntent().getStringExtra("client");
			UserManager.getInstance(this).fetchUserDataByClientId(clientId);
			user = UserManager.getInstance(this).getUserByClientId(clientId);
		}
	}

	private void initView() {

		etSex = (EditText) findViewById(R.id.et_sex);
		etPass = (EditText) findViewById(R.id.et_pass);
		rePass = (EditText) findViewById(R.id.et_repass);
		tvUserName = (TextView) findViewById(R.id.et_username);
		tvUserName.setText(user.userName);
	}

	private void init() {
		setTitle("修改资料");
		this.showBackwardView(R.string.button_backward, true);
		mScanButton = (Button) this.findViewById(R.id.scan_button);
		mScanButton.setVisibility(View.VISIBLE);
		mScanButton.setText("完成");
		// Pressing "完成" sends the new password (updata), shows a toast and closes the screen.
		mScanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toast and finish() follow as soon as updata returns, whatever outcome is
				// later reported to the callbacks.
				updata();
				 Toast.makeText(EditActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

	}

	/**
	 * Both password fields are sent as typed; checking that they match is left to the server.
	 */
	private void updata() {
		// request parameter
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("user_id", user.userId);
		params.put("password", etPass.getText().toString());
		params.put("password_confirmation", rePass.getText().toString());
		try {
			// A new AnSocial client is built for each save.
			AnSocial anSocial = new AnSocial(this, getString(R.string.app_key));

			anSocial.sendRequest("users/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject response) {
					try {
						String errorMessage = response.getJSONObject("meta").getString("message");
						// Failures are only printed to standard output; the user sees no error.
						System.out.println("the error message: " + errorMessage);
					} catch (Exception e) {
						// do nothing.
					}
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						// The success response is read only to print the username.
						String userName = response.getJSONObject("response").getJSONObject("user")
								.getString("username");

						System.out.println("username is: " + userName);
					} catch (Exception e) {
						// do nothing.
					}
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
}
