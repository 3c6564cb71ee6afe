/*
 * Adds an SDK-driven login overlay to the game activity. After the base onCreate, this activity
 * registers as the SFOnlineHelper login listener and starts a login. A successful login builds a
 * token string and posts it through myHandler; noticeServer then stores it in nameP and calls
 * enterSecond, which hides the overlay through loginEnd. An SDK logout exits the game through
 * CPPManager only if login had finished.
 */
package proj.syjt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.snowfish.cn.ganga.base.IUtils;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import proj.core.ViewProtocol;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ThirdUnionMgr;
import proj.util.Resources;
import proj.util.Utils;

public class LoginGameActivity extends GameActivity implements
		SFOnlineLoginListener {

	private AbsoluteLayout mLoginUI = null;

	/**
	 * Channel user id of the last accepted success. Only union 91048 compares against it to drop
	 * repeated callbacks, and it starts from a placeholder.
	 */
	private String mChannelUserId = "abc";
	
	// 通知服务器游戏账号信息
	Handler myHandler = new Handler() {
		// The Handler comes from the no-argument constructor, so it runs on the looper of the
		// thread that created the activity; it reads the sid entry written by noticeServer_asyn.
		@Override
		public void handleMessage(Message msg) {
			Bundle contentBundle = msg.getData();
			String sid = contentBundle.getString("sid");
			noticeServer(sid);
		}
	};

	private void noticeServer(String sid) {
		Toast.makeText(mActivity, "正在进入,请稍后...", Toast.LENGTH_SHORT).show();
		// nameP gets the whole token#user#channel#product string and pwP a fixed value. Both are
		// set before enterSecond notifies the native side.
		nameP = sid;
		pwP = "123";
		enterSecond();
	}

	/**
	 * Hands the sid to myHandler instead of calling noticeServer directly, so the Toast and
	 * enterSecond run on the handler's thread, whatever thread the SDK callback used.
	 */
	private void noticeServer_asyn(String sid) {
		Message msg = new Message();
		Bundle contentBundle = new Bundle();
		contentBundle.putString("sid", sid);
		msg.setData(contentBundle);
		myHandler.sendMessage(msg);
	}

	/**
	 * The listener is registered before login is called, so the result reaches onLoginSuccess or
	 * onLoginFailed.
	 */
	private void sdkInit() {
		SFOnlineHelper.onCreate(this);
		SFOnlineHelper.setLoginListener(this, this);

		thirdLogin();
	}

	private  void thirdLogin() {
		SFOnlineHelper.login(mActivity,
				"Login");
	}

	private void thirdLogout() {
		// A logout that arrives before login has ended is ignored.
		if (isLogined()) {
			CPPManager.getInstance().exitGame(true);
		}
	}
	
	
	/**
	 * Enlarges the view by 10% while it is pressed and restores it on release or cancel. Returning
	 * false leaves the event unconsumed, so the click listener still fires.
	 */
	private static void zoomState(final TextView textView) {
		textView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ViewHelper.setScaleX(textView, 1.1f);
					ViewHelper.setScaleY(textView, 1.1f);
					break;
				case MotionEvent.ACTION_UP:
					ViewHelper.setScaleX(textView, 1.0f);
					ViewHelper.setScaleY(textView, 1.0f);
					break;
				case MotionEvent.ACTION_CANCEL:
					ViewHelper.setScaleX(textView, 1.0f);
					ViewHelper.setScaleY(textView, 1.0f);
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	@Override
	public void enterSecond() {
		super.enterSecond();
		loginEnd();
	}

	@Override
	public void loginBegin() {
		super.loginBegin();
		// mLoginUI is created in uiInit, so this override relies on uiInit having run.
		mLoginUI.setVisibility(View.VISIBLE);
	}

	@Override
	public void loginEnd() {
		super.loginEnd();
		mLoginUI.setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdkInit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SFOnlineHelper.onDestroy(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// GameActivity.onKeyDown forwards the key to the third party and offers it the first Back
		// press, once.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLoginFailed(String arg0, Object arg1) {
		Toast.makeText(this, "账户登陆失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLoginSuccess(SFOnlineUser sfOnlineUser, Object arg1) {
		try {
			String mProductCode = sfOnlineUser.getProductCode();
			String mChannelId = sfOnlineUser.getChannelId();
			String mChannelUserId1 = sfOnlineUser.getChannelUserId();
			// The user id and the token are URL-encoded as UTF-8, so the '#' separator used below
			// cannot appear inside them.
			mChannelUserId1 = URLEncoder.encode(mChannelUserId1, "utf-8");
			String mToken = sfOnlineUser.getToken();
			mToken = URLEncoder.encode(mToken, "utf-8");

			// 得到厂商id
			String cid = IUtils.getMetaDataString(this,
					"com.snowfish.channelid");
			Log.e("--- sdk info", "--- cid:" + cid);
			
			// For union 91048, a success with the same channel user id as the last one returns
			// early, so a repeated callback does not enter the game twice. Any other id is
			// recorded and the login continues.
			if(ThirdUnionMgr.GetUnionId().equalsIgnoreCase("91048")) {
				if(mChannelUserId.equalsIgnoreCase(mChannelUserId1)){
					return;
				}else {
					mChannelUserId = mChannelUserId1;
				}
			}

			Log.e("--- sdk info",
					"--- unionIdStr:" + ThirdUnionMgr.GetUnionIdByCid(cid));

			// Example: token t, user u, channel c and product p give "t#u#c#p".
			noticeServer_asyn(mToken + "#" + mChannelUserId1 + "#" + mChannelId
					+ "#" + mProductCode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLogout(Object arg0) {
		this.thirdLogout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SFOnlineHelper.onPause(this);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		SFOnlineHelper.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SFOnlineHelper.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		SFOnlineHelper.onStop(this);
	}

	/**
	 * Resets logined to false and shows the overlay before asking the SDK for a new login.
	 */
	public void showLogin() {
		loginBegin();
		thirdLogin();
	}

	@Override
	protected void uiInit(FrameLayout rootView) {
		try {
			float ScaleX = ViewProtocol.ScaleX;
			float ScaleY = ViewProtocol.ScaleY;
			Bitmap bmpLoginBg = BitmapFactory.decodeStream(Resources
					.getAssetManager().open("login/login_bg.png"));
			// Both bitmaps are scaled by ViewProtocol's factors, and the button's size is taken
			// from the scaled bitmap.
			bmpLoginBg = Utils.resizeImage(bmpLoginBg, ScaleX, ScaleY);
			Bitmap bmpGoBg = BitmapFactory.decodeStream(Resources
					.getAssetManager().open("login/login_go.png"));
			bmpGoBg = Utils.resizeImage(bmpGoBg, ScaleX, ScaleY);

			AbsoluteLayout mainUI = new AbsoluteLayout(mActivity);
			mainUI.setBackgroundDrawable(new BitmapDrawable(bmpLoginBg));

			TextView goLogin = new TextView(mainUI.getContext());
			
			goLogin.setBackgroundDrawable(new BitmapDrawable(bmpGoBg));
			
			// Places the button at x designX(560) and y 530*ScaleY; with ScaleY 1.5, its top edge
			// sits at 795.
			AbsoluteLayout.LayoutParams goBtnParams = new AbsoluteLayout.LayoutParams(
					bmpGoBg.getWidth(), bmpGoBg.getHeight(),
					(int) ViewProtocol.designX(560.f),
					(int) (530.f * ViewProtocol.ScaleY));
			mainUI.addView(goLogin, goBtnParams);
			
			zoomState(goLogin);

			goLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginGameActivity.this.thirdLogin();
				}
			});


			mLoginUI = new AbsoluteLayout(mActivity);
			mLoginUI.setBackgroundColor(Color.BLACK);
			// AbsoluteLayout params take width, height, x and y, so the image panel fills
			// ViewPortRect, read as x, y, width and height, inside the black overlay.
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					(int) ViewProtocol.ViewPortRect[2],
					(int) ViewProtocol.ViewPortRect[3],
					(int) ViewProtocol.ViewPortRect[0],
					(int) ViewProtocol.ViewPortRect[1]);

			mLoginUI.addView(mainUI, params);

			rootView.addView(mLoginUI);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
