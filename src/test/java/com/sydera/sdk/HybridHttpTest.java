package com.sydera.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sydera.sdk.http.LoginListener;
import com.sydera.sdk.utils.DeviceUtils;
import com.sydera.sdk.utils.LoginUtils;
import com.sydera.sdk.utils.OtherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import proj.AppDriver;
import standin.SdkServer;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HybridHttpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Saved when the test object is built, before setUp rewrites these static URLs, so tearDown
	 * can put the originals back.
	 */
	private final String[] urls = { HybridHttp.INTERFACE_LOGIN, HybridHttp.INTERFACE_ISCHANNELOPEN, HybridHttp.INTERFACE_PAY };
	private final String gameid = DeviceUtils.gameid;
	private String host;
	private SdkServer sdk;
	private Activity activity;
	/**
	 * Set only by the listener, so it stays null whenever a login ends some other way; the bind
	 * and fallback tests rely on that.
	 */
	private String[] success;
	private final LoginListener listener = new LoginListener() {
		public void LoginSuccess(String state, String userid, String username, String logintime, String sign) {
			success = new String[] { state, userid, username, logintime, sign };
		}
	};

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		StandInServer.start(0, tmp.getRoot());
		// The server starts on port 0 and its actual port is read back with getPort to build every
		// URL.
		host = "http://127.0.0.1:" + StandInServer.getPort() + "/";
		HybridHttp.INTERFACE_LOGIN = host + "sdk/login";
		HybridHttp.INTERFACE_ISCHANNELOPEN = host + "sdk/checkChannel";
		HybridHttp.INTERFACE_PAY = host + "sdk/pay";
		DeviceUtils.gameid = "g7";
		sdk = new SdkServer(tmp.getRoot());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		OtherUtils.setContext(activity);
		LoginUtils.setNativeUserinfo(new UserInfo());
		// Clears the static results so values left by an earlier test cannot satisfy this test's
		// waitFor.
		Hybrid.loginCount = 0;
		Hybrid.loginListener = null;
		Hybrid.payMoney = null;
		VqsManager.bindUser = VqsManager.lastPayFailure = null;
	}

	@After
	public void tearDown() {
		StandInServer.stop();
		HybridHttp.INTERFACE_LOGIN = urls[0];
		HybridHttp.INTERFACE_ISCHANNELOPEN = urls[1];
		HybridHttp.INTERFACE_PAY = urls[2];
		DeviceUtils.gameid = gameid;
	}

	interface Condition {
		boolean met();
	}

	/** Runs the main looper while the SDK's HTTP worker works (real time, at most 5 s). */
	private static void waitFor(Condition c) throws Exception {
		// 500 rounds of a 10 ms sleep give the 5 s bound; idling the main looper each round runs
		// what the worker posted to it.
		for (int i = 0; i < 500 && !c.met(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more, so a timeout fails with "timed out" instead of a later null
		// dereference.
		assertTrue("timed out", c.met());
	}

	private void login(String userid) {
		HybridHttp.Login(activity, userid, "", SdkServer.loginSign(userid, HybridHttp.CHANNEL), listener);
	}

	@Test
	public void loginOnAnOpenChannelSavesTheUserAndAnswersLoginSuccess() throws Exception {
		sdk.addChannel(HybridHttp.CHANNEL, 0);
		sdk.addUser("u1", "hero01", "pw1", 0);
		login("u1");
		waitFor(() -> success != null);
		assertEquals("success", success[0]);
		assertEquals("u1", success[1]);
		assertEquals("hero01", success[2]);
		assertTrue(success[3].matches("[0-9]+"));
		assertTrue(success[4].matches("[0-9a-f]{32}"));
		// The sign passed to the listener differs from the one sent, so the request sign is not
		// simply echoed back.
		assertNotEquals(SdkServer.loginSign("u1", HybridHttp.CHANNEL), success[4]);
		UserInfo saved = LoginUtils.getNativeUserinfo();
		assertEquals("u1/hero01/pw1/0", saved.getUserid() + "/" + saved.getUsername() + "/" + saved.getPassword() + "/" + saved.getIsBind());
		// Zero shows that the SDK's own login fallback did not run.
		assertEquals(0, Hybrid.loginCount);
	}

	@Test
	public void loginOnAClosedChannelBindsAnUnboundUserAndOpensTheWebGameForABoundOne() throws Exception {
		// Flag 1 marks the channel closed, where the first test uses 0 for open; the last argument
		// of addUser is the user's bind state.
		sdk.addChannel(HybridHttp.CHANNEL, 1);
		sdk.addUser("u1", "hero01", "pw1", 0);
		sdk.addUser("u2", "hero02", "pw2", 1);
		login("u1");
		waitFor(() -> VqsManager.bindUser != null);
		assertEquals("hero01", VqsManager.bindUser);
		assertEquals("pw1", VqsManager.bindPassword);
		// For the unbound user the name and password go to VqsManager, and ISBIND stays false.
		assertFalse(OtherUtils.getBooleanDate(HybridHttp.SHAREDPREFERENCE_ISBIND));
		login("u2");
		waitFor(() -> OtherUtils.getBooleanDate(HybridHttp.SHAREDPREFERENCE_ISBIND));
		// For the bound user the web game opens as an ACTION_VIEW intent on INTERFACE_WEB plus the
		// gameid "g7" set in setUp, and no LoginSuccess arrives.
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(HybridHttp.INTERFACE_WEB + "g7", web.getDataString());
		assertNull(success);
		assertEquals(0, Hybrid.loginCount);
	}

	@Test
	public void refusedUnreadableOrFailedLoginFallsBackToTheSdksOwnLogin() throws Exception {
		sdk.addChannel(HybridHttp.CHANNEL, 0);
		login("nobody"); // error 1
		waitFor(() -> Hybrid.loginCount == 1);
		assertSame(listener, Hybrid.loginListener);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("unknown user"));
		HybridHttp.INTERFACE_LOGIN = host + "push"; // 200 with an answer that does not decode
		login("nobody");
		waitFor(() -> Hybrid.loginCount == 2);
		// With the server stopped the request itself fails, which is the third case that must also
		// fall back.
		StandInServer.stop();
		login("nobody");
		waitFor(() -> Hybrid.loginCount == 3);
		assertNull(success);
	}

	@Test
	public void initChannelOpenKeepsWhetherTheChannelIsOpen() throws Exception {
		sdk.addChannel(HybridHttp.CHANNEL, 0);
		HybridHttp.initChannelOpen();
		// Waiting for the key to be stored, rather than for a value, shows that the first answer
		// has arrived.
		waitFor(() -> OtherUtils.prefs().contains(HybridHttp.SHAREDPREFERENCE_ISCHANNELOPEN));
		assertTrue(HybridHttp.isChannelOpen());
		// Adding the channel again with flag 1 closes it, so the second check has to overwrite the
		// stored value.
		sdk.addChannel(HybridHttp.CHANNEL, 1);
		HybridHttp.initChannelOpen();
		waitFor(() -> !HybridHttp.isChannelOpen());
	}

	@Test
	public void payAnswersHybridPayWithTheServersOrder() throws Exception {
		sdk.addUser("u1", "hero01", "pw1", 0);
		HybridHttp.OtherPay(activity, "u1", "6", "60 gems", "o-1", " "); // blank custom parameter: sent as ""
		waitFor(() -> Hybrid.payMoney != null);
		String[] order = sdk.orders().get(0).split("\t", -1);
		assertEquals("g7/u1/6/60 gems/o-1/", String.join("/", order).substring(order[0].length() + 1));
		assertEquals(order[0], Hybrid.payOrderid);
		assertEquals("u1", Hybrid.payUserid);
		assertEquals("60 gems", Hybrid.payProductname);
		// The amount string "6" comes back as the Long 6.
		assertEquals(Long.valueOf(6), Hybrid.payMoney);
		assertNull(VqsManager.lastPayFailure);
	}

	@Test
	public void refusedOrFailedPayReportsPayFailure() throws Exception {
		HybridHttp.OtherPay(activity, "nobody", "6", "60 gems", "o-1", "c"); // error 1
		waitFor(() -> VqsManager.lastPayFailure != null);
		// Reset between the two cases, so the second wait needs a new failure.
		VqsManager.lastPayFailure = null;
		StandInServer.stop();
		HybridHttp.OtherPay(activity, "nobody", "6", "60 gems", "o-2", "c");
		waitFor(() -> VqsManager.lastPayFailure != null);
		// Neither failed pay reaches the success fields.
		assertNull(Hybrid.payMoney);
	}
}
