// Stands in for the dorrevex SDK: a small local replacement. Both methods run on the main thread.
package com.dorrevex.social;

import org.json.JSONObject;

public interface IAnSocialCallback {
	void onSuccess(JSONObject response);

	void onFailure(JSONObject response);
}
