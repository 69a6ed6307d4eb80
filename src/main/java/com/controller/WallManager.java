/*
 * Fetches one wall's posts for a WallManager built with the wall, an optional set of user ids and
 * an optional keyword. fetchPosts sends the wall and ids to the server and parses every post. It
 * then filters by keyword on the device and hands the list to the callback. Any parse error turns
 * the whole fetch into onFailure.
 */
package com.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.model.Post;
import com.zenvelix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The posts of some users on one wall (posts/query), newest first. A non-empty keyword keeps
 * only the posts whose text holds it.
 */
public class WallManager {
	private static final String TAG = WallManager.class.getSimpleName();
	private Context ct;
	private String wallId;
	private Set<String> userIds;
	private String keyword;

	public interface FetchPostCallback {
		void onSuccess(List<Post> posts);

		void onFailure();
	}

	public WallManager(Context ct, String wallId, Set<String> userIds, String keyword) {
		this.ct = ct;
		this.wallId = wallId;
		this.userIds = userIds;
		this.keyword = keyword;
	}

	public void fetchPosts(final FetchPostCallback cb) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("wall_id", wallId);
		// With no ids the filter is left out and the wall's posts of all users are asked for. Ids
		// are joined with commas in the set's order, e.g. {"a","b"} becomes "a,b".
		if (userIds != null && !userIds.isEmpty()) {
			params.put("user_ids", TextUtils.join(",", userIds));
		}
		try {
			AnSocial anSocial = new AnSocial(ct, ct.getString(R.string.app_key));
			anSocial.sendRequest("posts/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					List<Post> posts = new ArrayList<Post>();
					try {
						JSONArray array = response.getJSONObject("response").getJSONArray("posts");
						for (int i = 0; i < array.length(); i++) {
							Post post = new Post(array.getJSONObject(i));
							// The match is case-sensitive and done after the reply: "Cat" keeps
							// "Cat pics" but drops "cat pics". Post.content comes from optString,
							// so it is never null here.
							if (TextUtils.isEmpty(keyword) || post.content.contains(keyword)) {
								posts.add(post);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "posts: " + e.toString());
						cb.onFailure();
						return;
					}
					cb.onSuccess(posts);
				}

				@Override
				public void onFailure(JSONObject response) {
					Log.e(TAG, "posts: " + response);
					cb.onFailure();
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
			cb.onFailure();
		}
	}
}
