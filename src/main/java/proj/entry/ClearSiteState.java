/*
 * Clears the downloaded update area. onEntry deletes each entry listed under the application's
 * update path one at a time, logging whether each delete succeeded. It then removes the update
 * path itself and posts message 201 to the shared handler. The class handles no messages, shows no
 * dialog and does nothing on pause or resume.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.syjt.VerifyActivity;
import proj.util.Util;

public class ClearSiteState implements Constant, State {

	private GameApplication application;

	private Handler handler;
	private Logger logger;
	
	public ClearSiteState(VerifyActivity context, Handler handler, Logger logger) {
		application = (GameApplication)context.getApplication();

		this.handler = handler;
		this.logger = logger;
	}

	@Override
	public boolean handle(Message message) {
		return false;
	}

	@Override
	public void onEntry() {
		String sitePath = application.getUpdatePath();
		String[] updateFolders = Util.fileList(sitePath);
		// A null listing skips the per-folder loop, but the update path itself is still deleted
		// and 201 is still posted.
		if (updateFolders != null) {
			for (String folder : updateFolders) {
				boolean status = Util.deleteDir(new File(sitePath + File.separator + folder));
				if (status) {
					logger.debug("delete dir:" + folder + " successfully!");
				} else {
					logger.warn("failed to delete dir:" + folder + "!");
				}
			}
		}
		// delete site path too.
		Util.deleteDir(new File(sitePath));
		logger.debug("delete dir:updates successfully!");
		// The state posts 201 only after both the per-folder deletes and the deletion of the path
		// itself have run.
		handler.sendEmptyMessage(201);
	}

	@Override
	public void onExit() {
		logger.debug("ClearSiteState.onExit");
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public Dialog showDialog(int code) {
		return null;
	}

}
