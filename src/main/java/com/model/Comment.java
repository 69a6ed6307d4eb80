/*
 * Maps a comment to a row of the Comments table. Its JSON constructor copies the content, the time
 * and the author's name and photo url; building the author as a User also stores that user.
 */
package com.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One comment of a post, kept locally per post (postId) so a post's comments show before the
 * server answers. The author is copied in, so a row draws without another lookup.
 */
@Table(name = "Comments")
public class Comment extends Model {
	@Column(name = "postId")
	public String postId;
	@Column(name = "content")
	public String content;
	@Column(name = "createdAt")
	public String createdAt;
	@Column(name = "userName")
	public String userName;
	@Column(name = "userPhotoUrl")
	public String userPhotoUrl;

	/**
	 * The no-argument constructor is what ActiveAndroid uses to load rows.
	 */
	public Comment() {
		super();
	}

	/**
	 * Reads a comment of the server's comments/query answer. Its user is stored through User.
	 */
	public Comment(String postId, JSONObject json) throws JSONException {
		super();
		this.postId = postId;
		content = json.optString("content");
		createdAt = json.optString("created_at");
		// Without a "user" entry the author fields stay null; a "user" that is not an object
		// throws JSONException, which fetchRemoteComment turns into a failed fetch.
		if (json.has("user")) {
			User user = new User(json.getJSONObject("user"));
			userName = user.userName;
			userPhotoUrl = user.userPhotoUrl;
		}
	}
}
