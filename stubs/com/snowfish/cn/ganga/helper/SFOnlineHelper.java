// Stand-in for the channel SDK's entry point (com.snowfish.cn.ganga.helper.SFOnlineHelper).
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.snowfish.cn.ganga.base.IUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import proj.util.EncryptUtil;

/**
 * Channel SDK facade without sign-in or pay screens. Every answer is posted on the main looper.
 * <ul>
 * <li>login: onLoginSuccess with a user whose channel id is the manifest meta-data
 * {@code com.snowfish.channelid}, channel user id a per-install id (SharedPreferences "sfonline",
 * key "install_id"), product code the meta-data {@code com.snowfish.appid} or else the package name,
 * and token = lower-case MD5 hex (EncryptUtil.MD5Purity) of productCode + channelId + channelUserId.
 * No channel id in the manifest, or no listener set for that activity: onLoginFailed / no answer.</li>
 * <li>pay: onFailed (unpaid) unless a test set {@link #paid}; then onSuccess with a new order number.</li>
 * <li>exit: onNoExiterProvide.</li>
 * <li>setData / setRoleData: kept in {@link #DATA} and {@link #ROLE}.</li>
 * </ul>
 */
public class SFOnlineHelper {

	/** Tests only: when true, pay answers onSuccess instead of onFailed. */
	public static volatile boolean paid = false;

	/** Last value given to setData, per key. */
	public static final Map<String, String> DATA = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/** Last setRoleData: keys roleId, roleName, roleLevel, zoneId, zoneName. */
	public static final Map<String, String> ROLE = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	/** Last pay request: "unitPrice|itemName|count|cpOrderId|callbackInfo", or null. */
	public static volatile String lastPay;

	private static final Map<Activity, SFOnlineLoginListener> loginListeners = new WeakHashMap<>();
	private static final Map<Activity, String> lifecycle = new WeakHashMap<>();
	private static final AtomicInteger orderSeq = new AtomicInteger();

	public static void onCreate(Activity activity) {
		track(activity, "onCreate");
	}

	public static void onPause(Activity activity) {
		track(activity, "onPause");
	}

	public static void onResume(Activity activity) {
		track(activity, "onResume");
	}

	public static void onStop(Activity activity) {
		track(activity, "onStop");
	}

	public static void onRestart(Activity activity) {
		track(activity, "onRestart");
	}

	/** Also forgets the activity's login listener. */
	public static void onDestroy(Activity activity) {
		track(activity, "onDestroy");
		synchronized (loginListeners) {
			loginListeners.remove(activity);
		}
	}

	/** The last lifecycle call forwarded for activity ("onCreate", "onPause", ...), or null. */
	public static String lifecycleOf(Activity activity) {
		synchronized (lifecycle) {
			return lifecycle.get(activity);
		}
	}

	private static void track(Activity activity, String event) {
		synchronized (lifecycle) {
			lifecycle.put(activity, event);
		}
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener) {
		synchronized (loginListeners) {
			loginListeners.put(activity, listener);
		}
	}

	public static void login(final Activity activity, final Object customParams) {
		final SFOnlineLoginListener listener;
		synchronized (loginListeners) {
			listener = loginListeners.get(activity);
		}
		if (listener == null) {
			return;
		}
		final String channelId = IUtils.getMetaDataString(activity, "com.snowfish.channelid");
		if (channelId == null || channelId.length() == 0) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLoginFailed("no com.snowfish.channelid in the manifest", customParams);
				}
			});
			return;
		}
		String appId = IUtils.getMetaDataString(activity, "com.snowfish.appid");
		String productCode = appId != null ? appId : activity.getPackageName();
		String userId = installId(activity);
		final SFOnlineUser user = new SFOnlineUser(productCode, channelId, userId,
				EncryptUtil.MD5Purity(productCode + channelId + userId).toLowerCase());
		post(new Runnable() {
			@Override
			public void run() {
				listener.onLoginSuccess(user, customParams);
			}
		});
	}

	private static String installId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("sfonline", Context.MODE_PRIVATE);
		synchronized (SFOnlineHelper.class) {
			String id = prefs.getString("install_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("install_id", id).commit();
			}
			return id;
		}
	}

	public static void pay(Context context, int unitPrice, String itemName, int count, String cpOrderId,
			String callbackInfo, final SFOnlinePayResultListener listener) {
		lastPay = unitPrice + "|" + itemName + "|" + count + "|" + cpOrderId + "|" + callbackInfo;
		final boolean valid = unitPrice > 0 && count > 0;
		final boolean ok = valid && paid;
		final String orderNo = "SF" + System.currentTimeMillis() + "-" + orderSeq.incrementAndGet();
		post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					listener.onSuccess(orderNo);
				} else {
					listener.onFailed(valid ? "unpaid" : "invalid price or count");
				}
			}
		});
	}

	public static void exit(Activity activity, final SFOnlineExitListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onNoExiterProvide();
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void setData(Context context, String key, String value) {
		DATA.put(key, value);
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		synchronized (ROLE) {
			ROLE.clear();
			ROLE.put("roleId", roleId);
			ROLE.put("roleName", roleName);
			ROLE.put("roleLevel", roleLevel);
			ROLE.put("zoneId", zoneId);
			ROLE.put("zoneName", zoneName);
		}
	}
}
