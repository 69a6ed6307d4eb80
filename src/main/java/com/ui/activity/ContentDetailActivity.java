/*
 * Shows one post in detail: the author's name, icon, text, time and photo strip come from intent
 * extras, while comments and likers are loaded through SocialManager and the AnSocial client.
 * onCreate resolves the author from the "client" extra, builds the AnSocial client, finds the
 * views and then fills them, and initData relies on both anSocial and the views already existing.
 * currentLikeCount is the like counter shared by the handlers: initData seeds it from the
 * "likeCount" extra, a successful like request raises it and delLike lowers it, each time
 * rewriting textLike. The comment button passes the post and user ids on to CommentActivity.
 */
package com.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.controller.SocialManager;
import com.controller.UserManager;
import com.zenvelix.R;
import com.model.Comment;
import com.model.User;
import com.utils.CommentListAdapter;
import com.utils.ImageLoader;
import com.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDetailActivity extends TitleActivity implements Observer {
	private Context ct;
	private LinearLayout photoContainer;
	private TextView						 textUserName, textTime, textContent, textComment, textLike,tvLikeNum;
	private ImageView						 imgUserIcon;
	private HorizontalScrollView hsShow;
	private ListView mListView;
	private CommentListAdapter mCommentListAdapter;
	private LinearLayout btComment, btLike,allZan;
	private String postId;
	/**
	 * Numeric like count behind textLike; it changes only in the like and unlike callbacks, never
	 * from a fresh server count.
	 */
	private int currentLikeCount;
	/**
	 * clientUser is sent as user_id when liking and as currentUser to CommentActivity; lastLikerId
	 * is overwritten for each liker that getLikePeople parses.
	 */
	private String currentUserName, clientUser,lastLikerId;
	private User user;
	private AnSocial anSocial;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_detail);
		// user is assigned only when the intent carries a "client" extra; the name and comment
		// click handlers later read user.clientId and user.userId from it.
		checkBundle();
		try {
			// If the client cannot be built, the stack trace is printed and onCreate carries on,
			// so later requests use whatever anSocial holds.
			anSocial = new AnSocial(this, getString(R.string.app_key));
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
		// ct is the context used to create the dynamic photo and liker views in setPhotos and
		// getLikePeople.
		ct = getBaseContext();
		initView();
		initData();
	}

	private void checkBundle() {
		if (getIntent().hasExtra("client")) {
			// 通过传递的id 得到user信息
			String clientId = getIntent().getStringExtra("client");
			UserManager.getInstance(this).fetchUserDataByClientId(clientId);
			user = UserManager.getInstance(this).getUserByClientId(clientId);
			Log.e("user", user.clientId + "");
		}
	}

	private void initView() {
		setTitle("详细信息");
		setBackgroundColor(Color.rgb(255, 255, 255));
		this.showBackwardView(R.string.button_backward, true);
		photoContainer = (LinearLayout) this.findViewById(R.id.view_post_scrollView);
		imgUserIcon = (ImageView) this.findViewById(R.id.view_post_user_icon);
		textUserName = (TextView) this.findViewById(R.id.view_post_user_name);

		textTime = (TextView) this.findViewById(R.id.view_post_timestamp);
		textContent = (TextView) this.findViewById(R.id.view_post_user_content);
		mListView = (ListView) this.findViewById(R.id.comment_listview);
		hsShow = (HorizontalScrollView) this.findViewById(R.id.show_header);
		allZan=(LinearLayout)this.findViewById(R.id.ll_allzan);
		tvLikeNum=(TextView)this.findViewById(R.id.tvLikeNum);

		textComment = (TextView) this.findViewById(R.id.view_post_comment_text);
		textLike = (TextView) this.findViewById(R.id.view_post_like_text);
		btLike = (LinearLayout) this.findViewById(R.id.view_like);
		btComment = (LinearLayout) this.findViewById(R.id.view_comment);
	}

	@SuppressWarnings("deprecation")
	private void initData() {
		Intent intent = getIntent();
		// postId is set, and comments are loaded, only when the intent carries a "post" extra.
		if (getIntent().hasExtra("post")) {
			postId = getIntent().getStringExtra("post");
			initCommentData();
		}
		String commentCount = intent.getStringExtra("commentCount");
		String likeCount = intent.getStringExtra("likeCount");
		String content = intent.getStringExtra("content");
		String photo = intent.getStringExtra("photo");
		String time = intent.getStringExtra("time");
		currentUserName = intent.getStringExtra("userName");
		String userIcon = intent.getStringExtra("userIcon");
		clientUser=intent.getStringExtra("clientuser");
		// Both counts come in as strings and are shown unchanged; only the like count is parsed
		// further below.
		textLike.setText(likeCount);
		textComment.setText(commentCount);
		if (content == null) {
			textContent.setVisibility(LinearLayout.GONE);
		} else {
			textContent.setVisibility(LinearLayout.VISIBLE);
		}
		// If likeCount is the label "赞" rather than a number, the liker strip is hidden and the
		// counter starts at 0. For "3", the strip is shown, tvLikeNum reads "   3人赞了" and
		// currentLikeCount becomes 3. For "0", neither branch runs and the views keep their layout
		// defaults.
		if("赞".equals(likeCount)){
			hsShow.setVisibility(View.GONE);
			allZan.setVisibility(View.GONE);
			tvLikeNum.setText("   "+likeCount+"人赞了");
			currentLikeCount = 0;
		}else if(!(likeCount.equals("0"))){
			hsShow.setVisibility(View.VISIBLE);
			allZan.setVisibility(View.VISIBLE);
			tvLikeNum.setVisibility(View.VISIBLE);
			tvLikeNum.setText("   "+likeCount+"人赞了");
			currentLikeCount = Integer.parseInt(likeCount);
		}
		// Adds one avatar per liker to allZan once the query answers.
		getLikePeople(postId);
		textUserName.setText(currentUserName);
		textContent.setText(content);
		textTime.setText(time);
		setPhotos(photo);
		mCommentListAdapter = new CommentListAdapter(this);
		mListView.setAdapter(mCommentListAdapter);
		mListView.setFocusable(false);
		
		ImageLoader.getInstance(getBaseContext()).DisplayImage(userIcon, imgUserIcon, R.drawable.friend_default, true);
		// Opens the author's profile using the user resolved in checkBundle.
		textUserName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), UserDetailActivity.class);
				i.putExtra("client", user.clientId);
				startActivity(i);
				overridePendingTransition(R.anim.push_up_in, android.R.anim.fade_out);
			}
		});
		btComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), CommentActivity.class);
				i.putExtra("post", postId);
				Log.e("user:", user.userId+"   "+clientUser);
				i.putExtra("ownerId", user.userId);
				i.putExtra("currentUser", clientUser);
				i.putExtra("client", user.clientId);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
			}
		});
		// Sends a like for this post by clientUser; the displayed count changes only in the
		// success callback.
		btLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user_id", clientUser);
				params.put("object_type", "Post");
				params.put("object_id", postId);
				params.put("like", true);				
				try {
					anSocial.sendRequest("likes/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
						@Override
						public void onFailure(JSONObject response) {
							 // Every failure is reported with the same already-liked toast; the
							 // server's meta.message is then logged if the response has one.
							 Toast.makeText(ContentDetailActivity.this, "你已经赞过了", Toast.LENGTH_SHORT).show();
							try {
								String errorMessage = response.getJSONObject("meta").getString("message");								
								Log.e("like", "the error message: " + errorMessage);
							} catch (Exception e) {
							}
						}

						@Override
						public void onSuccess(JSONObject response) {
							// Raises the local counter by one and rewrites textLike, e.g. 3
							// becomes "4"; tvLikeNum and the avatar strip are left as they were.
							currentLikeCount ++;
							textLike.setText(currentLikeCount+"");
							try {
								String likeId = response.getJSONObject("response").getJSONObject("like").getString("id");
								Log.e("like", "like id is: " + likeId);								
							} catch (Exception e) {
								// do nothing.  
							}
						}
					});
				} catch (ArrownockException e) {
					Log.e("like", "textLike error:"+e.toString());
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Shows cached comments first, then asks for the remote list; each answer replaces the
	 * adapter's data.
	 */
	private void initCommentData() {
		fillLocalData();
		SocialManager.fetchRemoteComment(this, postId, new SocialManager.FetchCommentCallback() {
			@Override
			public void onSuccess(List<Comment> data) {
				mCommentListAdapter.applyData(data);
				// Scrolls to the newest comment: with 5 comments the selection is row 4.
				mListView.setSelection(data.size() - 1);
			}

			@Override
			public void onFailure() {

			}
		});
	}

	private void fillLocalData() {
		SocialManager.getLocalComment(postId, new SocialManager.FetchCommentCallback() {
			@Override
			public void onSuccess(List<Comment> data) {
				// Same handling as the remote result, so local and remote data show up the same
				// way.
				mCommentListAdapter.applyData(data);
				mListView.setSelection(data.size() - 1);
			}

			@Override
			public void onFailure() {

			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses a fade-in and slide-right exit in place of the default transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

	// 设置列表中图片的
	private void setPhotos(String photoUrl) {
		// The strip is cleared and hidden first, so a null URL string leaves it empty and hidden.
		photoContainer.removeAllViews();
		photoContainer.setVisibility(LinearLayout.GONE);
		if (photoUrl != null) {
			// The extra holds comma-separated URLs: "a,b" gives two images. A string of only
			// commas splits into no elements, and the strip stays hidden.
			String[] photoUrls = photoUrl.split(",");
			if (photoUrls.length != 0) {
				photoContainer.setVisibility(LinearLayout.VISIBLE);
				View leftMargin = new View(ct);
				// Leading spacer; together with the trailing one, n photos give n + 2 children.
				photoContainer.addView(leftMargin,
						new LinearLayout.LayoutParams(Utils.px2Dp(ct, 0), LinearLayout.LayoutParams.MATCH_PARENT));
				for (int i = 0; i < photoUrls.length; i++) {
					ImageView imgPhoto = new ImageView(ct);
					imgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Each photo is center-cropped at a fixed width from Utils.px2Dp(ct, 156),
					// with a left margin from Utils.px2Dp(ct, 4), and its image is loaded by URL
					// through ImageLoader.
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.px2Dp(ct, 156),
							LinearLayout.LayoutParams.MATCH_PARENT);
					llp.leftMargin = Utils.px2Dp(ct, 4);
					photoContainer.addView(imgPhoto, llp);
					ImageLoader.getInstance(ct).DisplayImage(photoUrls[i], imgPhoto, null, false);
				}
				View rightMargin = new View(ct);
				photoContainer.addView(rightMargin,
						new LinearLayout.LayoutParams(Utils.px2Dp(ct, 16), LinearLayout.LayoutParams.MATCH_PARENT));
			}
		}
	}

	// 根据Post的ID得到赞的人的列表
	private void getLikePeople(String postId) {

		// Queries every like on this post and adds each liker's avatar to allZan; allZan is not
		// cleared first, so each call appends.
		Map<String, Object> params = new HashMap<String, Object>();
		// 查询
		params.put("object_type", "Post");
		params.put("object_id", postId);
		// 执行请求
		try {
			anSocial.sendRequest("likes/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject response) {
					try {
						String errorMessage = response.getJSONObject("meta").getString("message");
						Log.e("like", "the error message: " + errorMessage);
					} catch (Exception e) {
						// do nothing.
					}
				}

				@Override
				public void onSuccess(JSONObject response) {
					try {
						JSONArray likesArray = response.getJSONObject("response").getJSONArray("likes");
						// Each liker adds three views to allZan (spacer, 40-width avatar, spacer),
						// so 4 likers add 12 children. A parse error stops the loop, and the
						// avatars added so far stay.
						for(int i=0;i<likesArray.length();i++){
							final User usr=new User();
							usr.parseJSON(likesArray.getJSONObject(i).getJSONObject("user"));
							// After the loop, lastLikerId holds the userId of the last liker in the
							// response.
							lastLikerId=usr.userId;
							String likerPhotoUrl = usr.userPhotoUrl;
							View leftMargin = new View(ct);
							allZan.addView(leftMargin,
									new LinearLayout.LayoutParams(Utils.px2Dp(ct, 2), LinearLayout.LayoutParams.MATCH_PARENT));

							ImageView imgPhoto = new ImageView(ct);
							imgPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
							LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.px2Dp(ct, 40),
									LinearLayout.LayoutParams.MATCH_PARENT);
							llp.leftMargin = Utils.px2Dp(ct, 4);
							allZan.addView(imgPhoto, llp);
							// usr is final and created per iteration, so each avatar opens its own
							// liker's profile.
							imgPhoto.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(v.getContext(), UserDetailActivity.class);
									i.putExtra("client", usr.clientId);
									startActivity(i);
									overridePendingTransition(R.anim.push_up_in, android.R.anim.fade_out);
								}
							});
							ImageLoader.getInstance(ct).DisplayImage(likerPhotoUrl, imgPhoto, null, true);
							View rightMargin = new View(ct);
							allZan.addView(rightMargin,
									new LinearLayout.LayoutParams(Utils.px2Dp(ct, 2), LinearLayout.LayoutParams.MATCH_PARENT));
						}
					} catch (Exception e) {
						// do nothing.
					}
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Observer notifications are accepted but nothing is done with them.
	 */
	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Deletes the like with the given id; on success the counter drops by one and textLike is
	 * rewritten, e.g. 4 becomes "3".
	 */
	private void delLike(final String likeId) {
		Map<String, Object> params = new HashMap<String, Object>();
		// 删除
		params.put("like_id", likeId);
		// 执行请求
		try {
			anSocial.sendRequest("likes/delete.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				@Override
				public void onFailure(JSONObject response) {
					try {
						String errorMessage = response.getJSONObject("meta").getString("message");
						 Log.e("onFailure", "the error message: " + errorMessage);
					} catch (Exception e) {
						// do nothing.
					}
				}

				@Override
				public void onSuccess(JSONObject response) {
					currentLikeCount --;
					textLike.setText(currentLikeCount+"");
					try {
						Log.e("onSuccess", "delete like successful");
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
