/*
 * Lets the signed-in user type a post and send it through AnSocial as a POST to posts/create.json,
 * with the wall from the wall_id string, the user's id and the text. onCreate builds the screen
 * under TitleActivity's bar and makes the bar's right button scan_button the send button. Its
 * click runs sendPost, which checks the text, builds the parameter map and sends it. The screen
 * closes only when the reply comes back as a success; a failure shows a toast and logs the reply.
 */
package com.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.controller.UserManager;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.model.User;
import com.zenvelix.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Writes a post on the app's wall as the signed-in user.
 */
public class PostActivity extends TitleActivity {
	private Button mSendButton;
	private EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setTitle, setBackgroundColor and showBackwardView, because
		// TitleActivity creates the bar views they use only inside setContentView.
		setContentView(R.layout.activity_post);
		setTitle("发布动态");
		setBackgroundColor(Color.rgb(255, 255, 255));
		this.showBackwardView(R.string.button_backward, true);
		etContent = (EditText) findViewById(R.id.post_edit);
		mSendButton = (Button) this.findViewById(R.id.scan_button);
		// The bar keeps this button hidden by default, so this screen shows it and uses it as its
		// send button.
		mSendButton.setVisibility(View.VISIBLE);
		mSendButton.setText("发布");
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPost();
			}
		});
	}

	private void sendPost() {
		String content = etContent.getText().toString().trim();
		// The text was trimmed first, so text made only of spaces counts as empty and nothing is
		// sent.
		if (content.length() == 0) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		User user = UserManager.getInstance(this).getCurrentUser();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wall_id", getString(R.string.wall_id));
		params.put("user_id", user.userId);
		params.put("content", content);
		try {
			// A new AnSocial is made for each send, keyed by the app_key string resource.
			AnSocial anSocial = new AnSocial(this, getString(R.string.app_key));
			anSocial.sendRequest("posts/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					Toast.makeText(PostActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
					// The screen closes only on success. After a failure the typed text stays on
					// screen, so the user can tap send again.
					finish();
				}

				@Override
				public void onFailure(JSONObject response) {
					Toast.makeText(PostActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
					Log.e("post", "the error message: " + response);
				}
			});
		} catch (ArrownockException e) {
			// An ArrownockException from creating AnSocial or sending is only printed, and the
			// user sees no toast.
			e.printStackTrace();
		}
	}
}
