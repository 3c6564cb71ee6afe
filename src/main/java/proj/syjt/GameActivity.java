/*
 * Hosts the Cocos2d-x game and relays lifecycle callbacks, activity results and key presses to the
 * ThirdMrg instance. onCreate sets up shared helpers (logger, CPPManager's current activity,
 * handler, resource version) and lets the third party start before super.onCreate. It then resets
 * the login flag through loginBegin, which subclasses override. The static fields hold login data
 * that subclasses fill in, and mActivity exposes the most recently created instance.
 */
package proj.syjt;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.entry.LibraryHelper;
import proj.entry.ResourceVersionHelper;
import proj.ui.ConfirmDialog;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.util.Util;

public class GameActivity extends Cocos2dxActivity {
	/**
	 * Set in onCreate; getInstance returns null until then.
	 */
	protected static GameActivity mActivity;
	public static int unionId = 0;
	public static String unionId_Str = null;
	public static String nameP = "";
	public static String pwP = "";
	public static String qu = "0";
	public static String lb = "0";

	private Logger logger;
	private GameApplication application;
	ConfirmDialog alertDialog;
	ConfirmDialog confirmDialog;
	MyHandler handler;
	InputMethodManager imm;

	LinearLayout ll;
	private boolean logined = false;

	public static GameActivity getInstance() {
		return mActivity;
	}

	public GameActivity() {
	}

	/**
	 * Tells the native side that the second stage has been entered and re-registers this activity
	 * with CPPManager; LoginGameActivity adds loginEnd after this.
	 */
	public void enterSecond(){
		Cocos2dxHelper.sendMsgToCPlusPlus("Third_Enter_Second_J2C", "", "");
		CPPManager.getInstance().setCurActivity(this);
	}

	public void loginBegin() {
		logined = false;
	}

	public void loginEnd() {
		logined = true;
	}

	public boolean isLogined() {
		return logined;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ThirdMrg.getInstance().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("on create Gameactivity");
		application = (GameApplication) getApplication();
		application.resetIfNeeded();
		logger = application.getLogger();
		CPPManager.getInstance().setCurActivity(this);
		CPPManager.getInstance().setScreenOrientationLandscape(this);
		mActivity = this;
		handler = new GameHandler(this);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		MyHandler.setLogger(logger);
		LibraryHelper.setLogger(logger);
		ResourceVersionHelper.setLogger(logger);
		Util.getVersionCode(this);
		ResourceVersionHelper.getInstance().getResourceVersion();
		logger.debug("Available mem:" + Util.getAvailableMemory(application));
		logger.debug("unionId:" + unionId);
		if (Util.detectOpenGLES20(this)) {
			logger.debug("support opengles 2.0");
		} else {
			logger.debug("unsupport opengles 2.0");
		}
		// ThirdMrg receives onCreate before the Cocos2d-x base class has run its own onCreate.
		ThirdMrg.getInstance().onCreate(this, savedInstanceState);

		super.onCreate(savedInstanceState);
		// Called only after super.onCreate has returned, because the LoginGameActivity override
		// shows mLoginUI, which has to exist by then.
		loginBegin();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ThirdMrg.getInstance().onDestroy(this);
		// application.exit() runs last, after the framework and the third party have both handled
		// destruction.
		application.exit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ThirdMrg.getInstance().onKeyDown(this, keyCode, event);
		// Only the first Back press, not auto-repeats, is offered to onExit; when onExit returns
		// true the base class is skipped and false is returned.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (ThirdMrg.getInstance().onExit(this))
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the newest one.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ThirdMrg.getInstance().onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers on every resume so that CPPManager targets this activity again after
		// another activity was in front.
		CPPManager.getInstance().setCurActivity(this);
		ThirdMrg.getInstance().onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		ThirdMrg.getInstance().onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ThirdMrg.getInstance().onStop(this);
	}

}
