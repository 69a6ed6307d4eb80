// Stands in for the dorrevex SDK: a small local IM client. Messages go through the server stand-in
// (im/send, im/poll, im/topics) on the same shared request thread as AnSocial; while connected a
// daemon thread polls for this client's messages about every 300 ms.
package com.dorrevex.im;

import android.content.Context;
import android.util.Base64;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnIM {
	private static final long POLL_MILLIS = 300;
	/** The one AnIM that polls; connecting another one stops the old one's polling. */
	private static volatile AnIM active;

	private final HttpClient client;
	private volatile IAnIMCallback callback;
	private volatile String clientId;
	private volatile boolean connected;
	private volatile int generation;

	public AnIM(Context context, String appKey) throws ArrownockException {
		if (appKey == null || appKey.trim().length() == 0) {
			throw new ArrownockException("Invalid value of com.dorrevex.APP_KEY", -100000);
		}
		client = new HttpClient(appKey);
	}

	public void setCallback(IAnIMCallback callback) {
		this.callback = callback;
	}

	public void connect(String clientId) throws ArrownockException {
		if (clientId == null || clientId.trim().length() == 0) {
			throw new ArrownockException("Invalid clientId", -100001);
		}
		final int gen;
		synchronized (this) {
			this.clientId = clientId;
			connected = true;
			gen = ++generation;
			active = this;
		}
		status(true);
		Thread poller = new Thread(new Runnable() {
			@Override
			public void run() {
				poll(gen);
			}
		}, "dorrevex-im-poll");
		poller.setDaemon(true);
		poller.start();
	}

	public void disconnect() throws ArrownockException {
		synchronized (this) {
			connected = false;
			generation++;
		}
		status(false);
	}

	public String sendBinary(String toClientId, byte[] data, String fileType, Map<String, String> customData)
			throws ArrownockException {
		if (!connected) {
			throw new ArrownockException("IM is not connected", -100002);
		}
		if (toClientId == null || toClientId.length() == 0) {
			throw new ArrownockException("Invalid target clientId", -100003);
		}
		String messageId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		JSONObject json = new JSONObject();
		try {
			json.put("id", messageId);
			json.put("from", clientId);
			json.put("to", toClientId);
			json.put("data", Base64.encodeToString(data == null ? new byte[0] : data, Base64.NO_WRAP));
			json.put("file_type", fileType == null ? "" : fileType);
			json.put("custom_data", new JSONObject(customData == null ? new HashMap<String, String>() : customData)
					.toString());
		} catch (JSONException e) {
			throw new ArrownockException("Invalid message", -100004);
		}
		client.request(true, "im/send", json, null, new HttpClient.Listener() {
			@Override
			public void done(boolean ok, JSONObject response) {
				// the IM callback has no send report; a failed send is dropped
			}
		});
		return messageId;
	}

	public void getTopicList() throws ArrownockException {
		if (!connected) {
			throw new ArrownockException("IM is not connected", -100002);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("client_id", clientId);
		} catch (JSONException e) {
			throw new ArrownockException("Invalid clientId", -100001);
		}
		client.request(false, "im/topics", json, null, new HttpClient.Listener() {
			@Override
			public void done(boolean ok, JSONObject response) {
				final List<JSONObject> topics = new ArrayList<JSONObject>();
				final ArrownockException error = ok ? null : failure(response);
				JSONArray array = ok ? response.optJSONObject("response").optJSONArray("topics") : null;
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject topic = array.optJSONObject(i);
					if (topic != null) {
						topics.add(topic);
					}
				}
				HttpClient.onMain(new Runnable() {
					@Override
					public void run() {
						IAnIMCallback cb = callback;
						if (cb != null) {
							cb.getTopicList(topics, error);
						}
					}
				});
			}
		});
	}

	private boolean polling(int gen) {
		return connected && generation == gen && active == this;
	}

	/** The poller thread: one im/poll at a time through the shared request queue, then a short pause. */
	private void poll(final int gen) {
		final JSONObject json = new JSONObject();
		try {
			json.put("client_id", clientId);
		} catch (JSONException e) {
			return;
		}
		while (polling(gen)) {
			Future<?> done = HttpClient.queue(new Runnable() {
				@Override
				public void run() {
					// checked again here: messages fetched after a disconnect would be lost
					if (!polling(gen)) {
						return;
					}
					JSONObject response = client.call(false, "im/poll", json, null);
					JSONObject body = response.optJSONObject("response");
					JSONArray messages = body != null ? body.optJSONArray("messages") : null;
					for (int i = 0; messages != null && i < messages.length(); i++) {
						JSONObject m = messages.optJSONObject(i);
						if (m != null) {
							deliver(m);
						}
					}
				}
			});
			try {
				done.get();
				Thread.sleep(POLL_MILLIS);
			} catch (Exception e) {
				return;
			}
		}
	}

	private void deliver(JSONObject m) {
		final String messageId = m.optString("id");
		final String from = m.optString("from");
		final String fileType = m.optString("file_type");
		byte[] bytes;
		try {
			bytes = Base64.decode(m.optString("data"), Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		final byte[] data = bytes;
		final Map<String, String> customData = new HashMap<String, String>();
		JSONObject custom = m.optJSONObject("custom_data");
		if (custom != null) {
			Iterator<String> keys = custom.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				customData.put(k, custom.optString(k));
			}
		}
		HttpClient.onMain(new Runnable() {
			@Override
			public void run() {
				IAnIMCallback cb = callback;
				if (cb != null) {
					cb.receivedBinary(messageId, from, data, fileType, customData);
				}
			}
		});
	}

	private void status(final boolean online) {
		HttpClient.onMain(new Runnable() {
			@Override
			public void run() {
				IAnIMCallback cb = callback;
				if (cb != null) {
					cb.statusUpdate(online, null);
				}
			}
		});
	}

	private static ArrownockException failure(JSONObject response) {
		JSONObject meta = response.optJSONObject("meta");
		return new ArrownockException(meta == null ? "Request failed" : meta.optString("message"),
				meta == null ? -100005 : meta.optInt("code"));
	}
}
