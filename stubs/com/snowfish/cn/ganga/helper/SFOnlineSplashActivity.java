// Stand-in for the channel SDK's splash activity (com.snowfish.cn.ganga.helper.SFOnlineSplashActivity).
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows a plain splash view in {@link #getBackgroundColor()} for {@link #SPLASH_MS} and then calls
 * {@link #onSplashStop()} on the main looper, unless the activity is finishing by then.
 */
public abstract class SFOnlineSplashActivity extends Activity {

	/** How long the splash stays before onSplashStop runs. */
	public static final long SPLASH_MS = 300;

	public abstract int getBackgroundColor();

	public abstract void onSplashStop();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View splash = new View(this);
		splash.setBackgroundColor(getBackgroundColor());
		setContentView(splash);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onSplashStop();
				}
			}
		}, SPLASH_MS);
	}
}
