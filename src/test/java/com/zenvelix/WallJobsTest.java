/*
 * Drives the wall from the log-in screen through StartActivity's personal tab, PostActivity,
 * ContentDetailActivity, CommentActivity and UserDetailActivity, while other users' posts,
 * follows, likes and comments are created through direct api calls. The app talks to the server
 * asynchronously, so every check polls with waitUntil or waitRows instead of idling once. rows
 * flattens each list row into its visible texts joined by "|", so assertions match a username
 * prefix and a "|content|" fragment. Results are also cross-checked by querying the server for
 * what the screens sent.
 */
package com.zenvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.controller.SocialManager;
import com.controller.UserManager;
import com.model.Comment;
import com.model.User;
import com.ui.activity.CommentActivity;
import com.ui.activity.ContentDetailActivity;
import com.ui.activity.LoginActivity;
import com.ui.activity.PostActivity;
import com.ui.activity.StartActivity;
import com.ui.activity.UserDetailActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The wall: the personal tab, writing a post, post detail with likes and likers, and
 * comments, each driven from the log-in screen through the app's own screens against the server
 * stand-in, with other users' posts, likes and comments made through the server directly.
 */
@RunWith(RobolectricTestRunner.class)
public class WallJobsTest extends AppTest {
	/**
	 * Every created user gets this password, so login(user) needs only the user object.
	 */
	private static final String PWD = "secret1";

	/**
	 * A follows B but not C and the posts are made A, C, B, so the wall must show exactly B's then
	 * A's: newest first, unfollowed users left out.
	 */
	@Test
	public void personalTabListsOwnAndFollowedPostsNewestFirst() throws Exception {
		JSONObject a = createUser(uniqueName("wa"), PWD);
		JSONObject b = createUser(uniqueName("wb"), PWD);
		JSONObject c = createUser(uniqueName("wc"), PWD);
		api("friends/add.json", "user_id", a.getString("id"), "target_user_id", b.getString("id"));
		post(a, "a的第一条");
		post(c, "c的动态");
		post(b, "b的动态");
		Intent start = login(a);
		// The friend list must be stored locally before the tab opens, or the wall query would not
		// include B.
		waitUntil("A's friends fetched", new Callable<Boolean>() {
			public Boolean call() {
				return localFriends().size() == 1;
			}
		});
		ListView wall = wallOf(personalTab(start).get());
		waitRows(wall, 2);
		List<String> rows = rows(wall);
		assertTrue(rows.toString(), rows.get(0).startsWith(b.getString("username") + "|") && rows.get(0).contains("|b的动态|"));
		assertTrue(rows.toString(), rows.get(1).startsWith(a.getString("username") + "|") && rows.get(1).contains("|a的第一条|"));
	}

	@Test
	public void visitorSeesAnEmptyWallAndTitleButtonsDoNothing() throws Exception {
		// Another user's post exists, yet the visitor's wall stays empty, and the add and find
		// buttons start nothing.
		post(createUser(uniqueName("wv"), PWD), "别人的动态");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_vistor).performClick();
		StartActivity start = personalTab(nextStarted(login)).get();
		idleFor(500);
		assertEquals(0, wallOf(start).getAdapter().getCount());
		for (int id : new int[] { R.id.profile_add, R.id.imageView_find }) {
			start.findViewById(id).performClick();
			assertNull(nextStarted(start));
		}
	}

	@Test
	public void writePostFromPersonalTabShowsOnTheWall() throws Exception {
		JSONObject a = createUser(uniqueName("wp"), PWD);
		ActivityController<StartActivity> tab = personalTab(login(a));
		tab.get().findViewById(R.id.profile_add).performClick();
		Intent compose = nextStarted(tab.get());
		assertEquals(PostActivity.class.getName(), compose.getComponent().getClassName());
		// Pausing the tab mirrors the composer opening on top; resuming it later is what makes the
		// wall show the new post.
		tab.pause();
		PostActivity post = Robolectric.buildActivity(PostActivity.class, compose).setup().get();
		post.findViewById(R.id.scan_button).performClick();
		// Empty content is refused with a toast and the composer stays open.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
		((EditText) post.findViewById(R.id.post_edit)).setText("今天天气不错");
		post.findViewById(R.id.scan_button).performClick();
		waitUntil("post sent", finished(post));
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		JSONArray onServer = api("posts/query.json", "wall_id", wallId(), "user_ids", a.getString("id"))
				.getJSONObject("response").getJSONArray("posts");
		assertEquals(1, onServer.length());
		assertEquals("今天天气不错", onServer.getJSONObject(0).getString("content"));
		tab.resume();
		ListView wall = wallOf(tab.get());
		waitRows(wall, 1);
		assertTrue(rows(wall).get(0).contains("|今天天气不错|"));
	}

	@Test
	public void postDetailLikesAndLikersOpenTheirWall() throws Exception {
		JSONObject a = createUser(uniqueName("wl"), PWD);
		JSONObject b = createUser(uniqueName("wm"), PWD);
		JSONObject mine = post(a, "我的帖子");
		post(b, "b自己的帖子");
		// B's like is made on the server, so the detail screen must open with a count of 1 and one
		// liker avatar.
		api("likes/create.json", "user_id", b.getString("id"), "object_type", "Post", "object_id", mine.getString("id"),
				"like", "true");
		final ContentDetailActivity detail = Robolectric.buildActivity(ContentDetailActivity.class,
				openPost(personalTab(login(a)).get(), 0)).setup().get();
		assertEquals(a.getString("username"), text(detail, R.id.view_post_user_name));
		assertEquals("我的帖子", text(detail, R.id.view_post_user_content));
		assertEquals(mine.getString("created_at"), text(detail, R.id.view_post_timestamp));
		assertEquals("1", text(detail, R.id.view_post_like_text));
		assertEquals("   1人赞了", text(detail, R.id.tvLikeNum));
		final ViewGroup likers = (ViewGroup) detail.findViewById(R.id.ll_allzan);
		waitUntil("likers' avatars", new Callable<Boolean>() {
			public Boolean call() {
				return avatars(likers).size() == 1;
			}
		});

		// A's own like raises the count to 2, and the server then lists both users as likers.
		detail.findViewById(R.id.view_like).performClick();
		waitUntil("like counted", new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(text(detail, R.id.view_post_like_text));
			}
		});
		JSONArray likes = api("likes/query.json", "object_type", "Post", "object_id", mine.getString("id"))
				.getJSONObject("response").getJSONArray("likes");
		List<String> likerIds = new ArrayList<String>();
		for (int i = 0; i < likes.length(); i++) {
			likerIds.add(likes.getJSONObject(i).getJSONObject("user").getString("id"));
		}
		assertEquals(2, likerIds.size());
		assertTrue(likerIds.contains(a.getString("id")));
		// A second like by the same user is refused with a toast, and the count stays at 2.
		detail.findViewById(R.id.view_like).performClick();
		waitUntil("second like refused", new Callable<Boolean>() {
			public Boolean call() {
				return "你已经赞过了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("2", text(detail, R.id.view_post_like_text));

		// The author name opens A's page and the avatar opens B's, each identified by the user's
		// clientId in the "client" extra.
		detail.findViewById(R.id.view_post_user_name).performClick();
		assertOpensUser(nextStarted(detail), a);
		avatars(likers).get(0).performClick();
		Intent liker = nextStarted(detail);
		assertOpensUser(liker, b);
		UserDetailActivity bDetail = Robolectric.buildActivity(UserDetailActivity.class, liker).setup().get();
		ListView bWall = (ListView) bDetail.findViewById(R.id.wall_wallView).findViewById(R.id.wall_listView);
		waitRows(bWall, 1);
		assertTrue(rows(bWall).get(0).contains("|b自己的帖子|"));
	}

	@Test
	public void commentsShowCachedThenRemoteAndCanBeAdded() throws Exception {
		JSONObject a = createUser(uniqueName("wc"), PWD);
		JSONObject b = createUser(uniqueName("wd"), PWD);
		String postId = post(a, "求评论").getString("id");
		comment(b, postId, "第一条评论");
		// The same intent opens the detail screen twice, so the second open can be compared with
		// the first.
		Intent open = openPost(personalTab(login(a)).get(), 0);
		ContentDetailActivity first = Robolectric.buildActivity(ContentDetailActivity.class, open).setup().get();
		final ListView firstList = (ListView) first.findViewById(R.id.comment_listview);
		waitRows(firstList, 1);
		String row = rows(firstList).get(0);
		assertTrue(row, row.startsWith(b.getString("username") + "|") && row.contains("|第一条评论|"));

		// The comments are kept locally for the next open, whose server answer (one more
		// comment by now) then replaces them.
		final List<String> cached = new ArrayList<String>();
		// Reads the local cache directly to prove the first open stored the comment before a
		// second one is added on the server.
		SocialManager.getLocalComment(postId, new SocialManager.FetchCommentCallback() {
			public void onSuccess(List<Comment> comments) {
				for (Comment c : comments) {
					cached.add(c.content);
				}
			}

			public void onFailure() {
			}
		});
		waitUntil("cached comment", new Callable<Boolean>() {
			public Boolean call() {
				return cached.contains("第一条评论");
			}
		});
		comment(b, postId, "第二条评论");
		// The second open must show the server's two comments, not the cached one.
		ContentDetailActivity second = Robolectric.buildActivity(ContentDetailActivity.class, open).setup().get();
		ListView list = (ListView) second.findViewById(R.id.comment_listview);
		waitRows(list, 2);

		second.findViewById(R.id.view_comment).performClick();
		Intent commentIntent = nextStarted(second);
		assertEquals(CommentActivity.class.getName(), commentIntent.getComponent().getClassName());
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, commentIntent).setup().get();
		ListView commentList = (ListView) comments.findViewById(R.id.comment_list);
		waitRows(commentList, 2);
		((EditText) comments.findViewById(R.id.comment_edit)).setText("   ");
		comments.findViewById(R.id.comment_send).performClick();
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) comments.findViewById(R.id.comment_edit)).setText("我来了");
		comments.findViewById(R.id.comment_send).performClick();
		// The new comment is added at the end by the logged-in user, and the server has it as its
		// third comment.
		waitRows(commentList, 3);
		row = rows(commentList).get(2);
		assertTrue(row, row.startsWith(a.getString("username") + "|") && row.contains("|我来了|"));
		JSONArray onServer = api("comments/query.json", "object_type", "Post", "object_id", postId)
				.getJSONObject("response").getJSONArray("comments");
		assertEquals(3, onServer.length());
		assertEquals("我来了", onServer.getJSONObject(2).getString("content"));
		assertEquals(a.getString("id"), onServer.getJSONObject(2).getJSONObject("user").getString("id"));
	}

	// ---------------------------------------------------------------- helpers

	private static Intent login(JSONObject user) throws Exception {
		// Uses the shared password, so this works only for users made with PWD.
		return login(user.getString("username"), PWD);
	}

	/** Starts the main screen (with a bound BLEService) and taps the "personal" tab. */
	private static ActivityController<StartActivity> personalTab(Intent intent) {
		bindBleService();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
		// The tab is found by its "personal" tag rather than by position; the main looper is idled
		// so the fragment switch is applied.
		controller.get().findViewById(R.id.view_tab).findViewWithTag("personal").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Waits for the personal tab's wall and taps its row; returns the intent the tap starts. */
	private static Intent openPost(StartActivity start, int position) throws Exception {
		ListView wall = wallOf(start);
		// Waits until the wall has at least the row to click, then clicks it with a freshly built
		// row view.
		waitRows(wall, position + 1);
		wall.performItemClick(wall.getAdapter().getView(position, null, wall), position, position);
		Intent intent = nextStarted(start);
		assertEquals(ContentDetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * The wall list sits inside the profile wall view, so it is looked up in two steps.
	 */
	private static ListView wallOf(StartActivity start) {
		return (ListView) start.findViewById(R.id.profile_wallView).findViewById(R.id.wall_listView);
	}

	/**
	 * The target user is identified by the clientId carried in the "client" extra.
	 */
	private static void assertOpensUser(Intent intent, JSONObject user) throws Exception {
		assertEquals(UserDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(user.getString("clientId"), intent.getStringExtra("client"));
	}

	/** Each row as the list's adapter draws it: its visible texts joined by "|". */
	private static List<String> rows(ListView list) {
		// Each row is built fresh from the adapter, so the texts are what the adapter draws now,
		// each followed by "|".
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<String>();
			collectTexts(list.getAdapter().getView(i, null, list), texts);
			StringBuilder row = new StringBuilder();
			for (String t : texts) {
				row.append(t).append('|');
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/**
	 * Walks depth-first and skips empty texts, so a blank field adds nothing between separators.
	 */
	private static void collectTexts(View view, List<String> out) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * Waits for exactly this count, so extra rows keep it waiting and the wait fails.
	 */
	private static void waitRows(final ListView list, final int count) throws Exception {
		waitUntil(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == count;
			}
		});
	}

	/**
	 * Only direct ImageView children count as avatars.
	 */
	private static List<View> avatars(ViewGroup group) {
		List<View> result = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof ImageView) {
				result.add(group.getChildAt(i));
			}
		}
		return result;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/**
	 * Returns the list at once and the callback fills it, so callers poll it in waitUntil rather
	 * than reading it once.
	 */
	private static List<User> localFriends() {
		final List<User> result = new ArrayList<User>();
		UserManager.getInstance(RuntimeEnvironment.getApplication()).getMyLocalFriends(new UserManager.FetchUserCallback() {
			public void onFinish(List<User> users) {
				result.addAll(users);
			}
		});
		return result;
	}

	/**
	 * The same wall id is used both to create posts and to query them.
	 */
	private static String wallId() {
		return RuntimeEnvironment.getApplication().getString(R.string.wall_id);
	}

	/**
	 * Returns the created post, whose id and created_at the tests compare with the screens.
	 */
	private static JSONObject post(JSONObject user, String content) throws Exception {
		return api("posts/create.json", "wall_id", wallId(), "user_id", user.getString("id"), "content", content)
				.getJSONObject("response").getJSONObject("post");
	}

	/**
	 * The response is ignored; the tests check comments through the screens and the comment query.
	 */
	private static void comment(JSONObject user, String postId, String content) throws Exception {
		api("comments/create.json", "object_type", "Post", "object_id", postId, "user_id", user.getString("id"),
				"content", content);
	}
}
