/*
 * Shows the signed-in user's own profile page: menu rows open other screens, a dialog offers
 * logout, tapping the avatar replaces the photo from the camera or the gallery, and the header
 * shows follower, following and unread-message counts. onCreateView registers the fragment with
 * the IM manager. onViewCreated binds the clicks, loads the user, builds the photo dialog and
 * starts two count requests. Their callbacks write the counts to the header and, for the user's
 * own profile, to the local database. Cached database counts are shown at once, each IM
 * notification can schedule a delayed refresh, and the chosen photos come back through
 * onActivityResult.
 */
package com.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.controller.UserManager;
import com.zenvelix.R;
import com.zenvelix.database.DataBaseManager;
import com.im.controller.IMManager;
import com.model.User;
import com.ui.activity.AboutActivity;
import com.ui.activity.AttentionActivity;
import com.ui.activity.EditActivity;
import com.ui.activity.FansActivity;
import com.ui.activity.LoginActivity;
import com.ui.activity.MessageActivity;
import com.ui.activity.MyDeviceActivity;
import com.ui.activity.ScanActivity;
import com.ui.activity.SettingActivity;
import com.ui.activity.StartActivity;
import com.utils.ImageUtility;
import com.view.UserDetailView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The raw List fields below are what make this suppression necessary.
 */
@SuppressWarnings("rawtypes")
public class MeFragment extends BaseFragment implements OnClickListener,
		Observer {

	/**
	 * Set only when someone is logged in; the click handlers and both count requests read its
	 * userId and clientId.
	 */
	private User user;
	private Dialog mActionDialog;
	private UserDetailView mUserDetailView;
	/**
	 * Captured in onViewCreated and used as the source context of the login intent on logout.
	 */
	private Context ct;
	/**
	 * Counts read from the local database by getFans, shown before any network reply replaces
	 * them.
	 */
	private String fansNum, attentionNum;
	/**
	 * Ids from the latest successful reply of each request; each list is cleared and refilled per
	 * reply, and its size is the count shown and cached.
	 */
	private List fansList, attentionList;
	private DataBaseManager mDataBaseManager;
	private long exitTime = 0;
	/**
	 * Flipped by every observer notification; starting at true means the first notification turns
	 * it false.
	 */
	private boolean temp = true;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 点击我的设备按钮
		case R.id.layout_my_device:
			startActivity(new Intent(getActivity(), MyDeviceActivity.class));
			break;
		// 扫码
		case R.id.layout_search:
			startActivity(new Intent(getActivity(), ScanActivity.class));
			break;
		// 设置按钮
		case R.id.layout_setting:
			startActivity(new Intent(getActivity(), SettingActivity.class));
			break;
		// 关于按钮
		case R.id.layout_about:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		// 退出按钮
		case R.id.layout_exit:
			StartExitDialog();
			break;
		case R.id.edit_msg:
			// The user field is only loaded after a login, so the edit screen is opened only then,
			// keyed by clientId.
			if (LoginActivity.currentUser != null) {
				Intent intent = new Intent(v.getContext(), EditActivity.class);
				intent.putExtra("client", user.clientId);
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.push_up_in,
						android.R.anim.fade_out);
			}
			break;
		}
	}

	/**
	 * Asks for confirmation; confirming clears both the static and the managed current user and
	 * logs out, then opens the login screen and finishes the host activity so back does not return
	 * here.
	 */
	private void StartExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// 设置标题
		builder.setTitle("退出到登录界面?");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 退出

				if (LoginActivity.currentUser != null) {
					LoginActivity.currentUser = null;
					UserManager.getInstance(getActivity())
							.setCurrentUser(null);
					UserManager
							.getInstance(
									getView().findViewById(R.id.layout_exit)
											.getContext()).logout();
				}
				// The login screen is opened even when nobody was logged in.
				getActivity()
						.startActivity(
								new Intent(MeFragment.this.ct,
										LoginActivity.class));
				getActivity().finish();
				dialog.dismiss();

			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 取消

				dialog.dismiss();

			}
		});

		builder.create().show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created here so that the requests started in onViewCreated have lists to fill.
		fansList = new ArrayList();
		attentionList = new ArrayList();
		// Registration needs a login because update writes to mUserDetailView, which is only found
		// in that case.
		if (LoginActivity.currentUser != null)
			IMManager.getInstance(getActivity()).addObserver(this);
		return inflater.inflate(R.layout.fragment_me, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// java.util.Observable ignores the removal of an observer that was never added, so this is
		// harmless without a login.
		IMManager.getInstance(getActivity()).deleteObserver(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ct = view.getContext();

		view.findViewById(R.id.layout_about).setOnClickListener(this);
		view.findViewById(R.id.layout_search).setOnClickListener(this);
		view.findViewById(R.id.layout_my_device).setOnClickListener(this);
		view.findViewById(R.id.layout_exit).setOnClickListener(this);
		view.findViewById(R.id.edit_msg).setOnClickListener(this);
		view.findViewById(R.id.layout_setting).setOnClickListener(this);

		mDataBaseManager = new DataBaseManager(getActivity());
		// Without a login mUserDetailView stays null and neither the dialog nor the click handlers
		// are set up.
		if (LoginActivity.currentUser != null) {
			user = UserManager.getInstance(getActivity()).getCurrentUser();
			mUserDetailView = (UserDetailView) view
					.findViewById(R.id.userDetaiView);
			mUserDetailView.getEditMsg().setVisibility(View.INVISIBLE);
			initData();
			initDialog(savedInstanceState);			
		}
		// Cached counts are written after both requests start; the callbacks set the same text
		// views, so whichever write runs last is what the user sees.
		if (LoginActivity.currentUser != null) {
			getAttentionNum();
			getFansNum();
			if(getFans()){
		    	mUserDetailView.getFansText().setText(fansNum);
		    	mUserDetailView.getAttionText().setText(attentionNum);
		    }
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * Builds the two-option photo dialog: the camera uses request code 0 and the gallery request
	 * code 1, both handled in onActivityResult.
	 */
	private void initDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialogBuiler = new AlertDialog.Builder(
				getActivity());
		View view = getLayoutInflater(savedInstanceState).inflate(
				R.layout.view_friend_alert, null);
		((ImageView) view.findViewById(R.id.dialog_img1))
				.setImageResource(R.drawable.dialog_camera);
		((ImageView) view.findViewById(R.id.dialog_img2))
				.setImageResource(R.drawable.dialog_upload);
		((TextView) view.findViewById(R.id.dialog_text1)).setText("拍摄照片");
		((TextView) view.findViewById(R.id.dialog_text2)).setText("选择照片");

		view.findViewById(R.id.action_dialog_friend_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mActionDialog.dismiss();
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The output Uri is set only when external storage is mounted; otherwise
						// EXTRA_OUTPUT is put as null.
						Uri mImageCaptureUri = null;
						try {
							String state = Environment
									.getExternalStorageState();
							if (Environment.MEDIA_MOUNTED.equals(state)) {
								mImageCaptureUri = Uri.fromFile(ImageUtility
										.getFileTemp(getActivity()));
							}

							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									mImageCaptureUri);
							intent.putExtra("return-data", true);
							// With request code 0, onActivityResult reads the photo back from the
							// same temp file given as the output.
							startActivityForResult(intent, 0);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getActivity(), "没有可用的相机", Toast.LENGTH_SHORT).show();
						}
					}
				});
		view.findViewById(R.id.action_dialog_topic_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mActionDialog.dismiss();
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// The chooser is created with an empty title.
						startActivityForResult(Intent.createChooser(intent, ""), 1);
					}
				});
		dialogBuiler.setView(view);
		mActionDialog = dialogBuiler.create();
		mUserDetailView.getImageView().setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog opens only when the shown user's id matches the current
						// user's id.
						if (user.userId.equals(UserManager.getInstance(
								getActivity()).getCurrentUser().userId))
							mActionDialog.show();
					}
				});
	}

	/**
	 * Fills the header from the user and wires the fans, following and message counters to their
	 * screens.
	 */
	private void initData() {
		mUserDetailView.setUserInfo(user);
		Log.e("user:", user.toString());
		mUserDetailView.getShowFans().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(),
								FansActivity.class);
						intent.putExtra("client", user.clientId);
						// Started for a result because every result refetches the following count
						// in onActivityResult; request code 0 is the same code the camera uses.
						MeFragment.this.startActivityForResult(intent, 0);
						getActivity()
								.overridePendingTransition(R.anim.push_up_in,
										android.R.anim.fade_out);
					}
				});

		mUserDetailView.getShowGuanzhu().setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(),
								AttentionActivity.class);
						intent.putExtra("client", user.clientId);
						MeFragment.this.startActivityForResult(intent, 0);
						getActivity()
								.overridePendingTransition(R.anim.push_up_in,
										android.R.anim.fade_out);
					}
				});
		mUserDetailView.getShowMsg().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening messages resets the shared unread counter, shows 0 and opens the list.
				StartActivity.msgNum = 0;
				mUserDetailView.getMsgText().setText(StartActivity.msgNum + "");
				startActivity(new Intent(v.getContext(), MessageActivity.class));
			}
		});
	}
	
	/**
	 * Reads the cached counts; an empty map returns false and leaves the fields unchanged. For
	 * example {fans=3, attention=5} yields "3" and "5", while a missing key becomes the string
	 * "null" through concatenation.
	 */
	private boolean getFans(){
		boolean b = false;
		Map<String, Object> fansData = new HashMap<String,Object>();
		fansData = mDataBaseManager.getFansData();
		if(!fansData.isEmpty()){
			fansNum = fansData.get("fans") + "";
			attentionNum = fansData.get("attention") + "";
			b = true;
		}
		return b;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, including cancelled ones, before the request codes are checked.
		getAttentionNum();
		Context ct = getActivity();
		if (requestCode == 1 && resultCode == getActivity().RESULT_OK) {

			// Gallery result: the file path is resolved from the returned intent and passed with
			// the header view to updatePhoto; the return skips the camera branch.
			String imageFilePath = ImageUtility.getFilePathFromGallery(ct, data);
			UserManager.getInstance(ct).updatePhoto(imageFilePath, ct,
					mUserDetailView);
			Log.e("", "............... ");
			return;

		}
		if (requestCode == 0 && resultCode == getActivity().RESULT_OK) {
			// Camera result: the image was written to the temp file, so its path is read from that
			// file rather than from data.
			String path = ImageUtility.getFileTemp(ct).getPath();
			UserManager.getInstance(ct).updatePhoto(path, ct,
					mUserDetailView);
		}
		Log.e("", "............... ");
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only calls that flip temp to true schedule a refresh, so every second notification acts;
		// three notifications give one refresh.
		temp = !temp;
		Log.e("msg", "更新2" + temp);
		if (temp) {
			Runnable LoadData = new Runnable() {
				@Override
				public void run() {
					// 更新界面显示
					mUserDetailView.getMsgText().setText(
							"" + (++StartActivity.msgNum));
					getAttentionNum();
					getFansNum();
					if(getFans()){
				    	mUserDetailView.getFansText().setText(fansNum);
				    	mUserDetailView.getAttionText().setText(attentionNum);
				    }
				}
			};
			// Posting to the main looper runs the view updates on the UI thread whatever thread
			// notified; the refresh starts 400 ms later.
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.postDelayed(LoadData, 400);
		}
	}

	/**
	 * Requests the list of users the shown user follows; on success it shows the count and may
	 * cache both counts.
	 */
	private void getAttentionNum() {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", user.userId);
		try {
			// A new client is built per call from the app key resource; if construction throws,
			// the exception is printed and no request is sent.
			final AnSocial anSocial = new AnSocial(getActivity(),
					getString(R.string.app_key));
			anSocial.sendRequest("friends/list.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject response) {
							try {
								JSONObject metaObject = response
										.getJSONObject("meta");
								String message = metaObject.getString("message");
								Log.e("Attention", "the error message: "
										+ message);
							} catch (Exception e) {
							}
						}

						@Override
						public void onSuccess(JSONObject response) {
							try {
								JSONObject jsonObject = response
										.getJSONObject("response");
								JSONArray jsonArray = jsonObject
										.getJSONArray("friends");
								// Clearing first keeps repeated calls from adding the same ids
								// twice.
								attentionList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject temp = (JSONObject) jsonArray
											.get(i);
									attentionList.add(temp.get("id"));
								}
								mUserDetailView.getAttionText().setText(
										"" + attentionList.size());
								// The cache is written only for the logged-in user's own profile,
								// using fansList as it stands, which is empty until a followers
								// reply has filled it.
								if(user.userId.equals(LoginActivity.currentUser.userId))
									mDataBaseManager.updateFansData(fansList.size(), attentionList.size());
							} catch (Exception e) {
								Log.e("Attention", e.toString());
							}
						}
					});

		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors getAttentionNum for followers, reading the "followers" array; here the database is
	 * written before the text view.
	 */
	private void getFansNum() {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", user.userId);
		try {
			final AnSocial anSocial = new AnSocial(getActivity(),
					getString(R.string.app_key));
			anSocial.sendRequest("friends/followers.json", AnSocialMethod.GET,
					params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject response) {
							try {
								JSONObject metaObject = response
										.getJSONObject("meta");
								String message = metaObject.getString("message");
								Log.e("fans", "the error message: " + message);
							} catch (Exception e) {
							}
						}

						@Override
						public void onSuccess(JSONObject response) {
							try {
								JSONObject jsonObject = response
										.getJSONObject("response");
								JSONArray jsonArray = jsonObject
										.getJSONArray("followers");
								fansList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject temp = (JSONObject) jsonArray
											.get(i);
									fansList.add(temp.get("id"));
								}
								if(user.userId.equals(LoginActivity.currentUser.userId))
									mDataBaseManager.updateFansData(fansList.size(), attentionList.size());
								mUserDetailView.getFansText().setText(
										"" + fansList.size());
							} catch (Exception e) {
								Log.e("fans", e.toString());
							}
						}
					});

		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
}
