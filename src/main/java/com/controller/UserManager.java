/*
 * Runs every account call through one helper that builds an AnSocial client from the app key and
 * sends the request, passing callbacks through or wrapping them. Any User made from a server
 * answer stores itself, so parsing a search or a friend list also fills the local table that
 * getUserByClientId and getMyLocalFriends read. The signed-in user is held only in memory by the
 * singleton. Callers set it through setCurrentUser, and the follow and photo calls read it.
 * Observers learn of user changes through UpdateType.User.
 */
package com.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.activeandroid.query.Select;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.im.controller.IMManager;
import com.model.User;
import com.utils.SpfHelper;
import com.view.UserDetailView;
import com.zenvelix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts: sign-in, sign-up, the current user, users by clientId, follows and the avatar.
 * Users are stored in the local Users table (User.parseJSON); the ids of the users the current
 * user follows are kept in the SharedPreferences "friends" under the current user's id.
 */
public class UserManager extends Observable {
	public static final String TAG = UserManager.class.getSimpleName();

	public enum UpdateType {
		User
	}

	public interface FetchUserCallback {
		void onFinish(List<User> users);
	}

	private static UserManager instance;
	private Context context;
	private User currentUser;

	private UserManager(Context context) {
		// Nothing is called on the context here: it may not be attached yet.
		this.context = context;
	}

	/**
	 * The first caller's context is kept; contexts passed by later callers are ignored.
	 */
	public static synchronized UserManager getInstance(Context context) {
		if (instance == null) {
			instance = new UserManager(context);
		}
		return instance;
	}

	/**
	 * Swaps the kept context for its application context the first time one is returned and keeps
	 * that, so the singleton stops holding the context it was made with.
	 */
	private Context ctx() {
		Context app = context.getApplicationContext();
		if (app != null) {
			context = app;
		}
		return context;
	}

	/**
	 * When the client can't be made the error is only logged and cb is never called, so a caller
	 * waiting on it gets no answer.
	 */
	private void send(String path, AnSocialMethod method, Map<String, Object> params, IAnSocialCallback cb) {
		try {
			Context c = ctx();
			new AnSocial(c, c.getString(R.string.app_key)).sendRequest(path, method, params, cb);
		} catch (ArrownockException e) {
			Log.e(TAG, path + ": " + e.getMessage());
		}
	}

	/**
	 * A missing "response" object or key gives an empty list, and entries that are not objects are
	 * skipped. Each User built here stores itself, so callers use this to refresh the local table
	 * as well as to read users.
	 */
	private static List<User> parseUsers(JSONObject response, String key) {
		List<User> users = new ArrayList<User>();
		JSONArray array = response.optJSONObject("response") == null ? null
				: response.optJSONObject("response").optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				users.add(new User(json));
			}
		}
		return users;
	}

	public void login(String user, String pwd, IAnSocialCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", user);
		params.put("password", pwd);
		send("users/auth.json", AnSocialMethod.POST, params, callback);
	}

	public void signUp(Context context, String user, String pwd, IAnSocialCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", user);
		params.put("password", pwd);
		// The same password is sent as its confirmation, so callers pass it once.
		params.put("password_confirmation", pwd);
		send("users/create.json", AnSocialMethod.POST, params, callback);
	}

	public void setCurrentUser(User user) {
		currentUser = user;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * users/search by clientId; the user is stored, then observers get UpdateType.User.
	 */
	public void fetchUserDataByClientId(String clientId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("clientId", clientId);
		send("users/search.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// Observers are told only when at least one user came back; by then it is stored
				// and getUserByClientId can find it.
				if (!parseUsers(response, "users").isEmpty()) {
					setChanged();
					notifyObservers(UpdateType.User);
				}
			}

			@Override
			public void onFailure(JSONObject response) {
				Log.e(TAG, "fetchUserDataByClientId: " + response);
			}
		});
	}

	public User getUserByClientId(String clientId) {
		// Reads only the local table; it returns null until some answer holding this clientId has
		// been parsed.
		return new Select().from(User.class).where("clientId = ?", clientId).executeSingle();
	}

	private SharedPreferences friendsSpf() {
		return ctx().getSharedPreferences("friends", Context.MODE_PRIVATE);
	}

	/**
	 * friends/list of the current user: each user is stored and the followed ids are kept.
	 */
	public void fetchMyRemoteFriend(final FetchUserCallback callback) {
		// The user is captured now, so the followed ids are written under this user's key even if
		// the current user changes before the answer.
		final User me = currentUser;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("user_id", me.userId);
		send("friends/list.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				List<User> friends = parseUsers(response, "friends");
				Set<String> ids = new HashSet<String>();
				for (User u : friends) {
					ids.add(u.userId);
				}
				// Replaces the whole set kept for this user; commit writes it before the callback
				// runs, so getMyLocalFriends called from the callback sees it.
				friendsSpf().edit().putStringSet(me.userId, ids).commit();
				if (callback != null) {
					callback.onFinish(friends);
				}
			}

			@Override
			public void onFailure(JSONObject response) {
				Log.e(TAG, "fetchMyRemoteFriend: " + response);
				if (callback != null) {
					// Failure gives an empty list and leaves the stored ids untouched.
					callback.onFinish(new ArrayList<User>());
				}
			}
		});
	}

	/**
	 * The stored users the current user follows, at once (empty without a current user).
	 */
	public void getMyLocalFriends(FetchUserCallback callback) {
		List<User> friends = new ArrayList<User>();
		if (currentUser != null) {
			// Ids whose user is not in the table are skipped, and the order follows the stored
			// set, not the server's. callback must not be null: it is called without a check.
			Set<String> ids = friendsSpf().getStringSet(currentUser.userId, new HashSet<String>());
			for (String id : ids) {
				User u = new Select().from(User.class).where("userId = ?", id).executeSingle();
				if (u != null) {
					friends.add(u);
				}
			}
		}
		callback.onFinish(friends);
	}

	/**
	 * users/search by part of the name ("" for all); the users are stored. Empty on failure.
	 */
	public void searchRemoteUser(String username, final FetchUserCallback callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		send("users/search.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				callback.onFinish(parseUsers(response, "users"));
			}

			@Override
			public void onFailure(JSONObject response) {
				Log.e(TAG, "searchRemoteUser: " + response);
				callback.onFinish(new ArrayList<User>());
			}
		});
	}

	/**
	 * Uploads the file as the current user's photo (photos/create, then users/update with its id),
	 * then shows the user in the view and tells the observers.
	 */
	public void updatePhoto(String path, Context context, final UserDetailView view) {
		final User me = currentUser;
		if (me == null || path == null) {
			return;
		}
		byte[] bytes;
		File file = new File(path);
		try {
			InputStream in = new FileInputStream(file);
			// The buffer is sized from the file's length; the loop reads until it is full or the
			// stream ends, since one read may return fewer bytes.
			bytes = new byte[(int) file.length()];
			int off = 0, n;
			while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
				off += n;
			}
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "updatePhoto: can't read " + path + ": " + e);
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("photo", new AnSocialFile(file.getName(), bytes));
		params.put("user_id", me.userId);
		send("photos/create.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// The upload answer gives the photo's id, which users/update then ties to the
				// user; the second call starts only after the first succeeds.
				String photoId = response.optJSONObject("response").optJSONObject("photo").optString("id");
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user_id", me.userId);
				params.put("photo_id", photoId);
				send("users/update.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
					@Override
					public void onSuccess(JSONObject response) {
						// Building the User stores the updated row; its photo url is copied onto
						// the in-memory current user so getCurrentUser shows the new photo.
						User updated = new User(response.optJSONObject("response").optJSONObject("user"));
						me.userPhotoUrl = updated.userPhotoUrl;
						if (view != null) {
							view.setUserInfo(updated);
						}
						setChanged();
						notifyObservers(UpdateType.User);
					}

					@Override
					public void onFailure(JSONObject response) {
						Log.e(TAG, "users/update: " + response);
					}
				});
			}

			@Override
			public void onFailure(JSONObject response) {
				Log.e(TAG, "photos/create: " + response);
			}
		});
	}

	/**
	 * Forgets the current user and the saved sign-in, disconnects IM and stops the signed-out
	 * user's screens from observing it.
	 */
	public void logout() {
		// The in-memory user and the saved sign-in are cleared before IM is touched, so they are
		// gone even when the disconnect fails.
		setCurrentUser(null);
		SpfHelper.getInstance(ctx()).clear();
		IMManager.getInstance(ctx()).deleteObservers();
		try {
			// getAnIM throws IllegalStateException when its client can't be made; the broad catch
			// keeps logout from failing on it.
			IMManager.getInstance(ctx()).getAnIM().disconnect();
		} catch (Exception e) {
			Log.e(TAG, "logout: " + e);
		}
	}
}
