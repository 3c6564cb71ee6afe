/*
 * Collects the title, message, button texts and cancel flag through setters, then create() reads
 * them all at once into an AlertDialog builder, so setters called after create() do not change
 * that dialog. Subclasses supply the two click handlers. Click listeners are attached only once
 * the dialog is shown, so the result of each handler decides whether the dialog stays open.
 */
package proj.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Two-button confirm dialog. A button is shown only when its text was set; the dialog closes when
 * the button's handler returns true.
 */
public abstract class ConfirmDialog {
	private Context context;
	private String positive = null;
	private String negative = null;
	private String title = null;
	private String message = null;
	private boolean cancelable = true;

	public ConfirmDialog(Context context) {
		this.context = context;
	}

	public abstract boolean onClickPositive();

	public abstract boolean onClickNegative();

	public void setPositiveString(String positive) {
		this.positive = positive;
	}

	public void setNegativeString(String negative) {
		this.negative = negative;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public Dialog create() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message).setCancelable(cancelable);
		if (positive != null) {
			builder.setPositiveButton(positive, null);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, null);
		}
		// Final so the show listener and the click listeners can reach the same dialog instance.
		final AlertDialog dialog = builder.create();
		// The buttons' own listeners replace the builder's, which would always close the dialog.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				bind(dialog, AlertDialog.BUTTON_POSITIVE, true);
				bind(dialog, AlertDialog.BUTTON_NEGATIVE, false);
			}
		});
		return dialog;
	}

	/**
	 * Leaves a button without a listener when the dialog gives no view for it.
	 */
	private void bind(final AlertDialog dialog, int which, final boolean positiveButton) {
		View button = dialog.getButton(which);
		if (button == null) {
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag picks which handler runs; a false return keeps the dialog open, so a
				// handler can reject the choice and let the user try again.
				if (positiveButton ? onClickPositive() : onClickNegative()) {
					dialog.dismiss();
				}
			}
		});
	}
}
