/*
 * Sends a channel's login and payment requests to a backend server, and falls back to the Hybrid
 * SDK when login can't be completed there. Each request builds a JSON string with JsonUtils,
 * encodes it with Encrypt, compresses the bytes with ZipUtils and posts them through the shared
 * HttpManger instance; each reply goes through Encrypt.decode before it is parsed as JSON. A
 * successful login stores the returned player data through LoginUtils, then reports success,
 * starts a bind through VqsManager, or opens the web game. initChannelOpen caches the server's
 * closed flag so isChannelOpen can read it later without a network call; the lifecycle methods
 * forward to Hybrid.
 */
package com.sydera.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.sydera.sdk.http.HttpCallBackInterface;
import com.sydera.sdk.http.HttpManger;
import com.sydera.sdk.http.LoginListener;
import com.sydera.sdk.utils.DeviceUtils;
import com.sydera.sdk.utils.Encrypt;
import com.sydera.sdk.utils.JsonUtils;
import com.sydera.sdk.utils.LoginUtils;
import com.sydera.sdk.utils.OtherUtils;
import com.sydera.sdk.utils.ZipUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class HybridHttp {
	public static boolean IS_SHOW_LOGO = true;
	public static String CHANNEL = "yeshen";//渠道编号
	public static String SHAREDPREFERENCE_ISBIND = "Otherbind";// 是否已经绑定400账号
	/**
	 * Preference key written only by initChannelOpen and read by isChannelOpen.
	 */
	public static String SHAREDPREFERENCE_ISCHANNELOPEN = "ChannelOpen";// 该渠道是否已经关闭
	// 接口地址
	public static String INTERFACE_LOGIN = "https://sdk-server.example/api.php/YeShen/login";// 登录
	public static String INTERFACE_ISCHANNELOPEN = "https://sdk-server.example/api.php/Sdk/checkChannel";// 是否上游关闭同名的SDK接口
	public static String INTERFACE_PAY = "https://sdk-server.example/api.php/YeShen/pay";// 充值获取400币
	/**
	 * startWeb appends the game identifier directly after the trailing "id=", with no encoding.
	 */
	public static String INTERFACE_WEB = "https://sdk-server.example/api.php/Game/getgame?id=";// 拉起H5游戏的地址，后接游戏标识
	/**
	 * 渠道登录，到服务器校验
	 *
	 * @param context
	 * @param userid
	 * @param username
	 * @param sign
	 * @param loginlistener
	 */
	public static void Login(final Context context, String userid,
			final String username, String sign,
			final LoginListener loginlistener) {
        // The arguments are positional, so their order must match what String2JsonABC expects for
        // a login payload.
        String s = JsonUtils
                .String2JsonABC(userid, sign, CHANNEL, DeviceUtils.getDeviceInfo(context),
                		DeviceUtils.gameid).toString();
		// The body is encoded and then compressed, but the reply handlers below only run
		// Encrypt.decode on the response.
		byte[] b = ZipUtils.compress(Encrypt.encode(s).getBytes());
		HttpEntity entity = new ByteArrayEntity(b);
		HttpManger.getInstance().post(INTERFACE_LOGIN,
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(Encrypt
									.decode(result));
							// getString throws if a key is missing, which lands in the catch below
							// and falls back to HybridLogin.
							String error = json.getString("error");
							String msg = json.getString("msg");
							// Only the string "0" means success; any other code, such as "1",
							// falls back to HybridLogin and shows the server's msg.
							if (error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String vqs_userid = data.getString("userid");
								String vqs_username = data
										.getString("player_account");
								String vqs_logintime = data
										.getString("logintime");
								String vqs_sign = data.getString("sign");
								String vqs_password=data.getString("player_pwd");
								String closed = data.getString("closed");
								String bind = data.getString("is_binding");
								//本地保存玩家数据
								UserInfo userInfo=new UserInfo();
								userInfo.setUserid(vqs_userid);
								userInfo.setUsername(vqs_username);
								userInfo.setPassword(vqs_password);
								userInfo.setIsBind(bind);
								// The player data is saved before branching, so it is stored on
								// every path, whether or not the listener is told of success.
								LoginUtils.setNativeUserinfo(userInfo);
								// When closed is not "0", this method never calls loginlistener;
								// the bind or the web launch takes over.
								if(closed.equals("0"))//如果值为0，直接判断登录成功
								{
									loginlistener.LoginSuccess("success",vqs_userid, vqs_username,
											vqs_logintime, vqs_sign);
								}
								else//如何上游关闭了400token，判断玩家是否绑定，没绑定就绑定token
								{
									if(bind.equals("0"))//没绑定就绑定token
									{
								          // An unbound account is bound with the account name and
								          // password the server just returned.
								          VqsManager.getInstance().OtherBind(vqs_username, vqs_password);
									}
									else//绑定了就直接拉起H5
									{
									  // Marks the account as bound before the browser opens the H5
									  // game.
									  OtherUtils.setBooleanDate(SHAREDPREFERENCE_ISBIND, true);
									  startWeb(context, DeviceUtils.gameid);
									}
								}
							} else {
								HybridLogin(context, loginlistener);
								Toast.makeText(context, "服务器验证失败"+msg, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (Exception e) {
							HybridLogin(context, loginlistener);
							Toast.makeText(context, "服务器验证失败",
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {
						// A network failure also falls back to Hybrid login; the toast shows the
						// game id, not errorID.
						HybridLogin(context, loginlistener);
						Toast.makeText(context, "网络链接失败"+DeviceUtils.gameid, Toast.LENGTH_SHORT)
								.show();
					}
				}, entity);
	}
	
	/**
	 * 初始化该渠道可用状态
	 */
	public static void initChannelOpen() {
		String s = JsonUtils.String2JsonABC(CHANNEL).toString();
		byte[] b = ZipUtils.compress(Encrypt.encode(s).getBytes());
		HttpEntity entity = new ByteArrayEntity(b);
		HttpManger.getInstance().post(INTERFACE_ISCHANNELOPEN,
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(Encrypt
									.decode(result));
							String error = json.getString("error");
							// A non-"0" error code, a parse error or a failed request all leave
							// the cached flag as it was.
							if (error.equals("0")) {
								JSONObject data = json.getJSONObject("data");
								String closed = data.getString("closed");
								if (closed.equals("0")) {
									OtherUtils.setBooleanDate(
											SHAREDPREFERENCE_ISCHANNELOPEN,
											true);
								} else {
									OtherUtils.setBooleanDate(
											SHAREDPREFERENCE_ISCHANNELOPEN,
											false);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(String errorID) {

					}
				}, entity);
	}

	public static void OtherPay(final Context context, String userid,
			String money, final String productname, String orderid,
			String customparameter) {
		String s;
		// An empty customparameter is sent as "", so the payload always has the same six fields.
		if(OtherUtils.isEmpty(customparameter))
		{
		  s = JsonUtils.String2JsonABC(DeviceUtils.gameid,userid, money,
					productname, orderid,"").toString();
		}
		else
		{
		  s = JsonUtils.String2JsonABC(DeviceUtils.gameid,userid, money,
					productname, orderid,customparameter).toString();
		}
		Log.i("lsw", "s==" + s);
		byte[] b = ZipUtils.compress(Encrypt.encode(s).getBytes());
		HttpEntity entity = new ByteArrayEntity(b);
		HttpManger.getInstance().post(INTERFACE_PAY,
				new HttpCallBackInterface() {
					@Override
					public void onSuccess(String result) {
						try {
							JSONObject json = new JSONObject(Encrypt
									.decode(result));
							String error = json.getString("error");
							// These fields are read before error is checked, so a reply without
							// data, or without one of these keys, throws and reports "充值失败2".
							JSONObject data = json.getJSONObject("data");
							String payUserid = data.getString("userid");
							String payOrderid = data.getString("payorer");
							String money = data.getString("money");
							Log.i("lsw1", "json==" + json);
							if (error.equals("0")) {
								// The money string must parse as a whole number; a value like
								// "6.00" makes Long.valueOf throw, and the order fails with
								// "充值失败2".
								HybridPay(context, productname, payUserid, payOrderid, Long.valueOf(money));
								Log.i("lsw2", "payorer==" + payOrderid);
							} else {
								// VqsManager.payListener is a static field, so it must be set
								// before OtherPay is called or these failure paths cannot report.
								VqsManager.payListener.PayFailure("充值失败1");
							}
						} catch (Exception e) {
							VqsManager.payListener.PayFailure("充值失败2");
						}
					}

					@Override
					public void onFailure(String errorID) {
						// The server's error ID is passed through unchanged as the failure
						// message.
						VqsManager.payListener.PayFailure(errorID);
					}
				}, entity);
	}
	
	/**
	 * 该渠道是否可用，上游是否下架了400token
	 * @return
	 */
	public static boolean isChannelOpen()
	{
		return OtherUtils.getBooleanDate(SHAREDPREFERENCE_ISCHANNELOPEN);
	}

	/**
	 * 拉起H5游戏
	 * @param context 上下文
	 * @param gameid 游戏标识
	 */
	public static void startWeb(Context context, String gameid)
	{
		// ACTION_VIEW hands the game URL to whichever app on the device handles it, usually a
		// browser.
		Intent intent = new Intent();        
	    intent.setAction(Intent.ACTION_VIEW);    
	    intent.setData(Uri.parse(INTERFACE_WEB+gameid));  
	    context.startActivity(intent);
	}
	
	public static void setCallback(Activity activity,String data)
	{
		
	}

	public static void payInit(Activity activity)
	{
		
	}
	/**
	 * Hybrid must be initialised here before HybridLogin or HybridPay can rely on it.
	 */
	public static void HybridInit(final Activity activity) {
		Hybrid.init(activity);
	}

	public static void HybridLogin(final Context context,
			LoginListener loginlistener) {
		Hybrid.Login(context, loginlistener);
	}

	public static void HybridPay(final Context context, String productname,
			String userid, String orderid, Long money) {
		Hybrid.Pay(context, productname, userid, orderid, money);
	}

	public static void onResume(Activity activity) {
		Hybrid.onResume(activity);
	}

	public static void onPause(Activity activity) {
		Hybrid.onPause(activity);
	}

	public static void onStop(Activity activity) {
		Hybrid.onStop(activity);
	}

	public static void onDestroy(Activity activity) {
		// Forwards to Hybrid's onDestory, whose name is spelled differently from this method's.
		Hybrid.onDestory(activity);
	}
}
