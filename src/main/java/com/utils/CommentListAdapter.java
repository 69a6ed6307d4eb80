/*
 * Backs a comment list with a copy of the list last passed to applyData. getView reuses a row when
 * the list offers one, then fills the avatar, name, text and time from the Comment at that
 * position. Avatars go through the shared ImageLoader as round images, with friend_default shown
 * first.
 */
package com.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.model.Comment;
import com.zenvelix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of comments: the author's avatar and name, the text and the time.
 */
public class CommentListAdapter extends BaseAdapter {
	private Context ct;
	private List<Comment> data = new ArrayList<Comment>();

	public CommentListAdapter(Context ct) {
		this.ct = ct;
	}

	public void applyData(List<Comment> comments) {
		// The list is copied, so changes to the caller's list don't reach the rows until applyData
		// runs again. A null list throws here.
		data = new ArrayList<Comment>(comments);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Comment getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable across applyData calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(ct).inflate(R.layout.listitem_comment, parent, false);
		}
		Comment comment = data.get(position);
		// Every field is set on each call, so a reused row keeps nothing from its previous
		// comment. ImageLoader's tag check stops a late avatar from landing on a row that has
		// moved on.
		ImageLoader.getInstance(ct).DisplayImage(comment.userPhotoUrl,
				(ImageView) convertView.findViewById(R.id.comment_user_icon), R.drawable.friend_default, true);
		((TextView) convertView.findViewById(R.id.comment_user_name)).setText(comment.userName);
		((TextView) convertView.findViewById(R.id.comment_content)).setText(comment.content);
		((TextView) convertView.findViewById(R.id.comment_time)).setText(comment.createdAt);
		return convertView;
	}
}
