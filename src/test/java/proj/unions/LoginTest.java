/*
 * Drives the app through Robolectric to check channel login two ways. Before the game,
 * ThirdLoginActivity hands over to GameActivity; inside the game, LoginGameActivity builds a
 * '#'-separated sid. Each test first resets AppDriver and the static GameActivity.nameP. Tests
 * that need the update flow start StandInServer on port 18080 over a temporary folder, and
 * tearDown stops it and puts back GameApplication.properties, which the in-game test swaps.
 * Results are read from nameP, from the messages recorded in Cocos2dxHelper.sent, and from the
 * overlay's visibility.
 */
package proj.unions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Properties;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import proj.AppDriver;
import proj.core.GameApplication;
import proj.syjt.GameActivity;
import proj.syjt.LoginGameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ThirdLoginActivity;
import proj.unions.third.ThirdUnionMgr;
import standin.StandInServer;

/** Channel login before the game and inside the game. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The process-wide properties as found before each test, restored in tearDown so the
	 * LOGININ_GAME_DIRECTLY override set by one test cannot leak into the next.
	 */
	private Properties saved;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		saved = GameApplication.properties;
		GameActivity.nameP = "";
	}

	@After
	public void tearDown() {
		StandInServer.stop();
		GameApplication.properties = saved;
	}

	/** The update states run against the stand-in server until the app reaches the login (102). */
	private void startUp() throws Exception {
		StandInServer.start(18080, tmp.getRoot());
		AppDriver.launch(VerifyActivity.class, new Intent().putExtra("texture_compress_mask", 0L));
	}

	/**
	 * Reads the per-install channel user id that SFOnlineHelper creates in SharedPreferences
	 * "sfonline" on first login; null before any login has run.
	 */
	private static String installId() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sfonline", Context.MODE_PRIVATE)
				.getString("install_id", null);
	}

	/**
	 * Counts recorded messages whose first element, the event name, equals event; sent keeps every
	 * message, so 1 means the event went out exactly once.
	 */
	private static int count(String event) {
		int n = 0;
		for (String[] m : Cocos2dxHelper.sent) {
			n += m[0].equals(event) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns the first child of the content root's first child, which these tests treat as the
	 * login overlay: GONE once login has gone through, VISIBLE while it has not.
	 */
	private static View overlay(Activity game) {
		ViewGroup content = game.findViewById(android.R.id.content);
		return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	// Login before the game
	@Test
	public void channelLoginBeforeTheGameEntersItAsTheChannelUser() throws Exception {
		startUp();
		AppDriver.runUntil(() -> AppDriver.front instanceof ThirdLoginActivity, 30000);
		// Kept so the test can check after the hand-over that the login screen is finishing.
		Activity login = AppDriver.front;
		AppDriver.runUntil(() -> AppDriver.front instanceof GameActivity, 10000);
		assertEquals(GameActivity.class, AppDriver.front.getClass());
		// The channel user id from SFOnlineHelper's login reaches the game as its user name.
		assertEquals(installId(), GameActivity.nameP);
		assertTrue(login.isFinishing());
	}

	// Login inside the game
	@Test
	public void loginInsideTheGameSendsTheSidAndEntersTheSecondScene() throws Exception {
		// A copy of the saved properties with LOGININ_GAME_DIRECTLY set, so start-up opens
		// LoginGameActivity; tearDown restores the original object.
		Properties direct = new Properties();
		direct.putAll(saved);
		direct.setProperty("LOGININ_GAME_DIRECTLY", "true");
		GameApplication.properties = direct;
		// An install id holding '#' and ' ' must not split the sid.
		RuntimeEnvironment.getApplication().getSharedPreferences("sfonline", Context.MODE_PRIVATE).edit()
				.putString("install_id", "a#b c").commit();
		startUp();
		AppDriver.runUntil(() -> AppDriver.front instanceof LoginGameActivity, 30000);
		LoginGameActivity game = (LoginGameActivity) AppDriver.front;
		// The SDK's login answer is posted on the main looper, so it reaches the activity only
		// once the looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		// Limit -1 keeps trailing empty parts, so an empty last field still counts in the length
		// check. Expected parts: a 32-character lower-case hex token; the install id
		// form-URL-encoded ("a#b c" becomes "a%23b+c", so its '#' adds no part); a fixed value;
		// and the package name.
		String[] sid = GameActivity.nameP.split("#", -1);
		assertEquals(4, sid.length);
		assertTrue(sid[0], sid[0].matches("[0-9a-f]{32}"));
		assertEquals("a%23b+c", sid[1]);
		assertEquals("{253CF564-4BD5BDF4}", sid[2]);
		assertEquals(game.getPackageName(), sid[3]);
		assertEquals(1, count("Third_Enter_Second_J2C"));
		assertEquals(View.GONE, overlay(game).getVisibility());
		assertTrue(game.isLogined());
	}

	// Union 91048 drops a second success for the same channel user.
	@Test
	public void union91048DropsARepeatedLoginSuccess() throws Exception {
		// A 91048 build: its manifest names that channel, and start-up maps it (as ShowPicture does).
		Context app = RuntimeEnvironment.getApplication();
		// Writes the channel id into the package's manifest meta-data, which is where
		// SFOnlineHelper.login reads com.snowfish.channelid.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("com.snowfish.channelid", "{8C65AC64-3E812F5B}");
		assertEquals("91048", ThirdUnionMgr.GetUnionIdByCid("{8C65AC64-3E812F5B}"));
		LoginGameActivity game = AppDriver.launch(LoginGameActivity.class, new Intent());
		// Launching already ran one login to success and sent one Third_Enter_Second_J2C.
		assertEquals(1, count("Third_Enter_Second_J2C"));
		// A second login for the same install id. After the looper runs, the count stays at 1, the
		// overlay is shown and isLogined is false: this is what dropping the repeat looks like.
		game.showLogin();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("Third_Enter_Second_J2C"));
		assertEquals(View.VISIBLE, overlay(game).getVisibility());
		assertFalse(game.isLogined());
	}

	// A channel logout quits the game only while logged in.
	@Test
	public void logoutWhileLoggedInTellsTheGameToQuit() throws Exception {
		LoginGameActivity game = AppDriver.launch(LoginGameActivity.class, new Intent());
		// Before this event nothing is sent to C++, so without it the exit message below would not
		// be recorded.
		CPPManager.getInstance().recvMsgFromCPlusPlus("Third_ThirdPlatformManager_Has_Created_C2J", "", "{}");
		game.showLogin();
		// The login answer is still queued on the main looper, so the game is not yet logged in
		// and this logout sends no exit.
		game.onLogout(null);
		assertEquals(0, count("Third_Exit_Game_J2C"));
		shadowOf(Looper.getMainLooper()).idle();
		// Now logged in, so a logout sends Third_Exit_Game_J2C with "1" and an empty string.
		game.onLogout(null);
		assertArrayEquals(new String[] { "Third_Exit_Game_J2C", "1", "" },
				Cocos2dxHelper.sent.get(Cocos2dxHelper.sent.size() - 1));
	}
}
