// Stand-in for the HybridHttp SDK's own sign-in and pay screens (com.sydera.sdk.Hybrid).
package com.sydera.sdk;

import android.app.Activity;
import android.content.Context;

import com.sydera.sdk.http.LoginListener;
import com.sydera.sdk.utils.OtherUtils;

/**
 * The SDK's screens are not rebuilt: each call only records what it was asked (static fields, for
 * tests) and answers nothing. init and Login keep the application context for the SDK's data.
 */
public class Hybrid {
	public static volatile int initCount;
	public static volatile int loginCount;
	public static volatile LoginListener loginListener;
	/** Last Pay request; payMoney null until Pay is called. */
	public static volatile String payProductname, payUserid, payOrderid;
	public static volatile Long payMoney;
	/** Last lifecycle call: "onResume", "onPause", "onStop" or "onDestory". */
	public static volatile String lastLifecycle;

	public static void init(Activity activity) {
		OtherUtils.setContext(activity);
		initCount++;
	}

	public static void Login(Context context, LoginListener listener) {
		OtherUtils.setContext(context);
		loginListener = listener;
		loginCount++;
	}

	public static void Pay(Context context, String productname, String userid, String orderid, Long money) {
		payProductname = productname;
		payUserid = userid;
		payOrderid = orderid;
		payMoney = money;
	}

	public static void onResume(Activity activity) {
		lastLifecycle = "onResume";
	}

	public static void onPause(Activity activity) {
		lastLifecycle = "onPause";
	}

	public static void onStop(Activity activity) {
		lastLifecycle = "onStop";
	}

	public static void onDestory(Activity activity) {
		lastLifecycle = "onDestory";
	}
}
