/*
 * Checks on entry whether the SD card is available, posting 100 when it is and 21 when it is not.
 * showDialog answers 21 with a non-cancelable dialog whose positive button posts 0.
 */
package proj.entry;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import proj.core.State;
import proj.debug.Logger;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;

public class CheckStoreDiskState implements State, Constant {

	private Context context;
	private Dialog dialog;
	private Handler handler;
	private Logger logger;

	public CheckStoreDiskState(Context context, Handler handler, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		dialog = null;
	}

	public boolean handle(Message message) {
		return false;
	}

	public void onEntry() {
		if (!Util.isSDCardAvailable()) {
			handler.sendEmptyMessage(21);
		} else {
			logger.debug("SD卡正常");
			handler.sendEmptyMessage(100);
		}
	}

	public void onExit() {

	}

	public void onPause() {

	}

	public void onResume() {

	}

	public Dialog showDialog(int id) {
		switch (id) {
			case 21:
				ConfirmDialog confirmDialog = new ConfirmDialog(context) {
					// Only the positive button has text and posts 0; the negative one returns true
					// without posting anything.
					public boolean onClickPositive() {
						handler.sendEmptyMessage(0);
						return true;
					}

					public boolean onClickNegative() {
						return true;
					}
				};
				confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_sd"));
				confirmDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_sd"));
				confirmDialog.setCancelable(false);
				dialog = confirmDialog.create();
				return dialog;

			default:
				// Any other id is logged as a warning and produces no dialog.
				logger.warn("Unknown show dialog(" + id + ")");
				return null;
		}
	}

}
