/*
 * Declares what each channel build must provide. The game activity calls doLogin and doPay,
 * handleMessage is given the game's MyHandler with each message, and the other methods forward the
 * activity's lifecycle, key, activity-result and exit events. ThirdMrg creates one instance and
 * hands the same one out from then on.
 */
package proj.unions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import proj.syjt.GameActivity;
import proj.syjt.MyHandler;

/**
 * The channel (union) adapter of a build: login, payment, exit and the activity lifecycle.
 */
public abstract class AbsThird implements IUnion {

	public abstract void doLogin(GameActivity activity);

	public abstract Class getUnions();

	public abstract void handleMessage(Message msg, MyHandler handler);

	public abstract void doPay(GameActivity activity, Bundle bundle);

	public abstract Class getUnionsPays();

	public abstract void onCreate(Activity activity, Bundle bundle);

	public abstract void onStart(Activity activity);

	public abstract void onStop(Activity activity);

	public abstract void onPause(Activity activity);

	public abstract void onResume(Activity activity);

	public abstract void onDestroy(Activity activity);

	public abstract void onKeyDown(Activity activity, int keyCode, KeyEvent event);

	public abstract boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	/**
	 * True when the channel has taken over the exit.
	 */
	public abstract boolean onExit(Activity activity);
}
