package proj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part for the tests and the start example: runs the main looper while the app's
 * worker threads work, and creates each activity the app starts.
 */
public final class AppDriver {
	public interface Condition {
		boolean met();
	}

	public static Activity front = null;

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
