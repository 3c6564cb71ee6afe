// Stand-in for the HybridHttp SDK's device helper (com.sydera.sdk.utils.DeviceUtils).
package com.sydera.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtils {
	/** The game's id on the SDK server; set by the game. */
	public static String gameid;

	/**
	 * "manufacturer model;Android release;sdk level;ANDROID_ID" of this device. Also keeps the
	 * application context for OtherUtils.
	 */
	public static String getDeviceInfo(Context context) {
		OtherUtils.setContext(context);
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return Build.MANUFACTURER + " " + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";"
				+ Build.VERSION.SDK_INT + ";" + (androidId == null ? "" : androidId);
	}
}
