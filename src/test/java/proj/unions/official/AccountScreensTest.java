/*
 * Drives ThirdLoginActivity into the game's own account screens and clicks through them as a
 * player would. With the channel id taken out of the manifest, the SDK's login fails and the
 * activity shows the account screen. Its register button swaps in the registration screen within
 * the same activity. Widgets are found by walking the view tree: text fields by their hint,
 * buttons and labels by position. Network tests start StandInServer on port 18080 over a temporary
 * folder; its accounts.properties, seeded with one account, is read back to see what registration
 * stored.
 */
package proj.unions.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import proj.AppDriver;
import proj.syjt.GameActivity;
import proj.unions.third.ShowPicture;
import proj.unions.third.ThirdLoginActivity;
import proj.unions.third.ThirdUnionMgr;
import standin.StandInServer;

/** The game's own account screen (OfficialLoginUI) and registration (RegUI). */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		GameActivity.nameP = "";
		// The only account at the start: hero01 with password secret1. registerRefusalsToast
		// relies on it still being the single entry when it ends.
		try (FileWriter w = new FileWriter(tmp.newFile("accounts.properties"))) {
			w.write("hero01=secret1\n");
		}
	}

	@After
	public void tearDown() {
		StandInServer.stop();
	}

	/** ThirdLoginActivity as the program opens it; the channel SDK fails (no channel id), so it shows OfficialLoginUI. */
	private static ThirdLoginActivity accountScreen() {
		Context app = RuntimeEnvironment.getApplication();
		// Without com.snowfish.channelid, SFOnlineHelper.login answers onLoginFailed, and that
		// failure is what brings up the account screen.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.remove("com.snowfish.channelid");
		ThirdLoginActivity login = AppDriver.launch(ThirdLoginActivity.class, new Intent());
		// The account-name hint proves the account screen is showing.
		assertNotNull(field(login, "请输入帐号"));
		return login;
	}

	/**
	 * Adds v, then each descendant depth first, parent before children; buttons() indices depend
	 * on this order.
	 */
	private static List<View> views(View v, List<View> out) {
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	private static EditText field(Activity a, String hint) {
		for (View v : views(a.findViewById(android.R.id.content), new ArrayList<View>())) {
			// String.valueOf turns a missing hint into "null" instead of failing on it.
			if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) {
				return (EditText) v;
			}
		}
		// Null when no field has that hint, which the tests use to tell the two screens apart.
		return null;
	}

	/** The screen's image buttons and labels (TextViews that are not EditTexts), in the order it adds them. */
	private static List<TextView> buttons(Activity a) {
		List<TextView> out = new ArrayList<TextView>();
		for (View v : views(a.findViewById(android.R.id.content), new ArrayList<View>())) {
			if (v instanceof TextView && !(v instanceof EditText)) {
				out.add((TextView) v);
			}
		}
		return out;
	}

	private static void fill(Activity a, String name, String pw, String again) {
		field(a, "请输入帐号").setText(name);
		field(a, "请输入密码").setText(pw);
		// Only the registration screen has the confirm field; null skips it.
		if (again != null) {
			field(a, "再次输入密码").setText(again);
		}
	}

	private static void toast(String text) throws Exception {
		// Waits for the latest toast to match, because the answer depends on a server request and
		// may arrive after the click returns.
		AppDriver.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private Properties accounts() throws Exception {
		Properties p = new Properties();
		// The accounts file in the folder StandInServer was started over.
		try (FileInputStream in = new FileInputStream(new File(tmp.getRoot(), "accounts.properties"))) {
			p.load(in);
		}
		return p;
	}

	// buttons() indices. OfficialLoginUI: 1 remember switch, 2 account picker, 3 enter, 4 one-tap register,
	// 5 register (absent for 999999). RegUI: 3 terms, 4 register, 5 back.

	// Game-account login, opened by the SDK's login failure
	@Test
	public void gameAccountLoginEntersTheGame() throws Exception {
		StandInServer.start(18080, tmp.getRoot());
		ThirdLoginActivity login = accountScreen();
		fill(login, "hero01", "secret1", null);
		// Index 3 is the enter button.
		buttons(login).get(3).performClick();
		AppDriver.runUntil(() -> AppDriver.front instanceof GameActivity, 10000);
		assertEquals("hero01", GameActivity.nameP);
		assertTrue(login.isFinishing());
	}

	// A wrong password, then a refused connection, stay on the screen with a toast.
	@Test
	public void wrongPasswordAndServerDownToast() throws Exception {
		StandInServer.start(18080, tmp.getRoot());
		ThirdLoginActivity login = accountScreen();
		fill(login, "hero01", "secret2", null);
		buttons(login).get(3).performClick();
		toast("密码错误");
		// With the server stopped, the same click fails to connect.
		StandInServer.stop();
		buttons(login).get(3).performClick();
		toast("登录服务器失败");
		assertFalse(login.isFinishing());
		// No activity was started, so the player stays on the account screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// The remember-password switch flips its stored state and its image; a login keeps the name, the password
	// and the picker's entry only while the switch is on.
	@Test
	public void rememberSwitchDecidesWhatLoginKeeps() throws Exception {
		StandInServer.start(18080, tmp.getRoot());
		ThirdLoginActivity login = accountScreen();
		TextView remember = buttons(login).get(1);
		// The switch's off-state bitmap. The checks below compare instances, so turning the switch
		// off must bring back this very bitmap.
		Bitmap off = ((BitmapDrawable) remember.getBackground()).getBitmap();
		remember.performClick();
		// Each click flips the stored needsave value between 1 and 0.
		assertEquals(1, OfficialLoginUI.getSaveInt("needsave"));
		assertNotSame(off, ((BitmapDrawable) remember.getBackground()).getBitmap());
		remember.performClick();
		assertEquals(0, OfficialLoginUI.getSaveInt("needsave"));
		assertSame(off, ((BitmapDrawable) remember.getBackground()).getBitmap());
		fill(login, "hero01", "secret1", null);
		buttons(login).get(3).performClick();
		AppDriver.runUntil(() -> AppDriver.front instanceof GameActivity, 10000);

		// The switch was off at login, so nothing was kept: both fields are empty and the picker
		// has no names.
		ThirdLoginActivity next = accountScreen();
		assertEquals("", field(next, "请输入帐号").getText().toString());
		assertEquals("", field(next, "请输入密码").getText().toString());
		assertTrue(OfficialLoginUI.getAllName().isEmpty());
		// Turns the switch on and logs in again; this time the test waits for the screen to
		// finish.
		buttons(next).get(1).performClick();
		fill(next, "hero01", "secret1", null);
		buttons(next).get(3).performClick();
		AppDriver.runUntil(next::isFinishing, 10000);

		// With the switch on, the name and password come back and the picker lists exactly one
		// account.
		ThirdLoginActivity last = accountScreen();
		assertEquals("hero01", field(last, "请输入帐号").getText().toString());
		assertEquals("secret1", field(last, "请输入密码").getText().toString());
		buttons(last).get(2).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, picker.getListView().getAdapter().getCount());
		assertEquals("hero01", picker.getListView().getAdapter().getItem(0));
	}

	// One-tap registration makes an account, enters the game, and the picker offers it next time.
	@Test
	public void oneTapRegisterThenPickTheAccount() throws Exception {
		StandInServer.start(18080, tmp.getRoot());
		ThirdLoginActivity login = accountScreen();
		// Index 4, one-tap register, needs no input; the generated name and password end up in
		// GameActivity.
		buttons(login).get(4).performClick();
		AppDriver.runUntil(() -> AppDriver.front instanceof GameActivity, 10000);
		String name = GameActivity.nameP;
		String pw = GameActivity.pwP;
		// The account file now holds the generated pair.
		assertEquals(pw, accounts().getProperty(name));
		ThirdLoginActivity again = accountScreen();
		assertEquals(name, field(again, "请输入帐号").getText().toString());
		// Fields are cleared so that only the picker can fill them.
		fill(again, "", "", null);
		buttons(again).get(2).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picking the entry fills both fields and closes the picker.
		shadowOf(picker).clickOnItem(0);
		assertEquals(name, field(again, "请输入帐号").getText().toString());
		assertEquals(pw, field(again, "请输入密码").getText().toString());
		assertFalse(picker.isShowing());
	}

	// Union 999999 has no register button.
	@Test
	public void union999999HasNoRegisterButton() throws Exception {
		ThirdUnionMgr.SetUnionId("999999");
		// Six widgets rather than the seven regScreen expects: the register button at index 5 is
		// missing.
		assertEquals(6, buttons(accountScreen()).size());
	}

	private static ThirdLoginActivity regScreen() {
		ThirdLoginActivity login = accountScreen();
		// Seven widgets, with index 5 as register; clicking it swaps in the registration screen.
		assertEquals(7, buttons(login).size());
		buttons(login).get(5).performClick();
		assertNotNull(field(login, "再次输入密码"));
		return login;
	}

	// Registration
	@Test
	public void registerEntersTheGame() throws Exception {
		StandInServer.start(18080, tmp.getRoot());
		AppDriver.launch(ShowPicture.class, new Intent(Intent.ACTION_MAIN)).finish(); // start-up resolves the union
		ThirdLoginActivity login = regScreen();
		fill(login, "newhero1", "secret12", "secret12");
		// On the registration screen, index 4 is register.
		buttons(login).get(4).performClick();
		AppDriver.runUntil(() -> AppDriver.front instanceof GameActivity, 10000);
		assertEquals("newhero1", GameActivity.nameP);
		assertEquals("secret12", accounts().getProperty("newhero1"));
		// The request path carries name, password and union id joined by backticks and URL-encoded
		// as one segment.
		assertTrue(StandInServer.requests.contains("/account/reg/" + URLEncoder.encode("newhero1`secret12`91041", "UTF-8")));
		assertTrue(login.isFinishing());
	}

	// What the screen itself refuses (no server needed: a request would toast the network failure).
	@Test
	public void registerChecksItsFields() {
		ThirdLoginActivity login = regScreen();
		// Each row holds name, password, confirm and expected toast. "hero5" has 5 characters,
		// under the 6-16 range; "secret12345678901" has 17, over it.
		String[][] cases = { { "", "", "", "帐号不能为空" }, { "newhero1", "", "", "密码不能为空" },
				{ "newhero1", "secret12", "secret13", "确认密码和密码输入不相同" }, { "hero5", "secret12", "secret12", "帐号必需为6-16位字符" },
				{ "newhero1", "secret12345678901", "secret12345678901", "密码必需为6-16位字符" } };
		for (String[] c : cases) {
			fill(login, c[0], c[1], c[2]);
			buttons(login).get(4).performClick();
			// The name serves as the failure message, so a failing row can be found.
			assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
		}
	}

	// The server's refusals the client can cause (its own checks stop 1 and 2; the union is always a number:
	// no 7), then a refused connection.
	@Test
	public void registerRefusalsToast() throws Exception {
		StandInServer.start(18080, tmp.getRoot());
		ThirdLoginActivity login = regScreen();
		// Each row holds name, the server's refusal code and expected toast. hero01 already
		// exists, and "new`hero" contains the backtick the request uses as its separator.
		String[][] cases = { { "hero01", "3", "该帐号已被注册" }, { "new_hero", "8", "获取单机ID错误2" }, { "new`hero", "9", "注册失败" },
				{ "newhero1", "6", "请更换DM或再次下载游戏" } };
		for (String[] c : cases) {
			// Only code 6 needs a device without a model; otherwise the code column is just for
			// reading.
			if (c[1].equals("6")) {
				ShadowBuild.setModel(""); // a device without a model name sends an empty user_agent
			}
			fill(login, c[0], "secret12", "secret12");
			buttons(login).get(4).performClick();
			toast(c[2]);
		}
		StandInServer.stop();
		buttons(login).get(4).performClick();
		toast("网络不给力,再试试吧..");
		// No refusal added an account; only the seeded hero01 remains.
		assertEquals(1, accounts().size());
		assertFalse(login.isFinishing());
	}

	// The terms dialog closes with its button; back returns to the login screen.
	@Test
	public void termsDialogAndBackToLogin() {
		ThirdLoginActivity login = regScreen();
		// Index 3 opens the terms dialog.
		buttons(login).get(3).performClick();
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("服务条款", shadowOf(terms).getTitle().toString());
		terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The dismissal completes only once the looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(terms.isShowing());
		// Index 5 is back: the confirm field goes away and the account field returns.
		buttons(login).get(5).performClick();
		assertNull(field(login, "再次输入密码"));
		assertNotNull(field(login, "请输入帐号"));
	}
}
