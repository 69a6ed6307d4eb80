/*
 * Shows a profile screen for the user whose client id arrives in the "client" intent extra,
 * together with a wall view whose WallManager is built from that user's id. The follower and
 * followed counts are requested from the AnSocial service 400 ms after creation. When the viewed
 * user is the current user, those counts are also written to the local database. Also only for the
 * current user, tapping the avatar opens a take-or-pick photo dialog, and the resulting image path
 * goes to UserManager.updatePhoto. The activity observes UserManager from onCreate until onDestroy
 * and redraws the profile when a user update is announced.
 */
package com.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.controller.UserManager;
import com.controller.WallManager;
import com.zenvelix.R;
import com.zenvelix.database.DataBaseManager;
import com.model.User;
import com.utils.ImageUtility;
import com.view.UserDetailView;
import com.view.WallView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDetailActivity extends TitleActivity implements Observer {
	public static final String TAG = UserDetailActivity.class.getSimpleName();
	private UserDetailView mUserDetailView;
	private WallView mWallView;
	private Dialog mActionDialog;
	final User me = UserManager.getInstance(this).getCurrentUser();
	private AnSocial anSocial;
	/**
	 * Holds the follower ids from the last successful followers response; only its size is shown
	 * and cached.
	 */
	private List fansList;
	/**
	 * Holds the followed ids from the last successful friends/list response; its size is shown and
	 * also stored alongside the follower count.
	 */
	private List attentionList;
	private String fansNum; // 粉丝数量
	private DataBaseManager mDataBaseManager;
	private String attentionNum; // 关注数量
	/**
	 * Set by checkBundle from the "client" extra and replaced by refreshUser; every request, check
	 * and intent extra in this class uses its ids.
	 */
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before anything reads or writes the counts cache, so it is created first.
		mDataBaseManager = new DataBaseManager(this);
		// checkBundle has to run before initView, because initView reads user.clientId and passes
		// user to the header view.
		checkBundle();
		initView();
		
		// Posted 400 ms later on the main looper, so both network requests start after the layout
		// and the AnSocial client built in initView exist.
		Runnable LoadData = new Runnable() {
			public void run() {
				getFansNum();
				getAttentionNum();
			}
		};
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.postDelayed(LoadData, 400);
		// Reads the cached counts synchronously; getFans is called twice, and the second call
		// refills fansNum and attentionNum before they are logged.
		Log.e(TAG, "" + getFans());
		if(getFans()) Log.e("num:", fansNum + attentionNum);
		// Registered here and removed in onDestroy, so update only reaches a live activity.
		UserManager.getInstance(this).addObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UserManager.getInstance(this).deleteObserver(this);
	}

	private void checkBundle() {
		if (getIntent().hasExtra("client")) {
			String clientId = getIntent().getStringExtra("client");
			// The fetched data may arrive later; update then calls refreshUser on a
			// UserManager.User notification, while the local lookup below supplies the user shown
			// now.
			UserManager.getInstance(this).fetchUserDataByClientId(clientId);
			user = UserManager.getInstance(this).getUserByClientId(clientId);
		}
	}

	private void initView() {
		setContentView(R.layout.activity_user_detail);
		fansList = new ArrayList<User>();
		attentionList = new ArrayList<User>();
		// If the AnSocial client cannot be built, only the stack trace is printed and anSocial
		// stays unset.
		try {
			anSocial = new AnSocial(this, getString(R.string.app_key));
		} catch (ArrownockException e) {
			e.printStackTrace();
		}

		setTitle("个人信息");
		setBackgroundColor(Color.rgb(255, 255, 255));
		showBackwardView(R.string.button_backward, true);
		mUserDetailView = (UserDetailView) this
				.findViewById(R.id.userDetailAct_userDetailView);
		mUserDetailView.getEditMsg().setVisibility(View.INVISIBLE );
		if (user.clientId.equals(UserManager.getInstance(this).getCurrentUser().clientId)) {
			Log.e("user", user.clientId + "  /  "
					+ UserManager.getInstance(this).getCurrentUser().clientId);
		}
		mUserDetailView.getShowMsg().setVisibility(View.GONE );
		mUserDetailView.setUserInfo(user);
		initContentView();

		AlertDialog.Builder dialogBuiler = new AlertDialog.Builder(this);
		View view = this.getLayoutInflater().inflate(
				R.layout.view_friend_alert, null);

		((ImageView) view.findViewById(R.id.dialog_img1))
				.setImageResource(R.drawable.dialog_camera);
		((ImageView) view.findViewById(R.id.dialog_img2))
				.setImageResource(R.drawable.dialog_upload);
		((TextView) view.findViewById(R.id.dialog_text1)).setText("拍摄照片");
		((TextView) view.findViewById(R.id.dialog_text2)).setText("选择照片");

		// Camera button: request code 0, which onActivityResult matches to read back the temp file
		// passed here as EXTRA_OUTPUT.
		view.findViewById(R.id.action_dialog_friend_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActionDialog.dismiss();

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						Uri mImageCaptureUri = null;
						try {
							String state = Environment.getExternalStorageState();

							// The output Uri is only set when external storage is mounted;
							// otherwise EXTRA_OUTPUT is put with a null Uri.
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								mImageCaptureUri = Uri
										.fromFile(ImageUtility
												.getFileTemp(UserDetailActivity.this));
							}
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									mImageCaptureUri);
							intent.putExtra("return-data", true);
							startActivityForResult(intent, 0);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(UserDetailActivity.this, "没有可用的相机", Toast.LENGTH_SHORT).show();
						}
					}
				});

		// Gallery button: request code 1, resolved in onActivityResult through
		// ImageUtility.getFilePathFromGallery.
		view.findViewById(R.id.action_dialog_topic_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mActionDialog.dismiss();

						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);

						startActivityForResult(
								Intent.createChooser(intent, ""), 1);
					}
				});

		dialogBuiler.setView(view);
		// Both click listeners above reference mActionDialog only when clicked, so assigning it
		// here, after they are built, is enough.
		mActionDialog = dialogBuiler.create();

		mUserDetailView.getImageView().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The photo dialog opens only when the viewed user's userId matches the
						// current user's; for anyone else the tap does nothing.
						if (user.userId.equals(UserManager.getInstance(getBaseContext())
										.getCurrentUser().userId)) {
							mActionDialog.show();
						}
					}
				});
		// Both list screens receive the viewed user's clientId under the same "client" key that
		// checkBundle reads.
		showAttentionList(mUserDetailView.getShowGuanzhu());
		showFansList(mUserDetailView.getShowFans());
	}

	private void showAttentionList(LinearLayout lv) {
		lv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(),
						AttentionActivity.class);
				i.putExtra("client", user.clientId);
				startActivity(i);
				overridePendingTransition(R.anim.push_up_in,
						android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Returns true and fills fansNum and attentionNum as strings when the database holds cached
	 * counts. An empty map returns false and leaves both strings as they were; a missing key gives
	 * the text "null".
	 */
	private boolean getFans() {
		boolean bNeed = false;
		Map<String, Object> map = new HashMap<String, Object>();
		map = mDataBaseManager.getFansData();
		if (!map.isEmpty()) {
			fansNum = "" + map.get("fans");
			attentionNum = "" + map.get("attention");
			bNeed = true;
		} else
			bNeed = false;
		return bNeed;
	}

	private void showFansList(LinearLayout lv) {
		lv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), FansActivity.class);
				i.putExtra("client", user.clientId);
				startActivity(i);
				overridePendingTransition(R.anim.push_up_in,
						android.R.anim.fade_out);
			}
		});
	}

	/**
	 * Reloads the user from its table so the header shows the stored values after an update.
	 */
	private void refreshUser() {
		user = user.getFromTable();
		mUserDetailView.setUserInfo(user);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, R.anim.push_up_out);
	}

	/**
	 * Reacts only to UserManager notifications carrying UpdateType.User; every other observable or
	 * payload is ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof UserManager) {
			if (data instanceof UserManager.UpdateType) {
				if (((UserManager.UpdateType) data)
						.equals(UserManager.UpdateType.User)) {
					refreshUser();
				}
			}
		}
	}

	// ----------------------wall---------------------------//
	private void initContentView() {
		mWallView = (WallView) findViewById(R.id.wall_wallView);
		initData();
	}

	// 初始化mWallView，并指定要展示的zone用户：
	private void initData() {

		// The callback uses the returned friends only for logging.
		UserManager.getInstance(this).getMyLocalFriends(
				new UserManager.FetchUserCallback() {

					@Override
					public void onFinish(List<User> data) {
						Set<String> friendSet = new HashSet<String>();
						Log.e(TAG, data.toString());
						Log.e(TAG, "" + user.userId);
						friendSet.clear();
						// The set contains just the viewed user's id, so the WallManager built
						// below receives that single id with the wall id from resources and an
						// empty string.
						friendSet.add(user.userId);
						String wallId = getString(R.string.wall_id);
						// 创建WallManager实例
						WallManager mWallManager = new WallManager(
								getBaseContext(), wallId, friendSet, "");
						// 把实例化的WallManager传入自定义的WallView
						mWallView.setWallManager(mWallManager);
					}
				});
	}

	// --------------------click-------------------//

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes follow the dialog buttons: 1 is a gallery pick read from the returned
		// intent, and 0 is a camera shot written to the shared temp file.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			String imageFilePath = ImageUtility.getFilePathFromGallery(this,
					data);
			UserManager.getInstance(this).updatePhoto(imageFilePath, this, mUserDetailView);
		} else if (requestCode == 0 && resultCode == RESULT_OK) {
			// The path comes from the same ImageUtility.getFileTemp file that the camera button
			// passed as EXTRA_OUTPUT.
			String imageFilePath = ImageUtility.getFileTemp(this).getPath();
			UserManager.getInstance(this).updatePhoto(imageFilePath, this, mUserDetailView);
		}
	}

	// 获取关注
	private void getAttentionNum() {
		// 所调用函数需要的参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", user.userId);

		try {
			// The response is read as response.friends, an array whose entries each carry an "id";
			// the count label shows how many ids were read.
			anSocial.sendRequest("friends/list.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {
						@Override
						public void onSuccess(JSONObject response) {
							try {
								JSONArray friendsArray = response.getJSONObject(
										"response").getJSONArray("friends");
								// Cleared only after the friends array has been read, so a
								// malformed response keeps the previous ids.
								attentionList.clear();
								for (int i = 0; i < friendsArray.length(); i++) {
									JSONObject friend = (JSONObject) friendsArray
											.get(i);
									attentionList.add(friend.get("id"));
								}
								mUserDetailView.getAttionText().setText("" + attentionList.size());
								// Both requests write the pair of list sizes, and either may
								// finish first, so the pair stored by the later callback is the
								// one that stays cached. For example, if followers finishes first
								// with 3 while attention is still 0, it stores (3, 0), and
								// attention then stores (3, its size).
								if (user.userId.equals(LoginActivity.currentUser.userId)) 
									mDataBaseManager.updateFansData(fansList.size(), attentionList.size());
							} catch (Exception e) {
								Log.e("Attention", e.toString());
							}
						}

						@Override
						public void onFailure(JSONObject response) {
							// Failure logs meta.message; any error while reading it is swallowed.
							try {
								String msg = response.getJSONObject("meta")
										.getString("message");
								Log.e("Attention", "the error message: " + msg);
								
							} catch (Exception e) {
							}
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	// 获取粉丝
	private void getFansNum() {
		// 所调用函数需要的参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", user.userId);

		try {
			// Same flow as getAttentionNum, but it reads response.followers and updates the fans
			// label.
			anSocial.sendRequest("friends/followers.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {
						@Override
						public void onSuccess(JSONObject response) {
							try {
								// Cleared before parsing, so a malformed response leaves the list
								// empty, unlike getAttentionNum.
								fansList.clear();
								JSONArray fansArray = response.getJSONObject(
										"response").getJSONArray("followers");
								for (int i = 0; i < fansArray.length(); i++) {
									JSONObject fans = (JSONObject) fansArray
											.get(i);
									fansList.add(fans.get("id"));
								}
								if (user.userId.equals(LoginActivity.currentUser.userId))
									mDataBaseManager.updateFansData(fansList.size(), attentionList.size());
								mUserDetailView.getFansText().setText(
										"" + fansList.size());
							} catch (Exception e) {
								Log.e("fans", e.toString());
							}
						}

						@Override
						public void onFailure(JSONObject response) {
							try {
								String msg = response.getJSONObject("meta")
										.getString("message");
								Log.e("fans", "the error message: " + msg);
							} catch (Exception e) {
							}
						}
					});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
}
