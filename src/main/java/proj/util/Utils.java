package proj.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers for the login screens.
 */
public class Utils {

	/** A copy of bitmap scaled by sx and sy (filtered); null for a null bitmap. */
	public static Bitmap resizeImage(Bitmap bitmap, float sx, float sy) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
