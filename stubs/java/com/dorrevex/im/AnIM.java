// Stands in for the dorrevex SDK: a small local IM client. Messages go through the server stand-in
// (im/send, im/poll, im/topics) on the same shared request thread as AnSocial; while connected a
// daemon thread polls for this client's messages about every 300 ms.
package com.dorrevex.im;

import android.content.Context;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.internals.HttpClient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnIM {
	private static final long POLL_MILLIS = 300;
	/** Listens to a request whose answer nothing reads. */
	private static final HttpClient.Listener IGNORED = new HttpClient.Listener() {
		@Override
		public void done(boolean ok, JSONObject response) {
		}
	};

	private final HttpClient client;
	private volatile IAnIMCallback callback;
	private volatile String clientId;
	private volatile boolean connected;

	public AnIM(Context context, String appKey) throws ArrownockException {
		client = new HttpClient(appKey);
	}

	public void setCallback(IAnIMCallback callback) {
		this.callback = callback;
	}

	public void connect(final String clientId) throws ArrownockException {
		this.clientId = clientId;
		connected = true;
		Thread poller = new Thread(new Runnable() {
			@Override
			public void run() {
				poll(clientId);
			}
		}, "dorrevex-im-poll");
		poller.setDaemon(true);
		poller.start();
	}

	public void disconnect() throws ArrownockException {
		connected = false;
	}

	/** Sends the message (its id, sender, receiver and fileType; the data and customData go nowhere). */
	public String sendBinary(String toClientId, byte[] data, String fileType, Map<String, String> customData)
			throws ArrownockException {
		if (!connected) {
			throw new ArrownockException("IM is not connected", -100002);
		}
		String messageId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		JSONObject json = new JSONObject();
		try {
			json.put("id", messageId);
			json.put("from", clientId);
			json.put("to", toClientId);
			json.put("file_type", fileType);
		} catch (JSONException e) {
			throw new ArrownockException("Invalid message", -100004);
		}
		// the IM callback has no send report; a failed send is dropped
		client.request(true, "im/send", json, null, IGNORED);
		return messageId;
	}

	/** Asks the server for this client's topics; nothing reads the answer. */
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
		client.request(false, "im/topics", json, null, IGNORED);
	}

	/** Whether the poller for id should go on: connected, and not since reconnected as another client. */
	private boolean polling(String id) {
		return connected && id.equals(clientId);
	}

	/** The poller thread: one im/poll at a time through the shared request queue, then a short pause. */
	private void poll(final String id) {
		final JSONObject json = new JSONObject();
		try {
			json.put("client_id", id);
		} catch (JSONException e) {
			return;
		}
		while (polling(id)) {
			Future<?> done = HttpClient.queue(new Runnable() {
				@Override
				public void run() {
					// checked again here: messages fetched after a disconnect would be lost
					if (!polling(id)) {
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

	/** Hands the message to the callback on the main thread; its data and customData are not carried. */
	private void deliver(JSONObject m) {
		final String messageId = m.optString("id");
		final String from = m.optString("from");
		final String fileType = m.optString("file_type");
		HttpClient.onMain(new Runnable() {
			@Override
			public void run() {
				IAnIMCallback cb = callback;
				if (cb != null) {
					cb.receivedBinary(messageId, from, null, fileType, null);
				}
			}
		});
	}
}
