package proj.unions.general;

import android.util.Log;

import java.util.Properties;

import proj.core.GameApplication;

/**
 * Debug log of the union code, on when the config's DEBUG_SWITCH is true.
 */
public class L {

	private static final String TAG = "L";
	private static volatile boolean inited = false;
	private static volatile boolean debug = false;

	/** Reads DEBUG_SWITCH from the loaded config; off while no config is loaded. */
	public static void init() {
		Properties properties = GameApplication.properties;
		debug = properties != null && Boolean.parseBoolean(properties.getProperty("DEBUG_SWITCH"));
		inited = properties != null;
	}

	public static void d(String msg) {
		if (!inited) {
			init();
		}
		if (debug) {
			Log.d(TAG, String.valueOf(msg));
		}
	}
}
