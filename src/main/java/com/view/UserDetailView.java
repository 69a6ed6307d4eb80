/*
 * Inflates view_user_detail into itself and keeps references to the avatar, name, edit link, the
 * three counter areas and their number texts. setUserInfo fills only the name and avatar. The
 * screen that uses this view sets the counters and click listeners through the getters.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.model.User;
import com.utils.ImageLoader;
import com.zenvelix.R;

/**
 * Profile header: avatar, name, and the following / fans / messages counters.
 */
public class UserDetailView extends LinearLayout {
	private ImageView imageView;
	private TextView nameText, editMsg, attionText, fansText, msgText;
	private LinearLayout showGuanzhu, showFans, showMsg;

	public UserDetailView(Context context) {
		super(context);
		init(context);
	}

	public UserDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		// Inflating with this view as the root attaches the layout's children to this
		// LinearLayout, so the findViewById calls below find them.
		inflate(context, R.layout.view_user_detail, this);
		imageView = (ImageView) findViewById(R.id.udv_avatar);
		nameText = (TextView) findViewById(R.id.udv_name);
		editMsg = (TextView) findViewById(R.id.udv_edit);
		showGuanzhu = (LinearLayout) findViewById(R.id.udv_guanzhu);
		showFans = (LinearLayout) findViewById(R.id.udv_fans);
		showMsg = (LinearLayout) findViewById(R.id.udv_msg);
		attionText = (TextView) findViewById(R.id.udv_guanzhu_num);
		fansText = (TextView) findViewById(R.id.udv_fans_num);
		msgText = (TextView) findViewById(R.id.udv_msg_num);
	}

	/**
	 * Leaves the counters alone, so they keep whatever numbers they already show.
	 */
	public void setUserInfo(User user) {
		nameText.setText(user.userName);
		// The avatar is round and shows friend_default until the photo arrives. ImageLoader also
		// sets the image view's tag to the photo url, and tests read that tag to see which photo
		// is shown.
		ImageLoader.getInstance(getContext()).DisplayImage(user.userPhotoUrl, imageView,
				R.drawable.friend_default, true);
	}

	public ImageView getImageView() {
		return imageView;
	}

	public TextView getEditMsg() {
		return editMsg;
	}

	public LinearLayout getShowMsg() {
		return showMsg;
	}

	public LinearLayout getShowGuanzhu() {
		return showGuanzhu;
	}

	public LinearLayout getShowFans() {
		return showFans;
	}

	public TextView getAttionText() {
		return attionText;
	}

	public TextView getFansText() {
		return fansText;
	}

	public TextView getMsgText() {
		return msgText;
	}
}
