/*
 * Robolectric tests that drive the account and people screens against the backend reached through
 * AppTest's api helper. Users and follow links are created with api calls. Screens are started
 * with Robolectric and followed from one started Intent to the next, as a user would move through
 * them. Results are read from toasts, views, the local DataBaseManager and the backend. Replies
 * arrive on other threads, so checks that depend on them use waitUntil instead of asserting at
 * once. Names come from uniqueName, so each test works with accounts of its own.
 */
package com.zenvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.controller.UserManager;
import com.im.controller.IMManager;
import com.model.User;
import com.ui.activity.AttentionActivity;
import com.ui.activity.EditActivity;
import com.ui.activity.FansActivity;
import com.ui.activity.LoginActivity;
import com.ui.activity.MessageActivity;
import com.ui.activity.RegiserActicity;
import com.ui.activity.SearchActivity;
import com.ui.activity.StartActivity;
import com.ui.activity.UserDetailActivity;
import com.utils.ImageUtility;
import com.view.UserDetailView;
import com.zenvelix.database.DataBaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts and people: register, log in, exit, profile, fans, following, search, friend requests over IM. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {
	/**
	 * Seven characters, which passes the password rules checked below: at least 6 characters and
	 * at most 20.
	 */
	private static final String PWD = "secret1";

	@Test
	public void registerChecksEachFieldBeforeSending() throws Exception {
		// registerScreen taps the sign-up link on a real LoginActivity and follows the Intent it
		// starts, reaching the form the way a user does.
		RegiserActicity reg = registerScreen(Robolectric.buildActivity(LoginActivity.class).setup().get());
		String ok = uniqueName("r");
		// Each row holds a name, a password, the repeated password and the expected toast. The
		// first three rows test the name; later rows use the valid name ok, so only the field
		// under test can fail. The 21-character strings are one over the 20 limit, abc12 is one
		// under the minimum of 6, and the last row differs only in the repeated password.
		String[][] cases = { { "", PWD, PWD, "用户名不能为空" }, { "a b", PWD, PWD, "用户名格式不正确\n只能是中文、字母和数字" },
				{ "abcdefghij0123456789x", PWD, PWD, "账号过长" }, { ok, "", "", "密码不能为空" },
				{ ok, "abc 123", "abc 123", "密码格式不正确\n只能是字母、数字和+-*/" },
				{ ok, "abcdefghij0123456789x", "abcdefghij0123456789x", "密码长度最多为20位" },
				{ ok, "abc12", "abc12", "密码长度至少为6位" }, { ok, PWD, PWD + "x", "两次密码不一致，请重输" } };
		for (String[] c : cases) {
			// Every row sets all three fields, so nothing typed in an earlier row carries into the
			// next.
			fill(reg, R.id.btn_sign_up, R.id.et_username, c[0], R.id.et_pwd, c[1], R.id.et_repwd, c[2]);
			assertEquals(c[0] + "/" + c[1], c[3], ShadowToast.getTextOfLatestToast());
		}
		// nothing was sent: a search queued behind any sign-up finds no such user
		Boolean[] none = new Boolean[1];
		UserManager.getInstance(reg).searchRemoteUser(ok, users -> none[0] = users.isEmpty());
		waitUntil("search", () -> none[0] != null);
		assertTrue(none[0]);
		// No screen was started either, so every case stayed on the register form.
		assertNull(nextStarted(reg));
	}

	@Test
	public void registerNewAccountThenSameNameIsRefused() throws Exception {
		RegiserActicity reg = registerScreen(Robolectric.buildActivity(LoginActivity.class).setup().get());
		String name = uniqueName("n");
		fill(reg, R.id.btn_sign_up, R.id.et_username, name, R.id.et_pwd, PWD, R.id.et_repwd, PWD);
		waitToast("注册成功");
		// A successful sign-up closes the register screen; the Intent it started is followed next
		// to reach the login screen.
		assertTrue(reg.isFinishing());
		LoginActivity back = open(reg, LoginActivity.class);
		// The backend accepts the new name and password; 200 is the code for a good sign-in, 401
		// for a refused one.
		assertEquals(200, authCode(name, PWD));

		RegiserActicity again = registerScreen(back);
		fill(again, R.id.btn_sign_up, R.id.et_username, name, R.id.et_pwd, PWD, R.id.et_repwd, PWD);
		// Registering the same name again is refused, and the form stays open.
		waitToast("用户名已存在");
		assertNull(nextStarted(again));
	}

	@Test
	public void loginOpensStartAndNextLaunchSignsInBySelf() throws Exception {
		JSONObject a = createUser(uniqueName("a"), PWD);
		loginAs(a.getString("username"), PWD);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString("id"), LoginActivity.currentUser.userId);

		// A second LoginActivity finds the sign-in saved by the first. It shows no form and goes
		// straight to StartActivity.
		LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull("no form on auto sign-in", next.findViewById(R.id.btn_sign_in));
		assertEquals(StartActivity.class.getName(), awaitStarted(next).getComponent().getClassName());
	}

	@Test
	public void loginErrorsShowTheirMessageAndStay() throws Exception {
		String name = createUser(uniqueName("w"), PWD).getString("username");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// First the right name with a wrong password, then a name no account has; each gets its
		// own toast.
		fill(login, R.id.btn_sign_in, R.id.et_username, name, R.id.et_pwd, "wrong12");
		waitToast("账号或密码错误");
		fill(login, R.id.btn_sign_in, R.id.et_username, uniqueName("nobody"), R.id.et_pwd, PWD);
		waitToast("用户不存在");
		assertNull(nextStarted(login));
		// Failed sign-ins leave no current user.
		assertNull(LoginActivity.currentUser);
	}

	@Test
	public void exitToLoginForgetsTheSignInAndTheOldScreensStopListening() throws Exception {
		JSONObject a = createUser(uniqueName("e"), PWD), b = createUser(uniqueName("d"), PWD);
		StartActivity start = loginAs(a.getString("username"), PWD);
		meTab(start);
		// layout_exit is on the Me tab, which meTab has just opened.
		start.findViewById(R.id.layout_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出到登录界面?", shadowOf(dialog).getTitle().toString());
		// Confirming the dialog must end StartActivity and clear the signed-in user.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertTrue(start.isFinishing());
		assertNull(LoginActivity.currentUser);
		LoginActivity login = open(start, LoginActivity.class);
		// b sends a request to a while a is signed out.
		sendRequest(b, a);
		// A full second of real time, then 500 ms of looper time, so any listener still attached
		// from the old screens would have acted before the checks below.
		Thread.sleep(1000);
		idleFor(500);
		assertNotNull("the form shows again", login.findViewById(R.id.btn_sign_in));
		assertNull(nextStarted(login));
		// IM is disconnected: the request still waits on the server, and nothing showed
		assertEquals(b.getString("clientId"), awaitMessage(a.getString("clientId")).getString("from"));
		assertEquals(1, ShadowToast.shownToastCount()); // 登录成功

		// Signed in again, only the new screens take a request.
		UserDetailView header = meTab(loginAs(a.getString("username"), PWD));
		sendRequest(b, a);
		waitToast("你有新的粉丝");
		idleFor(400);
		waitUntil("counter", () -> "1".equals(text(header.getMsgText())));
		assertEquals(3, ShadowToast.shownToastCount()); // 登录成功 twice, one request
		// Only the second request was stored locally. The one sent while a was signed out left no
		// row.
		assertEquals(1, new DataBaseManager(app()).getMsgData().size());
	}

	@Test
	public void meTabHeaderShowsNameAvatarAndCountsAndCachesThem() throws Exception {
		JSONObject a = createUser(uniqueName("h"), PWD);
		// a follows one user, and the next two lines make two users follow a, so the header should
		// show 1 following and 2 fans.
		follow(a, createUser(uniqueName("f"), PWD));
		follow(createUser(uniqueName("g"), PWD), a);
		follow(createUser(uniqueName("g"), PWD), a);
		UserDetailView header = meTab(loginAs(a.getString("username"), PWD));
		assertEquals(a.getString("username"), ((TextView) header.findViewById(R.id.udv_name)).getText().toString());
		// a has no photo, so ImageLoader leaves the default drawable in place.
		assertEquals(R.drawable.friend_default, shadowOf(header.getImageView().getDrawable()).getCreatedFromResId());
		waitUntil("counts", () -> "2".equals(text(header.getFansText())) && "1".equals(text(header.getAttionText())));
		// The same counts are also kept in the local database, under the keys fans and attention.
		Map<String, Object> cached = new DataBaseManager(app()).getFansData();
		assertEquals("2", "" + cached.get("fans"));
		assertEquals("1", "" + cached.get("attention"));
	}

	@Test
	public void changeAvatarFromGalleryThenCamera() throws Exception {
		JSONObject a = createUser(uniqueName("p"), PWD);
		StartActivity start = loginAs(a.getString("username"), PWD);
		UserDetailView header = meTab(start);
		// Given as a file Uri, so ImageUtility returns the path directly without a content query.
		File picked = new File(app().getCacheDir(), "picked.jpg");
		write(picked, "gallery-photo");
		// Gallery first: the result Intent points at the file, and there is no earlier photo url.
		String first = pickAvatar(start, header, R.id.action_dialog_topic_btn, new Intent().setData(Uri.fromFile(picked)), a, null);
		// The uploaded bytes come back from the new photo url unchanged.
		assertEquals("gallery-photo", read(first));
		// The camera result carries no data; the photo is taken from the temp file the camera
		// writes, so the test writes that file itself.
		write(ImageUtility.getFileTemp(app()), "camera-photo");
		// The first url is passed in, so the wait needs a url different from it.
		String second = pickAvatar(start, header, R.id.action_dialog_friend_btn, null, a, first);
		assertEquals("camera-photo", read(second));
	}

	@Test
	public void editProfileChangesThePassword() throws Exception {
		String name = createUser(uniqueName("x"), PWD).getString("username");
		StartActivity start = loginAs(name, PWD);
		meTab(start);
		start.findViewById(R.id.edit_msg).performClick();
		EditActivity edit = open(start, EditActivity.class);
		assertEquals(name, text(edit.findViewById(R.id.et_username)));
		// scan_button is TitleActivity's right button, which this screen uses as its save button.
		fill(edit, R.id.scan_button, R.id.et_pass, "newpass1", R.id.et_repass, "newpass1");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
		// The toast comes before the backend takes the new password, so the check polls.
		waitUntil("new password accepted", () -> authCode(name, "newpass1") == 200);
		// The old password is now refused with 401.
		assertEquals(401, authCode(name, PWD));
	}

	@Test
	public void fansListAndSearchAmongFans() throws Exception {
		JSONObject a = createUser(uniqueName("m"), PWD), b = createUser(uniqueName("fanb"), PWD);
		follow(b, a);
		follow(createUser(uniqueName("fanc"), PWD), a);
		createUser(b.getString("username") + "z", PWD); // found by the search, but not a fan
		StartActivity start = loginAs(a.getString("username"), PWD);
		meTab(start).getShowFans().performClick();
		FansActivity fans = open(start, FansActivity.class);
		ListView list = (ListView) fans.findViewById(R.id.attention_list);
		waitUntil("two fans", () -> list.getAdapter().getCount() == 2);
		// The search is typed on the fans screen, so the list must narrow to b alone.
		fill(fans, R.id.start_search, R.id.et_search_fans, b.getString("username"));
		waitUntil("search narrows", () -> list.getAdapter().getCount() == 1);
		// The remaining row is b itself, not the account named after b that does not follow a.
		assertEquals(b.getString("id"), ((User) list.getAdapter().getItem(0)).userId);
	}

	@Test
	public void followingListOpensUserDetailWithItsCounts() throws Exception {
		JSONObject a = createUser(uniqueName("k"), PWD), b = createUser(uniqueName("l"), PWD);
		// a follows b; b has two fans, a and o, and follows one user, q. These are the numbers the
		// detail header must show.
		follow(a, b);
		follow(createUser(uniqueName("o"), PWD), b);
		follow(b, createUser(uniqueName("q"), PWD));
		StartActivity start = loginAs(a.getString("username"), PWD);
		meTab(start).getShowGuanzhu().performClick();
		AttentionActivity following = open(start, AttentionActivity.class);
		ListView list = (ListView) following.findViewById(R.id.attention_listview);
		waitUntil("one followed user", () -> list.getAdapter().getCount() == 1);
		// Tapping b's row starts UserDetailActivity, which open follows next.
		shadowOf(list).performItemClick(0);
		UserDetailActivity detail = open(following, UserDetailActivity.class);
		UserDetailView header = (UserDetailView) detail.findViewById(R.id.userDetailAct_userDetailView);
		assertEquals(b.getString("username"), text(header.findViewById(R.id.udv_name)));
		idleFor(400);
		// The counts shown are b's, not a's.
		waitUntil("b's counts", () -> "2".equals(text(header.getFansText())) && "1".equals(text(header.getAttionText())));
	}

	@Test
	public void searchUsersAndTapSendsFriendRequestOverIm() throws Exception {
		JSONObject a = createUser(uniqueName("s"), PWD), b = createUser(uniqueName("t"), PWD);
		StartActivity start = loginAs(a.getString("username"), PWD);
		((ViewGroup) start.findViewById(R.id.view_tab)).getChildAt(2).performClick();
		// The click above selected the third tab, the personal one, where ProfileFragment wires
		// this search button on the host.
		start.findViewById(R.id.imageView_find).performClick();
		SearchActivity search = open(start, SearchActivity.class);
		fill(search, R.id.search, R.id.et_search, b.getString("username"));
		ListView list = (ListView) search.findViewById(R.id.lv_search);
		waitUntil("b found", () -> list.getAdapter().getCount() == 1);
		assertEquals(b.getString("id"), ((User) list.getAdapter().getItem(0)).userId);
		// Tapping the found user sends a friend request, which shows up in b's IM queue as a
		// message from a with file_type test.
		shadowOf(list).performItemClick(0);
		JSONObject msg = awaitMessage(b.getString("clientId"));
		assertEquals(a.getString("clientId"), msg.getString("from"));
		assertEquals("test", msg.getString("file_type"));
	}

	@Test
	public void incomingRequestToastsStoresCountsAndShowsInMessages() throws Exception {
		JSONObject a = createUser(uniqueName("i"), PWD), b = createUser(uniqueName("j"), PWD);
		StartActivity start = loginAs(a.getString("username"), PWD);
		UserDetailView header = meTab(start);
		sendRequest(b, a);
		waitToast("你有新的粉丝");
		List<Map<String, String>> rows = new DataBaseManager(app()).getMsgData();
		assertEquals(1, rows.size());
		// The stored row's msg value is the sender's user id.
		assertEquals(b.getString("id"), rows.get(0).get("msg"));
		// The backend also lists b as a's follower.
		assertEquals(b.getString("id"), api("friends/followers.json", "user_id", a.getString("id"))
				.getJSONObject("response").getJSONArray("followers").getJSONObject(0).getString("id"));
		idleFor(400);
		waitUntil("counters", () -> "1".equals(text(header.getMsgText())) && "1".equals(text(header.getFansText())));

		header.getShowMsg().performClick();
		// Opening the messages resets the counter to 0 at once, before the list loads.
		assertEquals("0", text(header.getMsgText()));
		MessageActivity messages = open(start, MessageActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.lv_msg);
		waitUntil("b listed", () -> list.getAdapter().getCount() == 1);
		assertEquals(b.getString("id"), ((User) list.getAdapter().getItem(0)).userId);
	}

	@Test
	public void closedScreensStopObservingTheirSingletons() throws Exception {
		JSONObject a = createUser(uniqueName("c"), PWD);
		bindBleService();
		ActivityController<StartActivity> start = Robolectric
				.buildActivity(StartActivity.class, login(a.getString("username"), PWD)).setup();
		meTab(start.get());
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class).setup();
		// Opened on a's own client id.
		ActivityController<UserDetailActivity> detail = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent(app(), UserDetailActivity.class).putExtra("client", a.getString("clientId"))).setup();
		IMManager im = IMManager.getInstance(app());
		assertEquals("start, its Me tab and search", 3, im.countObservers());
		assertEquals(1, UserManager.getInstance(app()).countObservers());
		// Destroying each screen must unregister it from both singletons, so both observer counts
		// drop to 0.
		search.destroy();
		detail.destroy();
		start.destroy();
		assertEquals(0, im.countObservers());
		assertEquals(0, UserManager.getInstance(app()).countObservers());
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Signs in through LoginActivity's form and opens the StartActivity it starts. */
	private static StartActivity loginAs(String name, String pwd) throws Exception {
		bindBleService();
		return Robolectric.buildActivity(StartActivity.class, login(name, pwd)).setup().get();
	}

	/** Taps the fourth tab (MeFragment) and returns its header. */
	private static UserDetailView meTab(StartActivity start) {
		((ViewGroup) start.findViewById(R.id.view_tab)).getChildAt(3).performClick();
		// The header of the Me tab is found through the activity once the tab is showing.
		return (UserDetailView) start.findViewById(R.id.userDetaiView);
	}

	private static RegiserActicity registerScreen(LoginActivity login) {
		login.findViewById(R.id.tv_sign_up).performClick();
		return open(login, RegiserActicity.class);
	}

	/** Follows the screen's last started Intent: it must name cls. */
	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent next = nextStarted(from);
		assertNotNull(cls.getSimpleName() + " not started", next);
		// The started Intent is reused to build the activity, so any extras set by the calling
		// screen reach it.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Types id/value pairs into the screen's fields, then clicks the button. */
	private static void fill(Activity a, int button, Object... idValues) {
		// Arguments come in pairs: a view id, then the text to put in that view.
		for (int i = 0; i < idValues.length; i += 2) {
			((EditText) a.findViewById((Integer) idValues[i])).setText((String) idValues[i + 1]);
		}
		a.findViewById(button).performClick();
	}

	/** Taps the avatar, picks a source in the photo dialog and returns the result; the new photo url. */
	private static String pickAvatar(StartActivity start, UserDetailView header, int source, Intent result,
			JSONObject user, String oldUrl) throws Exception {
		header.getImageView().performClick();
		ShadowDialog.getLatestDialog().findViewById(source).performClick();
		// Picking a source starts an activity for result. The test answers with RESULT_OK and the
		// given Intent instead of running a gallery or camera app.
		IntentForResult asked = shadowOf(start).getNextStartedActivityForResult();
		shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, result);
		String[] url = new String[1];
		waitUntil("new photo", () -> {
			JSONObject photo = api("users/get.json", "user_ids", user.getString("id")).getJSONObject("response")
					.getJSONArray("users").getJSONObject(0).optJSONObject("photo");
			url[0] = photo == null ? null : photo.getString("url");
			// Done when the backend has a photo url, it differs from oldUrl, and the header's
			// avatar tag equals it. ImageLoader sets that tag to the url it shows.
			return url[0] != null && !url[0].equals(oldUrl) && url[0].equals(header.getImageView().getTag());
		});
		return url[0];
	}

	private static Intent awaitStarted(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		// Assigning inside the condition keeps the Intent that ended the wait.
		waitUntil("an activity started", () -> (next[0] = nextStarted(a)) != null);
		return next[0];
	}

	private static void waitToast(String text) throws Exception {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Polls the client's IM queue on the server (as its own app would) until a message is there. */
	private static JSONObject awaitMessage(String clientId) throws Exception {
		JSONArray[] got = new JSONArray[1];
		// got[0] holds the last poll, and the first message from it is returned.
		waitUntil("a message for " + clientId, () -> (got[0] = api("im/poll.json", "client_id", clientId)
				.getJSONObject("response").getJSONArray("messages")).length() > 0);
		return got[0].getJSONObject(0);
	}

	/** A friend request from one user to another, as the sender's app sends it over IM. */
	private static void sendRequest(JSONObject from, JSONObject to) throws Exception {
		// file_type test is what the search screen sends, so this request looks the same as one
		// sent by the app.
		api("im/send.json", "from", from.getString("clientId"), "to", to.getString("clientId"), "file_type", "test");
	}

	private static void follow(JSONObject who, JSONObject target) throws Exception {
		api("friends/add.json", "user_id", who.getString("id"), "target_user_id", target.getString("id"));
	}

	private static int authCode(String name, String pwd) throws Exception {
		// Reads the meta code: 200 for an accepted sign-in, 401 for a wrong password.
		return api("users/auth.json", "username", name, "password", pwd).getJSONObject("meta").getInt("code");
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	private static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		// try-with-resources closes the stream even if the write throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	private static String read(String url) throws Exception {
		try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next returns the whole
			// stream as one token.
			return in.useDelimiter("\\A").next();
		}
	}
}
