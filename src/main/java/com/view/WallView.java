/*
 * Shows posts in a ListView whose inner adapter reads mPosts directly. setWallManager asks the
 * manager for posts; on success it replaces mPosts and refreshes the list, and a failure changes
 * nothing. A tap takes the post at that position and passes its fields to ContentDetailActivity as
 * extras.
 */
package com.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.controller.UserManager;
import com.controller.WallManager;
import com.model.Post;
import com.model.User;
import com.ui.activity.ContentDetailActivity;
import com.utils.ImageLoader;
import com.zenvelix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the posts its WallManager fetches. Each setWallManager call loads them again; a tap
 * opens the post in ContentDetailActivity.
 */
public class WallView extends LinearLayout {
	private ListView mListView;
	/**
	 * Starts empty, so the list shows nothing until the first fetch succeeds.
	 */
	private List<Post> mPosts = new ArrayList<Post>();

	public WallView(Context context) {
		super(context);
		init(context);
	}

	public WallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_wall, this, true);
		mListView = (ListView) findViewById(R.id.wall_listView);
		// mAdapter is a field initialised before the constructor body calls init, so it is already
		// set here.
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPost(mPosts.get(position));
			}
		});
	}

	public void setWallManager(WallManager wallManager) {
		// Each call starts a new fetch. If two fetches overlap, the one that answers last decides
		// what the list shows.
		wallManager.fetchPosts(new WallManager.FetchPostCallback() {
			@Override
			public void onSuccess(List<Post> posts) {
				// The manager's list is kept as it is, not copied. Both the adapter and the click
				// handler read it.
				mPosts = posts;
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure() {
				// WallManager logs it; the posts shown so far stay.
			}
		});
	}

	private void openPost(Post post) {
		Context ct = getContext();
		Intent i = new Intent(ct, ContentDetailActivity.class);
		i.putExtra("post", post.id);
		// The comment count is sent as a string, not an int.
		i.putExtra("commentCount", "" + post.commentCount);
		// A post with no likes sends the label 赞 instead of a number: likeCount 0 gives 赞, and 3
		// gives "3".
		i.putExtra("likeCount", post.likeCount > 0 ? "" + post.likeCount : "赞");
		i.putExtra("content", post.content);
		// Photo urls are joined with commas into one extra. With no photos, the photo extra is
		// left out.
		if (!post.photoUrls.isEmpty()) {
			i.putExtra("photo", TextUtils.join(",", post.photoUrls));
		}
		i.putExtra("time", post.createdAt);
		i.putExtra("userName", post.user.userName);
		i.putExtra("userIcon", post.user.userPhotoUrl);
		User me = UserManager.getInstance(ct).getCurrentUser();
		// With no current user, clientuser is put as null.
		i.putExtra("clientuser", me == null ? null : me.userId);
		i.putExtra("client", post.user.clientId);
		ct.startActivity(i);
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mPosts.size();
		}

		@Override
		public Object getItem(int position) {
			return mPosts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A reused row has every field set again, so nothing from the previous post remains.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_post, parent, false);
			}
			Post post = mPosts.get(position);
			ImageLoader.getInstance(getContext()).DisplayImage(post.user.userPhotoUrl,
					(ImageView) convertView.findViewById(R.id.post_user_icon), R.drawable.friend_default, true);
			((TextView) convertView.findViewById(R.id.post_user_name)).setText(post.user.userName);
			((TextView) convertView.findViewById(R.id.post_time)).setText(post.createdAt);
			((TextView) convertView.findViewById(R.id.post_content)).setText(post.content);
			((TextView) convertView.findViewById(R.id.post_like_count)).setText("赞 " + post.likeCount);
			((TextView) convertView.findViewById(R.id.post_comment_count)).setText("评论 " + post.commentCount);
			return convertView;
		}
	};
}
