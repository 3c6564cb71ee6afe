package proj.unions.general;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Bitmap scaling for the splash logos.
 */
public class GameView {

	/** A filtered copy of bitmap scaled to width x height. */
	public static Bitmap getNewBitmap(Context context, Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
