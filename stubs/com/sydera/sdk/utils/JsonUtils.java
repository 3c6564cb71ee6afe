// Stand-in for the HybridHttp SDK's JSON helper (com.sydera.sdk.utils.JsonUtils).
package com.sydera.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	/** A JSONObject with the values under keys a, b, c, ... in order; a null value is kept as "". */
	public static JSONObject String2JsonABC(String... values) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < values.length; i++) {
				json.put(String.valueOf((char) ('a' + i)), values[i] == null ? "" : values[i]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
