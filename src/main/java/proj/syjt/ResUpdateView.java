/*
 * Draws the start-up progress screen from static fields that background threads set: the notice
 * text and, in state 1, a bar and a text line with the percentage. Each setter stores its value
 * and then asks the last-built view, if any, to redraw through postInvalidate, which may be called
 * from any thread. Writes to the public string fields ask for no redraw and show on the next one.
 */
package proj.syjt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import proj.core.ViewProtocol;
import proj.net.DownloadEntity;
import proj.util.I18n;
import proj.util.Util;

/**
 * VerifyActivity's progress screen: a notice line and, in state 1, a progress bar with its text.
 * The static fields are written from worker threads; every change asks the view to redraw.
 */
public class ResUpdateView extends View {
	public static volatile String noticString = "";
	public static volatile String updateBarString = "";
	private static volatile int state = 0;
	private static volatile int loadBar = 0;
	/**
	 * The view built most recently; refresh does nothing before one exists.
	 */
	private static ResUpdateView instance = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ResUpdateView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		instance = this;
	}

	private static void refresh() {
		ResUpdateView view = instance;
		if (view != null) {
			view.postInvalidate();
		}
	}

	/**
	 * 0 shows the notice only, 1 adds the bar.
	 */
	public static void setState(int value) {
		state = value;
		refresh();
	}

	public static void setLoadBar(int percent) {
		// Clamped to 0..100, so 130 draws a full bar and -5 an empty one.
		loadBar = Math.max(0, Math.min(100, percent));
		refresh();
	}

	public static void updateLoading(DownloadEntity entity) {
		if (entity == null) {
			return;
		}
		long full = entity.getFullSize();
		updateBarString = I18n.getLocalizedString("progress_dialog_content_download",
				Util.getFormatSize(entity.getDownloadedSize()), Util.getFormatSize(full),
				Util.getFormatSize(entity.getSpeed()));
		// Without a known full size the bar keeps its value and only the text is redrawn. Example:
		// 5,000 of 20,000 bytes gives 5,000*100/20,000 = 25; the 100L keeps the product in long
		// for large sizes.
		if (full > 0) {
			setLoadBar((int) (entity.getDownloadedSize() * 100L / full));
		} else {
			refresh();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// The size from ViewProtocol is multiplied by the display density, so it is treated as dp.
		paint.setTextSize(ViewProtocol.fontSize() * getResources().getDisplayMetrics().density);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(noticString == null ? "" : noticString, w / 2f, h * 0.7f, paint);
		if (state == 1) {
			// The bar spans 10% to 90% of the width and 78% to 82% of the height. On a 1000-px
			// wide view with loadBar 50, the fill runs from x=100 to x=500.
			float left = w * 0.1f, top = h * 0.78f, right = w * 0.9f, bottom = h * 0.82f;
			paint.setColor(Color.DKGRAY);
			canvas.drawRect(left, top, right, bottom, paint);
			paint.setColor(Color.rgb(0xF9, 0xA8, 0x25));
			canvas.drawRect(left, top, left + (right - left) * loadBar / 100f, bottom, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText((updateBarString == null ? "" : updateBarString) + "  " + loadBar + "%",
					w / 2f, h * 0.9f, paint);
		}
	}
}
