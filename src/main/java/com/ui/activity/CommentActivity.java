/*
 * Shows one post's comments and lets the user add one. onCreate asks for the stored comments and
 * then the server's, both through the same callback, so the stored list shows first and the
 * server's list replaces it. Sending posts the text as a comment by the user id in the
 * "currentUser" extra. On success it fetches the whole list again.
 */
package com.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.controller.SocialManager;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.model.Comment;
import com.utils.CommentListAdapter;
import com.zenvelix.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The comments of the post in the "post" extra, and a box to add one as the "currentUser" extra.
 */
public class CommentActivity extends TitleActivity {
	private ListView mListView;
	private EditText etComment;
	private Button btSend;
	private CommentListAdapter mCommentListAdapter;
	private String postId, currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		// postId and currentUser come only from the intent; both are sent to the server unchanged.
		postId = getIntent().getStringExtra("post");
		currentUser = getIntent().getStringExtra("currentUser");
		initView();
		// The local read is posted, so it runs after onCreate returns; the remote answer comes
		// later and overwrites it.
		SocialManager.getLocalComment(postId, commentCallback);
		SocialManager.fetchRemoteComment(this, postId, commentCallback);
	}

	private void initView() {
		setTitle("评论");
		setBackgroundColor(Color.rgb(255, 255, 255));
		this.showBackwardView(R.string.button_backward, true);
		mListView = (ListView) findViewById(R.id.comment_list);
		etComment = (EditText) findViewById(R.id.comment_edit);
		btSend = (Button) findViewById(R.id.comment_send);
		mCommentListAdapter = new CommentListAdapter(this);
		mListView.setAdapter(mCommentListAdapter);
		btSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
	}

	private SocialManager.FetchCommentCallback commentCallback = new SocialManager.FetchCommentCallback() {
		@Override
		public void onSuccess(List<Comment> data) {
			// Each answer replaces the whole list, then the view scrolls to the last comment, the
			// newest.
			mCommentListAdapter.applyData(data);
			mListView.setSelection(data.size() - 1);
		}

		// A failed fetch leaves whatever list is shown.
		@Override
		public void onFailure() {
		}
	};

	private void sendComment() {
		String content = etComment.getText().toString().trim();
		// Text that is only spaces trims to nothing and is refused with a toast; no request is
		// sent.
		if (content.length() == 0) {
			Toast.makeText(this, "评论不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("object_type", "Post");
		params.put("object_id", postId);
		params.put("user_id", currentUser);
		params.put("content", content);
		try {
			AnSocial anSocial = new AnSocial(this, getString(R.string.app_key));
			anSocial.sendRequest("comments/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					etComment.setText("");
					// The new comment is not added locally; refetching brings it with the rest and
					// also stores it.
					SocialManager.fetchRemoteComment(CommentActivity.this, postId, commentCallback);
				}

				@Override
				public void onFailure(JSONObject response) {
					Toast.makeText(CommentActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
					Log.e("comment", "the error message: " + response);
				}
			});
		} catch (ArrownockException e) {
			e.printStackTrace();
		}
	}
}
