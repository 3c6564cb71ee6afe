/*
 * Carries out GameActivity's requests from the game. A single-line text field is built over the
 * game view on the first setupInput, then only shown and hidden, and its result goes back to the
 * engine through Cocos2dxHelper. Links open through ACTION_VIEW. The confirm and missing-library
 * dialogs release the game resources on their positive button. Login and payment go through
 * ThirdMrg.
 */
package proj.syjt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.cocos2dx.lib.Cocos2dxHelper;

import proj.syjt.imf.MyEditText;
import proj.syjt.imf.MyEditorActionListener;
import proj.ui.ConfirmDialog;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.util.I18n;

/**
 * GameActivity's handler: the game's text input, web pages, dialogs, login and payment screens.
 */
public class GameHandler extends MyHandler {
	private final GameActivity activity;
	private MyEditText editText = null;

	public GameHandler(GameActivity activity) {
		this.activity = activity;
	}

	@Override
	public void setupInput(String content) {
		// The field is built only while activity.ll is null; later calls reuse it and only refresh
		// its text, cursor and focus.
		if (activity.ll == null) {
			editText = new MyEditText(activity);
			editText.setSingleLine(true);
			// A single line with IME_ACTION_DONE gives the keyboard a Done key, whose action
			// reaches MyEditorActionListener.
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setOnEditorActionListener(new MyEditorActionListener(editText, this));
			activity.ll = new LinearLayout(activity);
			activity.ll.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			activity.addContentView(activity.ll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		activity.ll.setVisibility(View.VISIBLE);
		editText.setText(content);
		// Puts the cursor after the last character, so typing appends to the given text.
		editText.setSelection(editText.getText().length());
		editText.requestFocus();
		// requestFocus comes first so the keyboard has a focused view to type into.
		activity.imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void completeInput(String content) {
		if (activity.ll != null) {
			// The keyboard is hidden through the field's window token before the row is removed
			// from the layout.
			activity.imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			activity.ll.setVisibility(View.GONE);
		}
		// Runs even when no field was ever built, so the engine always gets a result.
		Cocos2dxHelper.setEditTextDialogResult(content);
	}

	@Override
	public void visitWebsite(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void onTextChange(String content) {
		// Ignored until setupInput has built the field.
		if (editText != null) {
			editText.setText(content);
		}
	}

	@Override
	public void showConfirm(String title, String msg, String okBtnTxt, String cancelBtnTxt) {
		// Replaces the reference to any earlier confirm dialog; only the positive button does
		// work, releasing the game resources.
		activity.confirmDialog = new ConfirmDialog(activity) {
			public boolean onClickPositive() {
				CPPManager.getInstance().releaseGameRes();
				return true;
			}

			public boolean onClickNegative() {
				return true;
			}
		};
		activity.confirmDialog.setTitle(title);
		activity.confirmDialog.setMessage(msg);
		activity.confirmDialog.setPositiveString(okBtnTxt);
		activity.confirmDialog.setNegativeString(cancelBtnTxt);
		activity.confirmDialog.create().show();
	}

	@Override
	public void showLogin() {
		ThirdMrg.getInstance().doLogin(activity);
	}

	@Override
	public void showPayment(Bundle bundle) {
		// ThirdMrg supplies the payment activity class, and the game's bundle becomes its extras.
		Intent intent = new Intent(activity, ThirdMrg.getInstance().getUnionsPays());
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	@Override
	public void doNotFoundLibrary() {
		// Built like showConfirm but with fixed localized texts and no negative label set, and
		// made non-cancelable.
		activity.alertDialog = new ConfirmDialog(activity) {
			public boolean onClickPositive() {
				CPPManager.getInstance().releaseGameRes();
				return true;
			}

			public boolean onClickNegative() {
				return true;
			}
		};
		activity.alertDialog.setTitle(I18n.getLocalizedString("app_name"));
		activity.alertDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_no_library"));
		activity.alertDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_negetive"));
		activity.alertDialog.setCancelable(false);
		activity.alertDialog.create().show();
	}
}
