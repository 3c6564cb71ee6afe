/*
 * Sends each level to the matching android.util.Log call, all under one fixed tag so the output
 * can be filtered by it; close is empty.
 */
package proj.debug;

import android.util.Log;

/**
 * Writes through android.util.Log.
 */
public class ConsoleLogger implements Logger {
	private static final String TAG = "superhero";

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

	public void warn(String msg) {
		Log.w(TAG, msg);
	}

	public void error(String msg) {
		Log.e(TAG, msg);
	}

	public void close() {
	}
}
