/*
 * Loads a post's comments two ways and hands both to the same FetchCommentCallback.
 * fetchRemoteComment asks the server by object type and id and parses every comment. Only when all
 * of them parse does it swap the post's stored rows for the new ones. getLocalComment reads those
 * rows back in stored order, so a caller can show the stored list and let the server's list
 * overwrite it.
 */
package com.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.query.Select;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.model.Comment;
import com.zenvelix.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comments of a post: from the server (comments/query, then kept locally) or from the local table.
 */
public class SocialManager {
	private static final String TAG = SocialManager.class.getSimpleName();

	public interface FetchCommentCallback {
		void onSuccess(List<Comment> data);

		void onFailure();
	}

	/**
	 * Fetches the post's comments, oldest first; they replace the post's local comments.
	 */
	public static void fetchRemoteComment(Context ct, final String postId, final FetchCommentCallback cb) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_type", "Post");
		params.put("object_id", postId);
		try {
			AnSocial anSocial = new AnSocial(ct, ct.getString(R.string.app_key));
			anSocial.sendRequest("comments/query.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					List<Comment> list = new ArrayList<Comment>();
					// All comments are parsed before any row is touched, so a bad answer reports
					// failure and leaves the stored comments as they were.
					try {
						JSONArray comments = response.getJSONObject("response").getJSONArray("comments");
						for (int i = 0; i < comments.length(); i++) {
							list.add(new Comment(postId, comments.getJSONObject(i)));
						}
					} catch (Exception e) {
						Log.e(TAG, "comments: " + e.toString());
						cb.onFailure();
						return;
					}
					// Deletes every stored comment of this post, then saves the new ones in server
					// order, so the table mirrors the last answer and an order by Id follows it.
					List<Comment> old = new Select().from(Comment.class).where("postId = ?", postId).execute();
					for (Comment c : old) {
						c.delete();
					}
					for (Comment c : list) {
						c.save();
					}
					cb.onSuccess(list);
				}

				@Override
				public void onFailure(JSONObject response) {
					Log.e(TAG, "comments: " + response);
					cb.onFailure();
				}
			});
		} catch (ArrownockException e) {
			// If the client can't be made, no request goes out and the caller gets onFailure
			// straight away.
			e.printStackTrace();
			cb.onFailure();
		}
	}

	/**
	 * The post's comments kept locally, in the order they were stored (oldest first). The callback
	 * is posted to the main thread, not run at once: ContentDetailActivity asks before it has made
	 * its adapter.
	 */
	public static void getLocalComment(final String postId, final FetchCommentCallback cb) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Rows come back in insertion order, which after a fetch is the server's order; an
				// unknown postId gives an empty list, still passed to onSuccess.
				List<Comment> list = new Select().from(Comment.class).where("postId = ?", postId).orderBy("Id").execute();
				cb.onSuccess(list);
			}
		});
	}
}
