// Stand-in for the HybridHttp SDK's local account store (com.sydera.sdk.utils.LoginUtils).
package com.sydera.sdk.utils;

import android.content.SharedPreferences;

import com.sydera.sdk.UserInfo;

/**
 * Keeps the last account the server answered: in memory, and in OtherUtils' SharedPreferences
 * (keys user_id, user_name, user_pwd, user_bind) once the SDK has a context.
 */
public class LoginUtils {
	private static volatile UserInfo nativeUser;

	public static void setNativeUserinfo(UserInfo info) {
		nativeUser = info;
		SharedPreferences p = OtherUtils.prefs();
		if (p != null) {
			p.edit().putString("user_id", info.getUserid()).putString("user_name", info.getUsername())
					.putString("user_pwd", info.getPassword()).putString("user_bind", info.getIsBind()).commit();
		}
	}

	/** The kept account (from memory, else from the stored one), or null. */
	public static UserInfo getNativeUserinfo() {
		UserInfo u = nativeUser;
		SharedPreferences p = OtherUtils.prefs();
		if (u == null && p != null && p.contains("user_id")) {
			u = new UserInfo();
			u.setUserid(p.getString("user_id", null));
			u.setUsername(p.getString("user_name", null));
			u.setPassword(p.getString("user_pwd", null));
			u.setIsBind(p.getString("user_bind", null));
		}
		return u;
	}
}
