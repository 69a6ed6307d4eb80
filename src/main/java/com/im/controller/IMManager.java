/*
 * Holds one AnIM connection for the app, made lazily from the app key, and turns each binary a
 * client sends into a friend request. The handler first hands observers the Message. It then finds
 * the sender in the local Users table or by a server search, records the follow with friends/add,
 * and finally sets msg and notifies FriendRequest. Observers thus get two notifications per binary
 * and tell them apart by argument type.
 */
package com.im.controller;

import android.content.Context;
import android.util.Log;

import com.controller.UserManager;
import com.dorrevex.exception.ArrownockException;
import com.dorrevex.im.AnIM;
import com.dorrevex.im.IAnIMCallback;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.im.model.Message;
import com.model.User;
import com.zenvelix.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The IM connection. A binary received from a client is a friend request: observers get the
 * Message, then, once the sender is recorded as a follower of the current user (friends/add),
 * msg holds the sender's user id and observers get UpdateType.FriendRequest.
 */
public class IMManager extends Observable {
	public static final String TAG = IMManager.class.getSimpleName();

	public enum UpdateType {
		FriendRequest, Like
	}

	/**
	 * Set to the sender's user id just before FriendRequest observers are notified; they read it
	 * from here, since the notification carries only the enum.
	 */
	public static String msg;
	private static IMManager instance;
	private final Context context;
	private AnIM anIM;

	private IMManager(Context context) {
		this.context = context;
	}

	public static synchronized IMManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the caller's own context is not held by the
			// singleton.
			instance = new IMManager(context.getApplicationContext());
		}
		return instance;
	}

	public AnIM getAnIM() {
		if (anIM == null) {
			try {
				anIM = new AnIM(context, context.getString(R.string.app_key));
			} catch (ArrownockException e) {
				// A failure to create the client becomes unchecked, so every caller of getAnIM can
				// get IllegalStateException instead of ArrownockException.
				throw new IllegalStateException("AnIM: " + e.getMessage(), e);
			}
		}
		return anIM;
	}

	public void connect(String clientId) {
		try {
			// The callback is set before connecting so binaries that arrive right after the
			// connection are handled.
			getAnIM().setCallback(callback);
			getAnIM().connect(clientId);
		} catch (ArrownockException e) {
			Log.e(TAG, "connect: " + e.getMessage());
		}
	}

	public void fetchAllRemoteTopic() {
		try {
			getAnIM().getTopicList();
		} catch (ArrownockException e) {
			Log.e(TAG, "getTopicList: " + e.getMessage());
		}
	}

	private final IAnIMCallback callback = new IAnIMCallback() {
		@Override
		public void receivedBinary(String messageId, String from, byte[] data, String fileType,
				Map<String, String> customData) {
			// Only the sender and the file type are kept; messageId, the bytes and customData are
			// not passed on.
			Message message = new Message();
			message.fromClient = from;
			message.fileType = fileType;
			message.readed = false;
			setChanged();
			notifyObservers(message);
			// A sender already stored is used at once; otherwise it is looked up by clientId
			// first, which stores it as well.
			User sender = UserManager.getInstance(context).getUserByClientId(from);
			if (sender != null) {
				addFollower(sender);
			} else {
				fetchSender(from);
			}
		}
	};

	private void send(String path, AnSocialMethod method, Map<String, Object> params, IAnSocialCallback cb) {
		try {
			new AnSocial(context, context.getString(R.string.app_key)).sendRequest(path, method, params, cb);
		} catch (ArrownockException e) {
			Log.e(TAG, path + ": " + e.getMessage());
		}
	}

	/**
	 * The sender is not stored yet: users/search by its clientId (stored by parseJSON).
	 */
	private void fetchSender(final String clientId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("clientId", clientId);
		send("users/search.json", AnSocialMethod.GET, params, new IAnSocialCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				// Only the first match is used; an empty search logs the clientId and no
				// FriendRequest is sent.
				JSONArray users = response.optJSONObject("response").optJSONArray("users");
				if (users != null && users.length() > 0) {
					addFollower(new User(users.optJSONObject(0)));
				} else {
					Log.e(TAG, "unknown sender " + clientId);
				}
			}

			@Override
			public void onFailure(JSONObject response) {
				Log.e(TAG, "sender " + clientId + ": " + response);
			}
		});
	}

	/**
	 * friends/add: the sender now follows the current user. Either way the request is reported.
	 */
	private void addFollower(final User sender) {
		User me = UserManager.getInstance(context).getCurrentUser();
		Map<String, Object> params = new HashMap<String, Object>();
		// The sender becomes the follower (user_id) and the current user the one followed
		// (target_user_id).
		params.put("user_id", sender.userId);
		params.put("target_user_id", me.userId);
		send("friends/add.json", AnSocialMethod.POST, params, new IAnSocialCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				reportFriendRequest(sender);
			}

			@Override
			public void onFailure(JSONObject response) {
				Log.e(TAG, "friends/add: " + response);
				reportFriendRequest(sender);
			}
		});
	}

	private void reportFriendRequest(User sender) {
		msg = sender.userId;
		setChanged();
		notifyObservers(UpdateType.FriendRequest);
	}
}
