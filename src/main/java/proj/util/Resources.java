package proj.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the application's asset manager (set by ShowPicture) for code without a Context.
 */
public class Resources {

	private static AssetManager assetManager;
	private static android.content.res.Resources resourceManager;

	public static void setAssetManager(AssetManager manager) {
		assetManager = manager;
	}

	public static AssetManager getAssetManager() {
		return assetManager;
	}

	public static void setResourceManager(android.content.res.Resources resources) {
		resourceManager = resources;
	}

	/** Names of the assets in the asset folder dir. */
	public static String[] openPath(String dir) throws IOException {
		return assetManager.list(dir);
	}

	/** Opens the asset at path for one sequential read (ACCESS_STREAMING: not kept in memory). */
	public static InputStream getNotCacheResourceAsStream(String path) throws IOException {
		return assetManager.open(path, AssetManager.ACCESS_STREAMING);
	}
}
