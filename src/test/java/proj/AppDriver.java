package proj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import com.snowfish.cn.ganga.base.IUtils;

import org.cocos2dx.lib.Cocos2dxHelper;

import proj.syjt.GameActivity;
import proj.unions.third.ThirdUnionMgr;
import proj.util.Resources;

/**
 * Plays Android's part for the tests and the start example: runs the main looper while the app's
 * worker threads work, and creates each activity the app starts.
 */
public final class AppDriver {
	public interface Condition {
		boolean met();
	}

	public static Activity front = null;

	/**
	 * Robolectric keeps one class loader for many tests, so the app's singletons are cleared before
	 * each test, as a new process would have them. Storage is mounted with 2 GB free, as on a phone; exit is
	 * turned into a SecurityException("exit") so a test can see it.
	 */
	public static void reset() throws Exception {
		String[][] statics = { { "proj.unions.cppmanager.CPPManager", "mTPM" },
				{ "proj.core.StateManager", "instance" }, { "proj.store.PreferenceStore", "instance" },
				{ "proj.syjt.GameActivity", "mActivity" }, { "proj.syjt.VerifyActivity", "instance" },
				{ "proj.unions.third.ShowPicture", "mRelativeLayout" }, { "proj.unions.third.ShowPicture", "mActivity" },
				{ "proj.entry.WaitingHelper", "instance" }, { "proj.entry.LibraryHelper", "instance" } };
		for (String[] field : statics) {
			Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		front = null;
		GameActivity.unionId = 0;
		// What ShowPicture sets up for the process, for tests that start later screens directly.
		Application app = RuntimeEnvironment.getApplication();
		Resources.setAssetManager(app.getAssets());
		Resources.setResourceManager(app.getResources());
		ThirdUnionMgr.GetUnionIdByCid(IUtils.getMetaDataString(app, "com.snowfish.channelid"));
		Cocos2dxHelper.sent.clear();
		Cocos2dxHelper.results.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		if (!(System.getSecurityManager() instanceof ExitBlocker)) {
			System.setSecurityManager(new ExitBlocker());
		}
	}

	static class ExitBlocker extends SecurityManager {
		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkPermission(Permission permission, Object context) {
		}

		/** Only the app's own exits are stopped; the test runner still ends its process. */
		@Override
		public void checkExit(int status) {
			for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
				if (frame.getClassName().startsWith("proj.") && !frame.getClassName().startsWith("proj.AppDriver")) {
					throw new SecurityException("exit");
				}
			}
		}
	}

	/** True when the action ended the process (System.exit). */
	public static boolean exits(Runnable action) {
		try {
			action.run();
		} catch (SecurityException e) {
			if ("exit".equals(e.getMessage())) {
				return true;
			}
			throw e;
		}
		return false;
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		front = activity;
		return activity;
	}

	/**
	 * Runs the looper (its clock moves with real time) and starts what the app starts, until the
	 * condition holds; fails after timeoutMs.
	 */
	public static void runUntil(Condition condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; front screen: " + name(front));
			}
			step();
		}
	}

	/** One turn: the looper runs 50 ms of its clock, then the next started activity is created. */
	public static void step() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			launch(type, next);
		}
		Thread.sleep(20);
	}

	public static String name(Activity activity) {
		return activity == null ? "none" : activity.getClass().getSimpleName();
	}

	/** Writes what the activity shows as a PNG. */
	public static void snapshot(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
