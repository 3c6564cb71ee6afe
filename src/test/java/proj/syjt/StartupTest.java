/*
 * Runs start-up end to end, from the ShowPicture splash through VerifyActivity's network, storage,
 * version and file checks to ThirdLoginActivity, against StandInServer on port 18080 serving the
 * temporary folder. Tests place files with put, point GameApplication.properties entries at good
 * or failing addresses, launch with verify(), then wait with AppDriver.runUntil or dialog() for
 * the screen or alert that marks the outcome. A second local server from other() supplies a
 * redirect to a missing file and a download that breaks off. Properties are cloned before each
 * test and restored after, because tests overwrite them. The last tests run
 * MultiThreadRetryBrokenHttpConnector directly over part files written by part().
 */
package proj.syjt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import proj.AppDriver;
import proj.core.GameApplication;
import proj.entry.ResourceVersionHelper;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.MultiThreadRetryBrokenHttpConnector;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ShowPicture;
import proj.unions.third.ThirdLoginActivity;
import proj.util.EncryptUtil;
import proj.util.I18n;
import standin.StandInServer;

/** Start-up: ShowPicture -> VerifyActivity's states -> login. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	/**
	 * Folder served by StandInServer, where a file put at bad.txt or a.bin is fetched as
	 * files/bad.txt or files/a.bin.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	private Properties saved;
	/**
	 * Set only by other(), right after broken, so tearDown closes both exactly when other() ran.
	 */
	private HttpServer other;
	private ServerSocket broken;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		// The clone is a separate object, so setProperty calls in a test change only the live
		// properties, and tearDown can swap the copy back.
		saved = (Properties) GameApplication.properties.clone();
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.stop();
		if (other != null) {
			other.stop(0);
			broken.close();
		}
		GameApplication.properties = saved;
	}

	@Test
	public void freshInstallRunsFromTheSplashThroughTheChecksToLogin() throws Exception {
		put("cdn/pkm/ui/extra.txt", "extra".getBytes());
		put("cdn/pkm/text/version.txt", "server copy".getBytes()); // present: not fetched again
		StandInServer.start(18080, root.getRoot());
		ShowPicture splash = AppDriver.launch(ShowPicture.class, new Intent(Intent.ACTION_MAIN));
		assertSame(splash, CPPManager.getInstance().getCurActivity());
		// The splash hands over to VerifyActivity with a texture_compress_mask of 0, and is by
		// then finishing while still showing its image.
		AppDriver.runUntil(() -> AppDriver.front instanceof VerifyActivity, 10000);
		assertTrue(splash.isFinishing());
		assertTrue(showsImage(splash.getWindow().getDecorView()));
		assertEquals(0L, AppDriver.front.getIntent().getLongExtra("texture_compress_mask", -1));
		AppDriver.runUntil(() -> AppDriver.front instanceof ThirdLoginActivity, 20000);
		// The installed version.txt holds the bundled text, not the copy under cdn. The file list
		// request names texture pkm and resource 1. res.ver begins with the version and its
		// MD5Purity digest.
		assertEquals("resource package 1", text("text/version.txt"));
		assertTrue(game("ui/readme.txt").isFile());
		assertEquals("extra", text("ui/extra.txt"));
		assertTrue(StandInServer.requests.toString(),
				StandInServer.requests.contains("/update/filelist?platform=android&union=91041&texture=pkm&res=1"));
		assertEquals("1\n" + EncryptUtil.MD5Purity("1"), String.join("\n",
				Files.readAllLines(game("res.ver").toPath()).subList(0, 2)));
	}

	@Test
	public void fileCheckGoesOnToLoginWithoutACdnAddress() throws Exception {
		put("cdn/pkm/ui/extra.txt", "extra".getBytes());
		StandInServer.start(18080, root.getRoot());
		// With DOWN_URL at a missing page no CDN address is learned, so the check moves on to
		// login without fetching ui/extra.txt.
		GameApplication.properties.setProperty("DOWN_URL", "{0}update/none"); // 404: no cdn address
		verify();
		AppDriver.runUntil(() -> AppDriver.front instanceof ThirdLoginActivity, 20000);
		assertFalse(game("ui/extra.txt").exists());
	}

	@Test
	public void fileCheckGoesOnToLoginWhenTheFileListIsMissing() throws Exception {
		StandInServer.start(18080, root.getRoot());
		GameApplication.properties.setProperty("CHECK_FILES_URL", other() + "/list"); // moved to a 404
		verify();
		AppDriver.runUntil(() -> AppDriver.front instanceof ThirdLoginActivity, 20000);
	}

	@Test
	public void aFileWhoseDownloadBreaksOffIsNotLeftHalfWritten() throws Exception {
		put("cdn/pkm/ui/extra.txt", "extra".getBytes());
		StandInServer.start(18080, root.getRoot());
		// other()'s /cdn names the broken server as the CDN. Its body stops after 3 of 16
		// announced bytes, and no partial ui/extra.txt may remain.
		GameApplication.properties.setProperty("DOWN_URL", other() + "/cdn");
		verify();
		AppDriver.runUntil(() -> AppDriver.front instanceof ThirdLoginActivity, 20000);
		assertFalse(game("ui/extra.txt").exists());
	}

	@Test
	public void backOnTheSplashReleasesTheGame() throws Exception {
		ShowPicture splash = AppDriver.launch(ShowPicture.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(AppDriver.exits(splash::onBackPressed));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void noNetworkShowsDialog11WhoseExitButtonLeadsToTheGamesExitDialog() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// A null active network makes the check show the network alert.
		shadowOf(cm).setActiveNetworkInfo(null);
		VerifyActivity verify = verify();
		AlertDialog network = dialog(I18n.getLocalizedString("confirm_dialog_content_network"));
		// The exit button sends 0: GameApplication.exit asks the SDK, which leaves it to the game's own dialog.
		assertFalse(AppDriver.exits(() -> network.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
		// The second alert's message is built around the app_name string. Its negative button ends
		// the app and finishes the start-up screen.
		AlertDialog confirm = dialog("退出" + I18n.getLocalizedString("app_name") + "?");
		assertTrue(AppDriver.exits(() -> confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
		assertTrue(verify.isFinishing());
	}

	@Test
	public void noStorageShowsDialog21() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		verify();
		dialog(I18n.getLocalizedString("confirm_dialog_content_sd"));
		assertFalse(game("text").exists());
	}

	@Test
	public void bundledPackageReplacesOnlyAnOlderInstall() throws Exception {
		// A stale file plus a res.ver of version 0 make the install older than the bundled package
		// 1. res.ver holds the version line and its digest line, the form the fresh-install test
		// reads back.
		File stale = game("ui/old.txt");
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		Files.write(game("res.ver").toPath(), ("0\n" + EncryptUtil.MD5Purity("0") + "\n").getBytes());
		verify(); // nothing listens on 18080: the run stops after the copy
		// The next run waits for an alert with the same message, so this one is dismissed first.
		dialog(I18n.getLocalizedString("confirm_dialog_content_failed_network")).dismiss();
		assertFalse(stale.exists());
		assertEquals("resource package 1", text("text/version.txt"));
		assertEquals(1, ResourceVersionHelper.getInstance().getResourceVersion());

		// version.txt serves as a marker: if the bundled package were copied again the file would
		// come back.
		game("text/version.txt").delete(); // installed 1 now: the bundled res1 is not newer
		AppDriver.reset();
		verify();
		dialog(I18n.getLocalizedString("confirm_dialog_content_failed_network")).dismiss();
		assertFalse(game("text/version.txt").exists());

		// Two newer packages, listed in text order ("res12" before "res9"), unzip lowest version first.
		// An asset path added for this test holds them; the app ships neither.
		File apk = root.newFile("assets.apk");
		// The apk-like zip holds two asset entries, each an inner zip built by zip() with a
		// version.txt and one empty named file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("assets/res9/pkm/r9.zip"));
			out.write(zip("bundled nine", "ui/nine.txt"));
			out.putNextEntry(new ZipEntry("assets/res12/pkm/r12_ui.zip"));
			out.write(zip("bundled resource twelve", "ui/panel.txt"));
		}
		AppDriver.reset();
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
		verify();
		dialog(I18n.getLocalizedString("confirm_dialog_content_failed_network"));
		// Ending at version 12 with its text shows res12 was unzipped after res9, over it.
		assertEquals("bundled resource twelve", text("text/version.txt"));
		assertTrue(game("ui/panel.txt").exists());
		assertEquals(12, ResourceVersionHelper.getInstance().getResourceVersion());
	}

	@Test
	public void versionCheckFailuresShowTheirDialogs() throws Exception {
		// With no server on 18080 the version request fails to connect, giving the failed_network
		// alert. A non-answer served as CHECK_RES_URL then gives failed_parse.
		verify(); // nothing listens on 18080
		dialog(I18n.getLocalizedString("confirm_dialog_content_failed_network"));

		AppDriver.reset();
		put("bad.txt", "not an update answer".getBytes());
		StandInServer.start(18080, root.getRoot());
		GameApplication.properties.setProperty("CHECK_RES_URL", "{0}files/bad.txt");
		verify();
		dialog(I18n.getLocalizedString("confirm_dialog_content_failed_parse"));
	}

	@Test
	public void apkUpdateIsConfirmedResumedAndHandedToTheInstaller() throws Exception {
		// 5000 random bytes are served as the version 5 apk, and the .tmp holds the first 2000 of
		// them as if an earlier download stopped there.
		byte[] apk = bytes(5000);
		put("apk/5/game.apk", apk);
		File tmp = game("updates/5/game.apk.tmp"); // left by an earlier run
		tmp.getParentFile().mkdirs();
		Files.write(tmp.toPath(), java.util.Arrays.copyOf(apk, 2000));
		StandInServer.start(18080, root.getRoot());
		verify();
		dialog(I18n.getLocalizedString("confirm_dialog_content_update_apk")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install = { null };
		// The installer intent only appears after looper tasks run, so each pass idles the main
		// looper. The one-slot array lets the lambda hand the intent out.
		AppDriver.runUntil(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
		}, 20000);
		File done = game("updates/5/game.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(Uri.fromFile(done), install[0].getData());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Full equality shows the 2000 kept bytes and the rest fetched from the server join in
		// order.
		assertArrayEquals(apk, Files.readAllBytes(done.toPath()));
	}

	@Test
	public void apkMissingOnTheServerShowsTheIoDialog() throws Exception {
		File apk = put("apk/5/game.apk", bytes(100));
		StandInServer.start(18080, root.getRoot());
		verify();
		AlertDialog confirm = dialog(I18n.getLocalizedString("confirm_dialog_content_update_apk"));
		// Deleting after the confirm alert shows but before the click makes the download itself
		// fail, which raises the io alert.
		apk.delete();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog(I18n.getLocalizedString("confirm_dialog_content_failed_io"));
	}

	@Test
	public void resourceUpdateResumesItsPartsMergesUnzipsAndClearsTheUpdateFolder() throws Exception {
		// Parts are 1000 bytes. 4500 random bytes barely compress, so the zip is somewhat larger
		// and splits into at least five parts.
		GameApplication.properties.setProperty("PARTITION_CRITICAL", "1000");
		byte[] big = bytes(4500);
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("text/version.txt"));
			out.write("resource package 2".getBytes());
			out.putNextEntry(new ZipEntry("ui/big.bin"));
			out.write(big);
		}
		byte[] pack = zip.toByteArray();
		put("res/2/pack.zip", pack);
		// The delete list names one file in the game folder and one path leading outside it. Only
		// the first is expected to go, from disk and from res.ver.
		put("res/2/delete.del", "ui/readme.txt\n../outside.txt\n".getBytes());
		File outside = new File(game("").getParentFile(), "outside.txt");
		outside.getParentFile().mkdirs();
		outside.createNewFile();
		// Parts left by an earlier run: part 0 done, part 1 half done, the others begun, one broken file.
		File dir = game("updates/2");
		dir.mkdirs();
		// Each part file is a 16-byte header of start and end, then data. part0 is complete and
		// renamed; part1.tmp has 500 of its 1000 bytes. The loop writes header-only .tmp files
		// from part2 while i*1000 is below the zip length, clipping the last end. For a 4600-byte
		// zip, part4 covers 4000 to 4600. part9.tmp is shorter than a header and lies past every
		// real part.
		part(new File(dir, "pack.zip.part0"), 0, 1000, pack, 1000);
		part(new File(dir, "pack.zip.part1.tmp"), 1000, 2000, pack, 500);
		for (int i = 2; i * 1000 < pack.length; i++) {
			part(new File(dir, "pack.zip.part" + i + ".tmp"), i * 1000, Math.min(i * 1000 + 1000, pack.length), pack, 0);
		}
		Files.write(new File(dir, "pack.zip.part9.tmp").toPath(), new byte[3]);
		StandInServer.start(18080, root.getRoot());
		verify();
		AppDriver.runUntil(() -> AppDriver.front instanceof ThirdLoginActivity, 30000);
		assertEquals("resource package 2", text("text/version.txt"));
		assertArrayEquals(big, Files.readAllBytes(game("ui/big.bin").toPath()));
		assertEquals(2, ResourceVersionHelper.getInstance().getResourceVersion());
		assertFalse(game("ui/readme.txt").exists());
		assertFalse(Files.readAllLines(game("res.ver").toPath()).contains("ui/readme.txt"));
		assertTrue(outside.exists());
		// After a successful update the whole updates folder is removed.
		assertFalse(game("updates").exists());
	}

	@Test
	public void resourceDownloadFetchesThePartsLostFromDisk() throws Exception {
		byte[] data = bytes(2500);
		File dir = root.newFolder("dl");
		// 2500 bytes in 1000-byte parts gives parts 0, 1 and 2, the last covering 2000 to 2500.
		part(new File(dir, "a.bin.part0"), 0, 1000, data, 1000); // parts 1 and 2 never reached the disk
		assertEquals("doCompleted", download(dir, data));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "a.bin").toPath()));
	}

	@Test
	public void resourceDownloadMergesAfreshOverAStaleMergedFile() throws Exception {
		byte[] data = bytes(2500);
		File dir = root.newFolder("dl");
		Files.write(new File(dir, "a.bin.tmp").toPath(), new byte[7]); // left by a merge cut short
		assertEquals("doCompleted", download(dir, data));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "a.bin").toPath()));
	}

	@Test
	public void resourceDownloadWhoseMergedFileCannotTakeItsNameFailsAndKeepsItsParts() throws Exception {
		File dir = root.newFolder("dl");
		// A non-empty folder named a.bin blocks the merged file from taking that name.
		new File(dir, "a.bin/busy").mkdirs(); // a folder holds the name
		assertEquals("doFailed", download(dir, bytes(2500)));
		assertTrue(new File(dir, "a.bin.part2").isFile());
	}

	@Test
	public void emptyResourceFileDownloadsAsAnEmptyFile() throws Exception {
		File dir = root.newFolder("dl");
		assertEquals("doCompleted", download(dir, new byte[0]));
		assertEquals(0, Files.size(new File(dir, "a.bin").toPath()));
	}

	/** Serves data as a.bin, downloads it into dir in parts of 1000 bytes; the first callback made. */
	private String download(File dir, byte[] data) throws Exception {
		// The data is served as files/a.bin. The Callback proxy records each called method's name,
		// and run() executes on the test thread. poll returns the first name, or null if none
		// arrives within 15 seconds.
		put("a.bin", data);
		StandInServer.start(18080, root.getRoot());
		GameApplication.properties.setProperty("PARTITION_CRITICAL", "1000");
		GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
		MultiThreadRetryBrokenHttpConnector.setLogger(app.getLogger());
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		new MultiThreadRetryBrokenHttpConnector(app, new DownloadEntity("http://127.0.0.1:18080/files/a.bin", dir.getPath(), "a.bin"),
				(Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class<?>[] { Callback.class }, (p, m, a) -> {
					got.add(m.getName());
					return null;
				})).run();
		return got.poll(15, TimeUnit.SECONDS);
	}

	/** Answers what the stand-in does not: /list moves to a 404, /cdn names a server whose file breaks off. */
	private String other() throws Exception {
		// Port 0 picks a free loopback port. The thread serves a single connection and then ends.
		broken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket c = broken.accept()) { // a chunk of 16 bytes announced, 3 sent, the connection ended
				c.getInputStream().read(new byte[8192]);
				// "10" is the hex chunk size 16, but only "ext" follows before try-with-resources
				// closes the socket and cuts the body short. An IOException, as when tearDown
				// closes the socket with nobody connected, is ignored.
				c.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\next".getBytes());
			} catch (IOException e) {
			}
		}).start();
		other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", ex -> {
			byte[] xml = ("<cdn url=\"http://127.0.0.1:" + broken.getLocalPort() + "\"/>").getBytes();
			if (ex.getRequestURI().getPath().equals("/list")) {
				ex.getResponseHeaders().set("Location", "http://127.0.0.1:18080/files/none");
				// A length of -1 sends the redirect with no body. Every other path gets the cdn
				// element naming the broken server.
				ex.sendResponseHeaders(302, -1);
			} else {
				ex.sendResponseHeaders(200, xml.length);
				ex.getResponseBody().write(xml);
			}
			ex.close();
		});
		other.start();
		return "http://127.0.0.1:" + other.getAddress().getPort();
	}

	private static VerifyActivity verify() {
		// Starts VerifyActivity directly, skipping the splash, with the same mask of 0 the splash
		// passes on.
		return AppDriver.launch(VerifyActivity.class, new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class)
				.putExtra("texture_compress_mask", 0L));
	}

	/** Runs the app until an alert with this message shows. */
	private static AlertDialog dialog(String message) throws Exception {
		AppDriver.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a missing message into "null" rather than throwing, so such an
			// alert simply does not match.
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean showsImage(View view) {
		if (view instanceof ImageView) {
			return ((ImageView) view).getDrawable() != null;
		}
		// For a view that is not a group the condition fails at once, and the depth-first search
		// ends on the first image with a drawable.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (showsImage(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static void part(File file, long start, long end, byte[] data, int length) throws Exception {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// DataOutputStream writes each long as 8 big-endian bytes, then length bytes of data
			// starting at start. A length of 0 writes only the header.
			out.writeLong(start);
			out.writeLong(end);
			out.write(data, (int) start, length);
		}
	}

	private File put(String path, byte[] content) throws Exception {
		File file = new File(root.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	private static byte[] zip(String version, String file) throws IOException {
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("text/version.txt"));
			out.write(version.getBytes());
			// The second entry is left empty, since only its name is checked.
			out.putNextEntry(new ZipEntry(file));
		}
		return zip.toByteArray();
	}

	private static File game(String path) {
		return new File(GameApplication.getGamePath(), path);
	}

	private static String text(String path) throws Exception {
		// trim drops any trailing newline, so the file text compares equal to the plain string.
		return new String(Files.readAllBytes(game(path).toPath()), StandardCharsets.UTF_8).trim();
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Seeding with n gives the same bytes for the same length on every call.
		new Random(n).nextBytes(b);
		return b;
	}
}
