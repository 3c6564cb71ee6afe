/*
 * Checks, under Robolectric, the app's small rule-keeping pieces one at a time: display scaling,
 * configuration lookup, localized strings, MD5 hex, the saved library list, state transitions, the
 * unzip watchdog, asset copying, touch-event equality, locale receiver registration and union id
 * mapping. Every test starts from setUp, where AppDriver.reset clears the app's singletons and
 * static fields, so a value one test stores through PreferenceStore, StateManager or ThirdUnionMgr
 * does not reach the next. Several tests hand the application's logger to a helper before using
 * it, and the tests that post to handlers on the main looper advance that looper by hand with idle
 * or idleFor.
 */
package proj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import proj.core.GameApplication;
import proj.core.State;
import proj.core.StateManager;
import proj.core.ViewProtocol;
import proj.entry.LibraryHelper;
import proj.entry.LocaleMoniter;
import proj.store.PreferenceStore;
import proj.syjt.MoveEvent;
import proj.unions.ACROSS_UNION_TYPE;
import proj.unions.third.ThirdUnionMgr;
import proj.util.AssetsUtil;
import proj.util.EncryptUtil;
import proj.util.I18n;
import proj.util.UnzipChecker;

/**
 * The rules start-up, login and the game rest on, one group each.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * A fresh folder per test, removed afterwards, receives the copied assets.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Cast because the tests call GameApplication's own getString, getInteger, getLogger and
	 * getUpdatePath.
	 */
	private GameApplication app;

	@Before
	public void setUp() throws Exception {
		// Runs first so that every getInstance call below builds a fresh singleton instead of one
		// left by an earlier test.
		AppDriver.reset();
		app = (GameApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Sets the size the shadowed default display reports; it must be called before
	 * ViewProtocol.init for the assertions below to hold.
	 */
	private static void display(Activity activity, int width, int height) {
		Display display = ((WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		shadowOf(display).setWidth(width);
		shadowOf(display).setHeight(height);
	}

	@Test
	public void viewProtocolFitsTheDesignSizeToTheDisplayByPolicy() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A 2340 by 1080 screen; the EXACT_FIT scales asserted below (2340 / 1280 = 1.828125, 1080
		// / 720 = 1.5) imply a 1280 by 720 design size.
		display(activity, 2340, 1080);

		// SHOW_ALL takes the smaller scale, 1.5, so the design fills 1920 by 1080, centred with
		// (2340 - 1920) / 2 = 210 pixels on each side; the visible origin is -210 / 1.5 = -140
		// design units and designX(100) is 1.5 * 100 + 210 = 360.
		ViewProtocol.init(activity, ViewProtocol.ResolutionPolicy.SHOW_ALL);
		assertArrayEquals(new double[] { 210, 0, 1920, 1080 }, ViewProtocol.ViewPortRect, 1e-6);
		assertEquals(-140, ViewProtocol.VisibleOrigin[0], 1e-6);
		assertEquals(1.5f * 100 + 210, ViewProtocol.designX(100), 1e-4);
		assertEquals(19, ViewProtocol.fontSize());

		// NO_BORDER takes the larger scale, 1.828125, so the design height becomes 720 * 1.828125
		// = 1316.25 pixels, centred at (1080 - 1316.25) / 2 = -118.125, which cuts off the top and
		// bottom.
		ViewProtocol.init(activity, ViewProtocol.ResolutionPolicy.NO_BORDER);
		assertEquals(-118.125, ViewProtocol.ViewPortRect[1], 1e-6);
		assertEquals(1.828125f * 10 - 118.125f, ViewProtocol.designY(10), 1e-4);
		assertEquals(20, ViewProtocol.fontSize());
		assertEquals(23, ViewProtocol.fontSizeForGraphics());

		// FIXED_HEIGHT makes the whole display the viewport, with no offset.
		ViewProtocol.init(activity, ViewProtocol.ResolutionPolicy.FIXED_HEIGHT);
		assertArrayEquals(new double[] { 0, 0, 2340, 1080 }, ViewProtocol.ViewPortRect, 1e-6);

		// EXACT_FIT stretches each axis by its own ratio, so the viewport again starts at 0.
		ViewProtocol.init(activity, ViewProtocol.ResolutionPolicy.EXACT_FIT);
		assertEquals(1.828125f, ViewProtocol.ScaleX, 1e-6);
		assertEquals(1.5f, ViewProtocol.ScaleY, 1e-6);
		assertEquals(0, ViewProtocol.ViewPortRect[0], 1e-6);

		// With a zero-size display, designX(500) comes out 0 and fontSize gives 18.
		display(activity, 0, 0);
		ViewProtocol.init(activity, ViewProtocol.ResolutionPolicy.SHOW_ALL);
		assertEquals(0, ViewProtocol.designX(500), 1e-6);
		assertEquals(18, ViewProtocol.fontSize());
	}

	@Test
	public void configReadsUtf8TextPatternsAndTheUnionFromTheChannel() {
		// The title is stored as its UTF-8 bytes read one char per byte, which is how
		// Properties.load(InputStream) leaves UTF-8 text; getKey and getString are expected to
		// turn it back into the Chinese title.
		GameApplication.properties.setProperty("TITLE", new String("超级英雄".getBytes(StandardCharsets.UTF_8),
				StandardCharsets.ISO_8859_1));
		try {
			assertEquals("超级英雄", GameApplication.getKey("TITLE"));
			assertEquals("超级英雄", app.getString("TITLE"));
		} finally {
			// Removed in finally because properties is static and reset does not clear it, so the
			// key would reach later tests.
			GameApplication.properties.remove("TITLE");
		}
		// The two extra arguments are filled into the UPDATE_DIR pattern, giving "/g/updates/7".
		assertEquals("/g/updates/7", app.getString("UPDATE_DIR", "/g", "7"));
		// Setting the union id changes what both UNION_ID lookups return.
		ThirdUnionMgr.SetUnionId("91052");
		assertEquals("91052", GameApplication.getKey("UNION_ID"));
		assertEquals("91052", app.getString("UNION_ID"));
		assertEquals(Integer.valueOf(3), app.getInteger("MAX_DOWNLOAD_THREAD"));
		// A missing integer key gives null, not a default.
		assertNull(app.getInteger("NO_SUCH_KEY"));
		assertEquals(new File(GameApplication.getGamePath(), "updates").getAbsolutePath(), app.getUpdatePath());
	}

	@Test
	public void i18nLooksUpFormatsAndFallsBackToChinese() throws Exception {
		// The default locale here gives the English text, with the file name and the two counts
		// formatted in.
		assertEquals("Downloading a.zip (2/5)", I18n.getLocalizedString("check_file_download_file", "a.zip", 2, 5));
		assertEquals("OK", I18n.getLocalizedString("confirm_dialog_positive"));
		// An unknown key gives null.
		assertNull(I18n.getString("no_such_key"));

		// A language with no file of its own reads the Chinese one: a fresh copy of the class
		// starts under a French locale.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.FRENCH);
		try {
			// The class's own bytes are read so it can be defined a second time; the copy's
			// statics are then set up again under the French default.
			final byte[] code = readAll(I18n.class.getResourceAsStream("I18n.class"));
			// Loading asks the parent first by default, which would hand back the I18n already set
			// up; overriding loadClass defines this one name from the bytes and passes every other
			// name to the parent.
			ClassLoader fresh = new ClassLoader(I18n.class.getClassLoader()) {
				@Override
				protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
					if (name.equals(I18n.class.getName())) {
						return defineClass(name, code, 0, code.length);
					}
					return super.loadClass(name, resolve);
				}
			};
			Class<?> french = fresh.loadClass(I18n.class.getName());
			// The copy's getString is called through reflection with its varargs as an empty
			// Object[], and answers in Chinese for French.
			assertEquals("确定", french.getMethod("getString", String.class, Object[].class).invoke(null,
					"confirm_dialog_positive", new Object[0]));
		} finally {
			// Restored in finally because the default locale is shared by the whole JVM.
			Locale.setDefault(before);
		}
	}

	/**
	 * Closes the stream even when the read fails.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	@Test
	public void md5PurityIsUpperCaseHex() {
		// MD5 of "1" and of the empty string, as 32 upper-case hex digits.
		assertEquals("C4CA4238A0B923820DCC509A6F75849B", EncryptUtil.MD5Purity("1"));
		assertEquals("D41D8CD98F00B204E9800998ECF8427E", EncryptUtil.MD5Purity(""));
	}

	@Test
	public void librariesKeepTheirOrderAndAShorterListReplacesALongerOne() {
		LibraryHelper.setLogger(app.getLogger());
		// Before anything is saved, both the stored count and the version read -1.
		assertEquals(-1, PreferenceStore.getInstance().getInt("library_count"));
		assertEquals(-1, LibraryHelper.getInstance().getVersion());
		// Three paths, then two: getLibraries returns only the second list in its order, so no
		// third entry survives from the longer first list.
		LibraryHelper.getInstance().saveLibraries(new ArrayList<File>(Arrays.asList(new File("/l/a.so"),
				new File("/l/b.so"), new File("/l/c.so"))));
		LibraryHelper.getInstance().saveLibraries(new ArrayList<File>(Arrays.asList(new File("/l/d.so"),
				new File("/l/e.so"))));
		LibraryHelper.getInstance().saveVersion(4);
		assertEquals(Arrays.asList(new File("/l/d.so"), new File("/l/e.so")), LibraryHelper.getInstance().getLibraries());
		assertEquals(4, LibraryHelper.getInstance().getVersion());
	}

	/**
	 * Builds a State that appends "name.event" to log on entry, exit, pause and each handled
	 * message; onResume and showDialog leave no trace.
	 */
	private static State recording(final String name, final List<String> log) {
		return new State() {
			// Claims every message by returning true, and records its what code.
			public boolean handle(Message message) {
				log.add(name + ".handle" + message.what);
				return true;
			}

			public void onEntry() {
				log.add(name + ".entry");
			}

			public void onExit() {
				log.add(name + ".exit");
			}

			public void onPause() {
				log.add(name + ".pause");
			}

			public void onResume() {
			}

			public Dialog showDialog(int id) {
				return null;
			}
		};
	}

	@Test
	public void stateManagerExitsTheOldStateBeforeEnteringTheNew() {
		StateManager.setLogger(app.getLogger());
		StateManager states = StateManager.getInstance();
		// With no current state, handle returns false.
		assertFalse(states.handle(Message.obtain(null, 5)));
		List<String> log = new ArrayList<String>();
		states.entry(recording("a", log));
		// Entering b exits a first, so a.exit comes before b.entry in the log.
		states.entry(recording("b", log));
		states.handle(Message.obtain(null, 7));
		states.pause();
		// Entering null exits b and leaves no state, so the later pause, handle and showDialog
		// reach no State and record nothing.
		states.entry(null);
		states.pause();
		assertFalse(states.handle(Message.obtain(null, 7)));
		assertNull(states.showDialog(1));
		assertEquals(Arrays.asList("a.entry", "a.exit", "b.entry", "b.handle7", "b.pause", "b.exit"), log);
	}

	/** Instrumented, UnzipChecker reads the looper's clock, so a minute passes without waiting. */
	@Test
	@Config(instrumentedPackages = "proj.util")
	public void unzipCheckerReports97AfterAMinuteUnlessFinished() throws Exception {
		// Collects the what code of each message UnzipChecker sends to the handler.
		final List<Integer> got = new ArrayList<Integer>();
		UnzipChecker.setLogger(app.getLogger());
		UnzipChecker.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		});
		// One checker is never finished and one is finished at once; after 61 seconds of looper
		// time only the stalled one is expected to report 97.
		UnzipChecker stalled = UnzipChecker.check();
		UnzipChecker.check().finish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// The report may come from another thread, so the looper keeps running until it arrives or
		// 5 seconds pass.
		AppDriver.runUntil(() -> !got.isEmpty(), 5000);
		// A third checker is ended by finishAll before its minute passes; the sleep and the idle
		// give any late report time to arrive, and the list must still hold the single 97.
		UnzipChecker.check();
		UnzipChecker.finishAll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(97), got);
		stalled.finish();
	}

	@Test
	public void assetsUtilCountsAndCopiesAllButTheExcludedWithProgress() throws Exception {
		AssetsUtil.setLogger(app.getLogger());
		AssetManager assets = app.getAssets();
		String[] excluded = { "login/cmge.png" };
		// With no exclusions countFiles gives the full count under login; excluding login/cmge.png
		// gives one fewer.
		int all = AssetsUtil.countFiles(assets, "login", null);
		assertEquals(all - 1, AssetsUtil.countFiles(assets, "login", excluded));

		final List<Integer> progress = new ArrayList<Integer>();
		// Records the int stored under key "p" in each progress message.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				progress.add(msg.getData().getInt("p"));
			}
		};
		File target = temp.newFolder("copy");
		// Copies login's files straight into target, skipping the excluded one; the test expects
		// one progress message per copied file, the last carrying 100.
		AssetsUtil.copyFiles(assets, "login", 0, 100, 0, all - 1, target.getPath(), excluded, handler, 9, "p");
		// The handler is on the main looper, so its messages are delivered only when the looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(all - 1, target.list().length);
		assertFalse(new File(target, "cmge.png").exists());
		assertEquals(all - 1, progress.size());
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

		File plain = temp.newFolder("plain");
		// The overload without a handler copies the same files.
		AssetsUtil.copyFiles(assets, "login", plain.getPath(), excluded);
		assertEquals(all - 1, plain.list().length);
	}

	@Test
	public void moveEventsCompareTheirFirstCountPointers() {
		// Two new events compare equal.
		MoveEvent a = new MoveEvent();
		MoveEvent b = new MoveEvent();
		assertTrue(a.equals(b));
		// Two pointers count; the slot at index 5 lies beyond count.
		a.count = 2;
		a.ids[1] = 3;
		a.xs[1] = 1.5f;
		a.xs[5] = 9f;
		// set copies only the first count pointers, so b.xs[5] stays 0 and the events still
		// compare equal.
		b.set(a);
		assertTrue(b.equals(a));
		assertEquals(0f, b.xs[5], 0);
		// A y difference inside the first count pointers makes them unequal.
		b.ys[1] = 2f;
		assertFalse(b.equals(a));
		// Comparing with a non-MoveEvent gives false rather than an exception.
		assertFalse(a.equals("a"));
	}

	@Test
	public void localeMoniterRegistersOnce() {
		LocaleMoniter moniter = LocaleMoniter.getInstance();
		// A second register adds no second receiver, and a second unregister does not throw and
		// leaves none.
		moniter.register(app);
		moniter.register(app);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)).size());
		moniter.unregister(app);
		moniter.unregister(app);
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)).size());
	}

	@Test
	public void unionTypesAndChannelIdsMapToUnions() {
		// castFrom takes the id as text and maps null to the official union; valueOf maps an
		// unknown number such as 12 to official as well.
		assertEquals(ACROSS_UNION_TYPE.ACROSS_UNION_TYPE_UC, ACROSS_UNION_TYPE.castFrom("80001"));
		assertEquals(ACROSS_UNION_TYPE.ACROSS_UNION_TYPE_OFFICIAL, ACROSS_UNION_TYPE.castFrom(null));
		assertEquals(ACROSS_UNION_TYPE.ACROSS_UNION_TYPE_UC, ACROSS_UNION_TYPE.valueOf(80001));
		assertEquals(ACROSS_UNION_TYPE.ACROSS_UNION_TYPE_OFFICIAL, ACROSS_UNION_TYPE.valueOf(12));
		assertEquals(80001, ACROSS_UNION_TYPE.ACROSS_UNION_TYPE_UC.value());

		// GetUnionIdByCid also sets the current union, which GetUnionId then returns; a cid with
		// no mapping gives "-99" and sets that too.
		assertEquals("91041", ThirdUnionMgr.GetUnionIdByCid("{253CF564-4BD5BDF4}"));
		assertEquals("91048", ThirdUnionMgr.GetUnionIdByCid("{8c65ac64-3e812f5b}"));
		assertEquals("91048", ThirdUnionMgr.GetUnionId());
		assertEquals("-99", ThirdUnionMgr.GetUnionIdByCid("{00000000-00000000}"));
		assertEquals("-99", ThirdUnionMgr.GetUnionId());
	}
}
