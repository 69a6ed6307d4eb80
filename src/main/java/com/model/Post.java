/*
 * Parses one post of the posts/query answer; id and user are required, and the other fields fall
 * back to defaults.
 */
package com.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One post of a wall as posts/query returns it. Not stored; its author is (through User).
 */
public class Post {
	public String id;
	public String content;
	public String createdAt;
	public User user;
	public List<String> photoUrls = new ArrayList<String>();
	public int likeCount;
	public int commentCount;

	public Post(JSONObject json) throws JSONException {
		// A missing id or user throws JSONException, which makes WallManager.fetchPosts report the
		// whole fetch as failed.
		id = json.getString("id");
		content = json.optString("content");
		createdAt = json.optString("created_at");
		user = new User(json.getJSONObject("user"));
		// photo_urls is optional: with no array the list stays empty, and both counts default to 0
		// through optInt.
		JSONArray photos = json.optJSONArray("photo_urls");
		if (photos != null) {
			for (int i = 0; i < photos.length(); i++) {
				photoUrls.add(photos.getString(i));
			}
		}
		likeCount = json.optInt("like_count");
		commentCount = json.optInt("comment_count");
	}
}
