/*
 * Shows whom one user follows. The user is found in the local table by the clientId in the
 * "client" extra, then friends/list for that user's id fills the adapter. Tapping a row opens
 * UserDetailActivity with that row's clientId, so lists can be walked from user to user.
 */
package com.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.controller.UserManager;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.model.User;
import com.utils.UserListAdapter;
import com.zenvelix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the users that the user named by the "client" extra follows; a row opens that user.
 */
public class AttentionActivity extends TitleActivity {
	private ListView mListView;
	private UserListAdapter mUserListAdapter;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attention);
		setTitle("关注");
		setBackgroundColor(Color.rgb(238, 237, 237));
		showBackwardView(R.string.button_backward, true);
		mListView = (ListView) findViewById(R.id.attention_listview);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mUserListAdapter = new UserListAdapter(this);
		mListView.setAdapter(mUserListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(AttentionActivity.this, UserDetailActivity.class);
				// Passes the clientId, the key the next screen looks users up by.
				i.putExtra("client", mUserListAdapter.getItem(position).clientId);
				startActivity(i);
				overridePendingTransition(R.anim.push_up_in, android.R.anim.fade_out);
			}
		});
		// Without the extra, or when that clientId has not been stored yet, no request is sent and
		// the list stays empty.
		if (getIntent().hasExtra("client")) {
			user = UserManager.getInstance(this).getUserByClientId(getIntent().getStringExtra("client"));
		}
		if (user != null) {
			getAttentionList();
		}
	}

	private void getAttentionList() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", user.userId);
		try {
			AnSocial anSocial = new AnSocial(this, getString(R.string.app_key));
			anSocial.sendRequest("friends/list.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						List<User> list = new ArrayList<User>();
						JSONArray friendsArray = response.getJSONObject("response").getJSONArray("friends");
						for (int i = 0; i < friendsArray.length(); i++) {
							// Building each User also stores it, so the next screen can look it up
							// by clientId.
							list.add(new User(friendsArray.getJSONObject(i)));
						}
						// The list is set only when the whole answer parsed; a bad answer is
						// logged and the list stays as it was.
						mUserListAdapter.applyData(list, null);
					} catch (Exception e) {
						Log.e("attention", "bad response: " + e);
					}
				}

				@Override
				public void onFailure(JSONObject response) {
					Log.e("attention", "the error message: " + response);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The exit animation replaces the default one after finishing.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
}
