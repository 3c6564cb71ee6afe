/*
 * Runs GameActivity and its channel hooks under Robolectric, covering lifecycle forwarding, Back
 * and key handling, the exit dialog and the message codes its handler acts on. A stub
 * OfficialThird is written into ThirdMrg's static instance by reflection, so each channel callback
 * lands in a list the test checks. tearDown empties that slot again so no stub outlives its test.
 * Work the activity posts to the main looper runs only when idle() drains it, so every message or
 * key press is followed by idle() before its effects are asserted.
 */
package proj.syjt;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import proj.AppDriver;
import proj.syjt.imf.MyEditText;
import proj.unions.AbsThird;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.OfficialThird;
import proj.unions.third.ThirdLoginActivity;
import proj.util.I18n;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Before
	public void setUp() throws Exception {
		// Several tests launch activities through AppDriver and assert on what it records, such as
		// exits, so each test starts from a reset driver.
		AppDriver.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Puts null back into ThirdMrg's static slot so the recording stub of this test is not
		// seen by the next one.
		setThird(null);
	}

	/**
	 * Writes ThirdMrg's private static field "instance" directly. The null receiver passed to set
	 * is how a static field is written, and passing a null third empties the slot.
	 */
	static void setThird(AbsThird third) throws Exception {
		Field f = ThirdMrg.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, third);
	}

	/** The start-up screen that stays behind the game, not created (its checks do not run). */
	public static VerifyActivity verifyBehind() throws Exception {
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).get();
		// Storing the uncreated screen in VerifyActivity's static instance is what lets the game
		// treat it as the screen behind it. The lifecycle test later expects the game's destroy to
		// finish it.
		Field f = VerifyActivity.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, verify);
		return verify;
	}

	static void idle() {
		// Robolectric keeps posted work queued on the paused main looper, and idle runs the tasks
		// that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lifecycle, and GameApplication.exit from onDestroy
	@Test
	public void lifecycleGoesToTheChannelAndDestroyEndsTheGame() throws Exception {
		// setup() runs create, start and resume, so the recorder already holds those three
		// entries. Each pause, resume, stop and destroy below adds one more, giving the
		// eight-entry list checked at the end.
		final List<String> calls = new ArrayList<String>();
		setThird(new OfficialThird() {
			public void onCreate(Activity a, Bundle b) { calls.add("create"); }
			public void onStart(Activity a) { calls.add("start"); }
			public void onResume(Activity a) { calls.add("resume"); }
			public void onPause(Activity a) { calls.add("pause"); }
			public void onStop(Activity a) { calls.add("stop"); }
			public void onDestroy(Activity a) { calls.add("destroy"); }
		});
		VerifyActivity verify = verifyBehind();
		final ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity game = controller.get();
		assertSame(game, GameActivity.getInstance());
		assertFalse(game.isLogined());
		// Pointing CPPManager at the start-up screen first shows that resume itself makes the game
		// the current activity again.
		CPPManager.getInstance().setCurActivity(verify);
		controller.pause().resume();
		assertSame(game, CPPManager.getInstance().getCurActivity());
		controller.pause().stop();
		// The game is finished before destroy. Destroy is then expected to end the app, through
		// AppDriver.exits, and to finish the start-up screen left behind it.
		game.finish();
		assertTrue(AppDriver.exits(() -> controller.destroy()));
		assertEquals(asList("create", "start", "resume", "pause", "resume", "pause", "stop", "destroy"), calls);
		assertTrue(verify.isFinishing());
	}

	// Back shows the game's exit dialog
	@Test
	public void backShowsTheGamesExitDialogWhoseExitButtonReleasesTheGame() throws Exception {
		final GameActivity game = AppDriver.launch(GameActivity.class, new Intent());
		// The last argument of this KeyEvent constructor is the repeat count, so 1 marks a held
		// key, which must open no dialog.
		KeyEvent held = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, held);
		idle();
		assertNull("a held key asks nothing", ShadowDialog.getLatestDialog());
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Positive keeps playing, closing the dialog and leaving the game running. Negative,
		// pressed after showing the same dialog again, ends the game.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse("keep playing", dialog.isShowing() || game.isFinishing());
		dialog.show();
		assertTrue(AppDriver.exits(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
		assertTrue(game.isFinishing());
	}

	// A key reaches the channel once; only the first Back offers it the exit
	@Test
	public void keysReachTheChannelOnceAndOnlyBackOffersTheExit() throws Exception {
		final List<String> calls = new ArrayList<String>();
		setThird(new OfficialThird() {
			public void onKeyDown(Activity a, int keyCode, KeyEvent e) { calls.add("key " + keyCode); }
			// onExit claims the key only on ThirdLoginActivity. On the game screen it returns
			// false, so Back goes on to the game's own handling.
			public boolean onExit(Activity a) { calls.add("exit"); return a instanceof ThirdLoginActivity; }
		});
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		LoginGameActivity game = AppDriver.launch(LoginGameActivity.class, new Intent());
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// 24 and 4 are Android's key codes for volume up and Back. Each key reaches the channel
		// once, and only Back adds the exit offer after its key call.
		assertEquals(asList("key 24", "key 4", "exit"), calls);
		calls.clear();
		Context app = RuntimeEnvironment.getApplication(); // no channel: the account screen stays
		// The channel id is taken out of the installed package's meta-data through the package
		// manager shadow before the account screen launches.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("com.snowfish.channelid");
		ThirdLoginActivity login = AppDriver.launch(ThirdLoginActivity.class, new Intent());
		login.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume);
		assertEquals(asList(), calls);
		// On the account screen the volume key reaches nothing in the channel. Back only calls
		// onExit, and its true result becomes the return value of onKeyDown.
		assertTrue("the exit took Back", login.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(asList("exit"), calls);
	}

	static void send(MyHandler handler, int what, String key, String value) {
		// obtainMessage ties the message to this handler with the given code, and the single
		// string rides in the bundle under the key that code reads. idle() lets the handler run
		// before the caller asserts.
		Message msg = handler.obtainMessage(what);
		Bundle data = new Bundle();
		data.putString(key, value);
		msg.setData(data);
		handler.sendMessage(msg);
		idle();
	}

	// Handler messages 11, 2, Done (3)
	@Test
	public void textInputOpensTheEditBoxAndDoneGivesTheTextToTheGame() throws Exception {
		GameActivity game = AppDriver.launch(GameActivity.class, new Intent());
		// Code 11 only updates an open edit box, so sent before code 2 it leaves ll null.
		send(game.handler, 11, "content", "early");
		assertNull("no edit box yet", game.ll);
		// Code 2 builds the edit box inside ll with the given text and raises the soft keyboard.
		// Later 11 messages replace the text in that same box.
		send(game.handler, 2, "content", "hero");
		MyEditText edit = (MyEditText) game.ll.getChildAt(0);
		assertEquals(View.VISIBLE, game.ll.getVisibility());
		assertEquals("hero", edit.getText().toString());
		assertTrue(shadowOf(game.imm).isSoftInputVisible());
		send(game.handler, 11, "content", "hero2");
		assertEquals("hero2", edit.getText().toString());
		// Done hides both the box and the keyboard. It passes the text to the game as a call
		// recorded first in Cocos2dxHelper.sent, made of the method name, the text and an empty
		// string.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(View.GONE, game.ll.getVisibility());
		assertFalse(shadowOf(game.imm).isSoftInputVisible());
		assertEquals(asList("setEditTextDialogResult", "hero2", ""), asList(Cocos2dxHelper.sent.get(0)));
	}

	// Handler messages 10, 5, unknown
	@Test
	public void webPageExitAndUnknownCodes() throws Exception {
		GameActivity game = AppDriver.launch(GameActivity.class, new Intent());
		send(game.handler, 10, "url", "http://127.0.0.1/news");
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1/news", web.getDataString());
		// Code 99 is not handled, so it must show no dialog and start no activity.
		send(game.handler, 99, "x", "y");
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Code 5 opens the exit dialog whatever title it carries, and the negative button shows
		// the localized exit label.
		send(game.handler, 5, "title", "ignored");
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(I18n.getLocalizedString("confirm_dialog_negetive"), exit.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	// Handler message -1
	@Test
	public void missingLibraryDialogReleasesTheGame() throws Exception {
		GameActivity game = AppDriver.launch(GameActivity.class, new Intent());
		// -1 carries no data, so an empty message is enough. Pressing the positive button of the
		// dialog it shows is expected to end the game.
		game.handler.sendEmptyMessage(-1);
		idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(AppDriver.exits(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		assertTrue(game.isFinishing());
	}
}
