package proj;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric's asset listing returns every file below a folder ("res1/pkm/res1.zip"); Android
 * returns the folder's own entries ("res1"). This keeps Robolectric's asset manager and lists as
 * Android does. Registered for every test in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class AssetListShadow extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
		if (all == null) {
			return null;
		}
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		for (String name : all) {
			int slash = name.indexOf('/');
			names.add(slash < 0 ? name : name.substring(0, slash));
		}
		return names.toArray(new String[names.size()]);
	}
}
