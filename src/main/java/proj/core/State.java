package proj.core;

import android.app.Dialog;
import android.os.Message;

/**
 * One step of VerifyActivity's start-up; StateManager keeps the current one.
 */
public interface State {
	boolean handle(Message message);

	void onEntry();

	void onExit();

	void onPause();

	void onResume();

	Dialog showDialog(int id);
}
