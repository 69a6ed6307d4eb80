/*
 * Backs a user list with a copy of the list given to applyData. Each row shows a round avatar,
 * defaulting to friend_default, and the user name. getItem returns the User, so a click handler
 * can read which user was tapped.
 */
package com.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.model.User;
import com.zenvelix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rows of avatar and name. friendIds is not used: every caller passes null.
 */
public class UserListAdapter extends BaseAdapter {
	private final Context context;
	private List<User> users = new ArrayList<User>();

	public UserListAdapter(Context context) {
		this.context = context;
	}

	public void applyData(List<User> users, Set<String> friendIds) {
		// The list is copied, so the caller can change its own list afterwards without affecting
		// the rows. A null list throws.
		this.users = new ArrayList<User>(users);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever applyData runs.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Inflated with the parent for its layout params but not attached; the ListView
			// attaches the row itself.
			view = LayoutInflater.from(context).inflate(R.layout.listitem_user, parent, false);
		}
		User user = getItem(position);
		ImageLoader.getInstance(context).DisplayImage(user.userPhotoUrl,
				(ImageView) view.findViewById(R.id.listitem_user_avatar), R.drawable.friend_default, true);
		((TextView) view.findViewById(R.id.listitem_user_name)).setText(user.userName);
		return view;
	}
}
