// Stands in for the dorrevex SDK: a small local replacement of the IM callback. All methods run on the main thread.
package com.dorrevex.im;

import java.util.Map;

public interface IAnIMCallback {
	void receivedBinary(String messageId, String from, byte[] data, String fileType, Map<String, String> customData);
}
