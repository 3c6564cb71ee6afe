/*
 * Stand-in for the Cocos2d-x engine's activity (the engine and its renderer are not here): it
 * builds the root FrameLayout the game view would live in, lets the subclass add its views
 * through uiInit, and shows it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout rootView = new FrameLayout(this);
		uiInit(rootView);
		setContentView(rootView);
	}

	/**
	 * Hook for the views drawn over the game; the engine's own view is not built here.
	 */
	protected void uiInit(FrameLayout rootView) {
	}
}
