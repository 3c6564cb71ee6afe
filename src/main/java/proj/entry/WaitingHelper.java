/*
 * Tracks one indeterminate progress dialog that the user cannot cancel. show first dismisses any
 * dialog it made before and then shows a new one, and dimiss closes the current one and forgets
 * it.
 */
package proj.entry;

import android.app.Dialog;
import android.app.ProgressDialog;

import proj.syjt.VerifyActivity;

/**
 * The spinner shown while VerifyActivity waits for the server.
 */
public class WaitingHelper {
	private static WaitingHelper instance = null;
	private Dialog dialog = null;

	public static WaitingHelper getInstance() {
		if (instance == null) {
			instance = new WaitingHelper();
		}
		return instance;
	}

	public Dialog show() {
		dimiss();
		// VerifyActivity's onCreate must have run first, since that sets the instance used here as
		// the dialog's context.
		ProgressDialog progress = new ProgressDialog(VerifyActivity.getInstance());
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		dialog = progress;
		return dialog;
	}

	public void dimiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
