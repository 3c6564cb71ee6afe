/*
 * Decodes messages by their what code into calls on abstract UI hooks that a subclass implements,
 * reading string arguments from the message's Bundle. The exit code goes to the ThirdMrg instance
 * when one exists. Codes without a case here go to that instance's handleMessage, with this
 * handler passed along.
 */
package proj.syjt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import proj.debug.Logger;
import proj.entry.Constant;
import proj.unions.AbsThird;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;

public abstract class MyHandler extends Handler implements Constant {

	/**
	 * Shared by all instances and set from GameActivity.onCreate.
	 */
	private static Logger logger = null;
	public static void setLogger(Logger value) {
		logger = value;
	}

	public abstract void setupInput(String content);
	public abstract void completeInput(String content);
	public abstract void visitWebsite(String url);
	public abstract void onTextChange(String content);
	public abstract void showConfirm(String title, String msg, String okBtnTxt, String cancelBtnTxt);
	public abstract void showLogin();
	public abstract void showPayment(Bundle bundle);
	public abstract void doNotFoundLibrary();

	@Override
	public void handleMessage(Message msg) {
		Bundle bundle;
		String title;
		String content;
		String positiveButton;
		String negativeButton;

		switch (msg.what) {
		case 10: // visit website
			bundle = msg.getData();
			content = bundle.getString("url");
			visitWebsite(content);
			break;
		case 11: // text change
			bundle = msg.getData();
			content = bundle.getString("content");
			onTextChange(content);
			break;
		case 2: // setup input
			bundle = msg.getData();
			content = bundle.getString("content");
			setupInput(content);
			break;
		case 3: // complete input
			bundle = msg.getData();
			content = bundle.getString("content");
			completeInput(content);
			break;
		case 5: // exit through the third party, otherwise show a confirm dialog
			// When a third-party instance exists, it takes the exit using CPPManager's current
			// activity and the confirm dialog is skipped. The title, content and button texts are
			// read only when there is no such instance.
			AbsThird third = ThirdMrg.getInstance();
			if (third != null) {
				third.onExit(CPPManager.getInstance().getCurActivity());
				break;
			}
			bundle = msg.getData();
			title = bundle.getString("title");
			content = bundle.getString("content");
			positiveButton = bundle.getString("positive_button");
			negativeButton = bundle.getString("negative_button");
			showConfirm(title, content, positiveButton, negativeButton);
			break;
		case -1: // library not found
			doNotFoundLibrary();
			break;
		default:
			// Codes without a case are dropped when no third-party instance exists.
			AbsThird tInstance = ThirdMrg.getInstance();
			if (tInstance == null) {
				break;
			}
			tInstance.handleMessage(msg, this);
		}
	}
}
