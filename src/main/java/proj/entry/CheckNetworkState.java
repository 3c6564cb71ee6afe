/*
 * Checks network availability on entry, posting 2 when connected and 11 when not. showDialog
 * answers 11 with a non-cancelable dialog whose negative button posts 0, and keeps that dialog so
 * onExit can dismiss it.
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

public class CheckNetworkState implements State, Constant {

	private Context context;
	private Dialog dialog;
	private Handler handler;
	private Logger logger;

	public CheckNetworkState(Context context, Handler handler, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.dialog = null;
	}

	public boolean handle(Message message) {
		return false;
	}

	public void onEntry() {
		if (!Util.isNetworkAvailable(context)) {
			handler.sendEmptyMessage(11);
		} else {
			logger.debug("\ufffd\ufffd\ufffd\ufffd\ufffd\u8c78\ufffd\ufffd\ufffd\ufffd");
			handler.sendEmptyMessage(2);
		}
	}

	public void onExit() {
		// Clearing the field after dismissing it means a second onExit does nothing.
		if (dialog != null) {
			logger.debug("dialog.dismiss():" + dialog.isShowing());
			dialog.dismiss();
			dialog = null;
		}
	}

	public void onPause() {

	}

	public void onResume() {

	}

	public Dialog showDialog(int id) {
		switch (id) {
			case 11:
				// Only the negative button posts 0; the positive one just returns true, and no
				// positive text is set here.
				ConfirmDialog confirmDialog = new ConfirmDialog(context) {
					public boolean onClickNegative() {
						handler.sendEmptyMessage(0);
						return true;
					}

					public boolean onClickPositive() {
						return true;
					}
				};
				confirmDialog.setNegativeString(I18n.getLocalizedString("confirm_dialog_negetive"));
				confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_network"));
				confirmDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_network"));
				confirmDialog.setCancelable(false);
				dialog = confirmDialog.create();
				return dialog;

			default:
				logger.warn("Unknown show dialog(" + id + ")");
				return null;
		}
	}

	public String toString() {
		return "CheckNetworkState:" + super.toString();
	}

}
