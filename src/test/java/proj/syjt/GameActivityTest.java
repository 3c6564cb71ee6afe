package proj.syjt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import proj.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
	}

	@Test
	public void backShowsTheGamesExitDialogWhoseExitButtonReleasesTheGame() throws Exception {
		final GameActivity game = AppDriver.launch(GameActivity.class, new Intent());
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(AppDriver.exits(new Runnable() {
			public void run() {
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			}
		}));
		assertTrue(game.isFinishing());
	}
}
