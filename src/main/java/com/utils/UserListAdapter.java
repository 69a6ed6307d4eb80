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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of avatar and name; users whose id is in friendIds are marked 已关注.
 */
public class UserListAdapter extends BaseAdapter {
	private final Context context;
	private List<User> users = new ArrayList<User>();
	private Set<String> friendIds = new HashSet<String>();

	public UserListAdapter(Context context) {
		this.context = context;
	}

	public void applyData(List<User> users, Set<String> friendIds) {
		this.users = users == null ? new ArrayList<User>() : new ArrayList<User>(users);
		this.friendIds = friendIds == null ? new HashSet<String>() : friendIds;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.listitem_user, parent, false);
		}
		User user = getItem(position);
		ImageLoader.getInstance(context).DisplayImage(user.userPhotoUrl,
				(ImageView) view.findViewById(R.id.listitem_user_avatar), R.drawable.friend_default, true);
		((TextView) view.findViewById(R.id.listitem_user_name)).setText(user.userName);
		TextView followed = (TextView) view.findViewById(R.id.listitem_user_followed);
		followed.setVisibility(friendIds.contains(user.userId) ? View.VISIBLE : View.GONE);
		return view;
	}
}
