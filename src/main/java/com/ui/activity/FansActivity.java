/*
 * Lists a user's followers and searches among them. checkBundle resolves the user from the
 * "client" extra and starts the followers request, whose callback refills the shared fansList.
 * initView then repeatedly binds a fresh UserListAdapter and shows fansList through
 * fillRemoteData. The search button filters the remote search results down to current followers,
 * and tapping a row sends a binary IM message to that user.
 */
package com.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.controller.UserManager;
import com.zenvelix.R;
import com.im.controller.IMManager;
import com.model.User;
import com.utils.UserListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansActivity extends TitleActivity {
	private Button mBackButton;
	private ListView mListView;
	private UserListAdapter mUserListAdapter;
	/**
	 * fansUser, like fansClientId, is not read in this class.
	 */
	private User user, fansUser;
	private EditText editSearch;
	private TextView btSearch;
	private List<User> fansList;
	private String fansClientId;
	/**
	 * countNum only drives the loop in initView; count is increased after each binary message is
	 * sent.
	 */
	private int countNum;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// fansList must exist before checkBundle, because getFansShow's callback clears and fills
		// it.
		fansList = new ArrayList<User>();
		setContentView(R.layout.activity_fans);
		checkBundle();
		initView();
	}

	private void initView() {
		editSearch = (EditText) this.findViewById(R.id.et_search_fans);
		btSearch = (TextView) this.findViewById(R.id.start_search);
		setTitle("粉丝");
		setBackgroundColor(Color.rgb(238, 237, 237));
		this.showBackwardView(R.string.button_backward, true);
		mBackButton = (Button) this.findViewById(R.id.button_backward);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FansActivity.this.onBackPressed();
			}
		});
		// countNum starts at 0, so the body runs for 0, 1 and 2; with the call after the loop,
		// fillRemoteData and setListView run four times in all.
		while (countNum <= 2) {
			countNum++;
			fillRemoteData(editSearch.getText().toString(), fansList);
			setListView();
		}
		fillRemoteData(editSearch.getText().toString(), fansList);
		setListView();
		setClickPeople(btSearch);

	}

	private void setClickPeople(TextView bt) {
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null selects the filtering branch in fillRemoteData rather than showing
				// fansList directly.
				fillRemoteData(editSearch.getText().toString(), null);
				setListView();
			}
		});
	}

	private void setListView() {
		mListView = (ListView) this.findViewById(R.id.attention_list);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		// Each call builds a new adapter; fillRemoteData's callback uses whichever adapter is
		// current when it runs.
		mUserListAdapter = new UserListAdapter(this);
		mListView.setAdapter(mUserListAdapter);
		onItemClick(mListView);
	}

	private void onItemClick(ListView lv) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> c_data = new HashMap<String, String>();
				try {
					// Sends the tapped user's clientId, a one-byte array, "test" and an empty map
					// through the shared IM client, then logs the returned string.
					String s = IMManager.getInstance(FansActivity.this).getAnIM()
							.sendBinary(mUserListAdapter.getItem(position).clientId, new byte[1], "test", c_data);
					count++;
					Log.e("sendBin", s);
				} catch (ArrownockException e) {
					e.printStackTrace();
				}
			}

		});
	}

	private void checkBundle() {
		if (getIntent().hasExtra("client")) {
			// 通过传递的id 得到user信息
			String clientId = getIntent().getStringExtra("client");
			UserManager.getInstance(this).fetchUserDataByClientId(clientId);
			user = UserManager.getInstance(this).getUserByClientId(clientId);
		}
		// Starts the followers request from here, so it runs before initView.
		getFansShow();
	}

	public void fillRemoteData(final String username, final List<User> fans) {
		UserManager.getInstance(this).searchRemoteUser(username, new UserManager.FetchUserCallback() {
			@Override
			public void onFinish(final List<User> users) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Search mode keeps only results whose userId matches a follower. With
						// followers {1, 2, 3} and results {2, 4}, the list is [2]. A result that
						// matches twice is added twice.
						if (fans == null) {
							List<User> list = new ArrayList<User>();
							for (int i = 0; i < fansList.size(); i++) {
								for (int j = 0; j < users.size(); j++) {
									if (fansList.get(i).userId.equals(users.get(j).userId)) {
										list.add(users.get(j));
									}
								}
							}
							mUserListAdapter.applyData(list, null);
						} else if (fansList != null) {
							mUserListAdapter.applyData(fans, null);
						}
					}
				});
			}
		});
	}

	private void getFansShow() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", user.userId);
		try {
			AnSocial anSocial = new AnSocial(this, getString(R.string.app_key));
			anSocial.sendRequest("friends/followers.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject response) {
					try {
						String errorMessage = response.getJSONObject("meta").getString("message");
						Log.e("fans", "the error message: " + errorMessage);
					} catch (Exception e) {
					}
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						// The list is cleared before parsing, so a parse error leaves only the
						// followers read up to that point.
						fansList.clear();
						JSONArray followersArray = response.getJSONObject("response").getJSONArray("followers");
						for (int i = 0; i < followersArray.length(); i++) {
							User u = new User();
							u.parseJSON(followersArray.getJSONObject(i));
							fansList.add(u);
						}
					} catch (Exception e) {
						Log.e("fans", e.toString());
					}
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	private User getUserByClientId(String clientId) {
		// ActiveAndroid query on the local User table; returns one matching row for the client id.
		return new Select().from(User.class).where("clientId = ?", clientId).executeSingle();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key press is routed through onBackPressed, so the custom exit animation runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			this.onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}
}
