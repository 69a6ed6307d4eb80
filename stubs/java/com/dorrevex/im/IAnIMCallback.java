// Stands in for the dorrevex SDK: a small local replacement of the IM callback. All methods run on the main thread.
package com.dorrevex.im;

import com.dorrevex.exception.ArrownockException;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IAnIMCallback {
	void statusUpdate(boolean online, ArrownockException exception);

	void receivedBinary(String messageId, String from, byte[] data, String fileType, Map<String, String> customData);

	void getTopicList(List<JSONObject> topics, ArrownockException exception);
}
