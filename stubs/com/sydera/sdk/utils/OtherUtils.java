// Stand-in for the HybridHttp SDK's misc helpers (com.sydera.sdk.utils.OtherUtils).
package com.sydera.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flags are kept in the SharedPreferences file {@link #PREFS} of the application context the SDK
 * was handed (Hybrid.init, Hybrid.Login or DeviceUtils.getDeviceInfo). Before any context is
 * known they are kept in memory only.
 */
public class OtherUtils {
	public static final String PREFS = "sydera_sdk";

	private static volatile Context appContext;
	private static final Map<String, Boolean> memory = new ConcurrentHashMap<>();

	/** Keeps context's application context for the SDK's stored data. */
	public static void setContext(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
		}
	}

	/** The SDK's SharedPreferences, or null while no context is known. */
	public static SharedPreferences prefs() {
		Context c = appContext;
		return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static void setBooleanDate(String key, boolean value) {
		SharedPreferences p = prefs();
		if (p != null) {
			p.edit().putBoolean(key, value).commit();
		} else {
			memory.put(key, value);
		}
	}

	/** false when the key was never set. */
	public static boolean getBooleanDate(String key) {
		SharedPreferences p = prefs();
		if (p != null && p.contains(key)) {
			return p.getBoolean(key, false);
		}
		Boolean v = memory.get(key);
		return v != null && v;
	}
}
