// Stands in for the dorrevex SDK: a small local replacement of the client object AnSocial builds
// (context, key, HTTP client, parameter checks).
package com.dorrevex.internals;

import android.content.Context;

import com.dorrevex.social.AnSocialFile;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class co {
	public Context a;
	public String a_2;
	public HttpClient a_3;

	public co(String key, Context context) {
		this.a = context;
		this.a_2 = key;
		this.a_3 = new HttpClient(key);
	}

	public void a(int timeoutMillis) {
		a_3.setTimeout(timeoutMillis);
	}

	/** Hands {"meta":{"code":code,"message":message}} to cb.onFailure on the main thread; a null cb gets nothing. */
	public static void a(String message, int code, IAnSocialCallback cb) {
		HttpClient.fail(message, code, cb);
	}

	/** The params as JSON (files and nulls left out), or null after reporting a missing path or method. */
	public static JSONObject a(AnSocialMethod method, Map<String, Object> params, String path, IAnSocialCallback cb) {
		if (path == null || path.trim().length() == 0) {
			a("Invalid path", -200004, cb);
			return null;
		}
		if (method == null) {
			a("Invalid method", -200005, cb);
			return null;
		}
		JSONObject json = new JSONObject();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				Object v = e.getValue();
				if (e.getKey() == null || v == null || v instanceof AnSocialFile) {
					continue;
				}
				try {
					json.put(e.getKey(), JSONObject.wrap(v));
				} catch (JSONException ex) {
					a("Invalid parameter " + e.getKey(), -200006, cb);
					return null;
				}
			}
		}
		return json;
	}
}
