/*
 * Runs the start-up sequence of states through StateManager and reacts to the codes they send on
 * handler. The handler first offers each message to the current state. Only when handle returns
 * false does next enter the following state, start the installer, unzip a downloaded update, log
 * in, open the game, or show a failure or the state's own dialog. onCreate gives the shared logger
 * and handler to the helpers before the first state, CheckNetworkState, is entered. Pause and
 * resume are forwarded to the current state.
 */
package proj.syjt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.core.StateManager;
import proj.debug.Logger;
import proj.entry.CheckFilesState;
import proj.entry.CheckNetworkState;
import proj.entry.CheckRESVersionState;
import proj.entry.CheckStoreDiskState;
import proj.entry.ClearSiteState;
import proj.entry.CopyAssetsState;
import proj.entry.DownloadAPKState;
import proj.entry.DownloadRESState;
import proj.entry.LibraryHelper;
import proj.entry.ResouceEntity;
import proj.entry.ResourceVersionHelper;
import proj.net.MultiThreadRetryBrokenHttpConnector;
import proj.ui.ConfirmDialog;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.util.AssetsUtil;
import proj.util.I18n;
import proj.util.UnzipChecker;
import proj.util.ZipUtil;
import proj.xml.FileElement;
import proj.xml.UpdateElement;

/**
 * Start-up screen: runs the check and update states one after another and hands over to login and
 * the game. Every state talks to it through handler; a code no state takes moves the flow on or
 * asks the current state for its dialog.
 */
public class VerifyActivity extends Activity {
	/**
	 * Set in onCreate; WaitingHelper builds its dialog on this instance.
	 */
	private static VerifyActivity instance = null;
	private GameApplication application;
	private Logger logger;

	/**
	 * Bound to the main looper, so codes sent from worker threads are handled on the UI thread,
	 * where states change and dialogs show.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (!StateManager.getInstance().handle(msg)) {
				next(msg);
			}
		}
	};

	public static VerifyActivity getInstance() {
		return instance;
	}

	public Bundle getBundle() {
		return getIntent().getExtras();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		CPPManager.getInstance().setCurActivity(this);
		application = (GameApplication) getApplication();
		logger = application.getLogger();
		// Loggers and the handler go to the helpers before any state is entered, so the states
		// they serve find them set.
		StateManager.setLogger(logger);
		LibraryHelper.setLogger(logger);
		ResourceVersionHelper.setLogger(logger);
		MultiThreadRetryBrokenHttpConnector.setLogger(logger);
		UnzipChecker.setLogger(logger);
		UnzipChecker.setHandler(handler);
		AssetsUtil.setLogger(logger);
		// The view is built before the first state, so ResUpdateView's static setters have a view
		// to redraw.
		setContentView(new ResUpdateView(this));
		StateManager.getInstance().entry(new CheckNetworkState(this, handler, logger));
	}

	@Override
	protected void onPause() {
		super.onPause();
		StateManager.getInstance().pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StateManager.getInstance().resume();
	}

	private void next(Message msg) {
		StateManager states = StateManager.getInstance();
		switch (msg.what) {
		case 0:
			// Code 0 ends the app; the OK button of showFailure sends it.
			application.exit();
			break;
		case 2:
			states.entry(new CheckStoreDiskState(this, handler, logger));
			break;
		case 100:
			states.entry(new CopyAssetsState(this, getBundle(), handler, logger));
			break;
		// Codes 3 and 201 both lead to the resource version check.
		case 3:
		case 201:
			states.entry(new CheckRESVersionState(this, handler, logger));
			break;
		case 101:
			states.entry(new CheckFilesState(this, handler, logger));
			break;
		case 8:
			// Scans every file of the update. A type-1 file, the app package, wins over a resource
			// download, and of several the last one is taken.
			UpdateElement update = (UpdateElement) msg.getData().getSerializable("update_element");
			FileElement apk = null;
			for (int i = 0; i < update.getFileSize(); i++) {
				if (update.getFile(i).getType() == 1) {
					apk = update.getFile(i);
				}
			}
			if (apk != null) {
				states.entry(new DownloadAPKState(this, apk.getVersion(), apk.getUrl(), handler, logger));
			} else {
				states.entry(new DownloadRESState(this, update, handler, logger));
			}
			break;
		case 5:
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(new File(msg.getData().getString("apk_path"))),
					"application/vnd.android.package-archive");
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
			break;
		case 9:
			unzipUpdate(msg.getData());
			break;
		case 102:
			login();
			break;
		case 103:
			// Starts the game activity only when none exists; a running one is told to enterSecond
			// instead.
			if (GameActivity.getInstance() == null) {
				startActivity(new Intent(this, GameActivity.class));
			} else {
				GameActivity.getInstance().enterSecond();
			}
			break;
		case 97:
		case -1:
			// 97 and -1 share one failure dialog and differ only in its message key.
			showFailure(msg.what == 97 ? "confirm_dialog_content_failed_unzip" : "confirm_dialog_content_no_library");
			break;
		default:
			// Any other code is taken as a dialog id for the current state; a null result shows
			// nothing.
			Dialog dialog = states.showDialog(msg.what);
			if (dialog != null) {
				dialog.show();
			}
			break;
		}
	}

	/**
	 * LOGININ_GAME_DIRECTLY logs in inside the game activity; otherwise the channel logs in first.
	 */
	private void login() {
		if (application.getBoolean("LOGININ_GAME_DIRECTLY")) {
			// An existing LoginGameActivity is asked to show login again instead of starting a
			// second one.
			if (GameActivity.getInstance() instanceof LoginGameActivity) {
				((LoginGameActivity) GameActivity.getInstance()).showLogin();
			} else {
				startActivity(new Intent(this, LoginGameActivity.class));
			}
		} else {
			ThirdMrg.getInstance().doLogin(GameActivity.getInstance());
		}
	}

	private void showFailure(String messageKey) {
		ConfirmDialog dialog = new ConfirmDialog(this) {
			public boolean onClickPositive() {
				// Code 0 goes through the handler like any other, so the app exits in next unless
				// the current state takes it first.
				handler.sendEmptyMessage(0);
				return true;
			}

			public boolean onClickNegative() {
				return true;
			}
		};
		dialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
		dialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
		dialog.setMessage(I18n.getLocalizedString(messageKey));
		dialog.setCancelable(false);
		dialog.create().show();
	}

	/**
	 * Unzips the downloaded packages off the UI thread, records the new versions and then clears
	 * the update folder. A stall of the unzip shows message 97, a failure the state's I/O dialog 87.
	 */
	private void unzipUpdate(Bundle data) {
		// The sender puts an ArrayList of ResouceEntity under this key; the cast is unchecked.
		final ArrayList<ResouceEntity> packages = (ArrayList<ResouceEntity>) data.getSerializable("resource_array_list");
		final int libraryVersion = data.getInt("library_download_version");
		final int resourceVersion = data.getInt("resource_download_version");
		new Thread(new Runnable() {
			public void run() {
				// Watches for a stalled unzip. restart before each package resets its time-out,
				// and finally stops it whether or not the unzip worked.
				UnzipChecker checker = UnzipChecker.check();
				try {
					ZipUtil.setHandler(null);
					String libraryPath = application.getDir(application.getString("LIBRARY_DIR"), Context.MODE_PRIVATE).getPath();
					ArrayList<File> libraries = new ArrayList<File>();
					ArrayList<File> resources = new ArrayList<File>();
					for (int i = 0; i < packages.size(); i++) {
						ResouceEntity entity = packages.get(i);
						// Only .zip/.smf files are packages (as in CopyAssetsState); delete.del is
						// downloaded with them but DownloadRESState has applied and removed it.
						if (!entity.getName().endsWith(".zip") && !entity.getName().endsWith(".smf")) {
							continue;
						}
						checker.restart();
						ResUpdateView.noticString = I18n.getLocalizedString("progress_decompress_title_update_apk", entity.getName());
						// The bar goes from 50 toward 100 over the list. With 4 entries, the one
						// at i=2 shows 50+50*2/4 = 75, and skipped entries still count in the
						// size.
						ResUpdateView.setLoadBar(50 + 50 * i / packages.size());
						// Type 2 goes into the private library folder, any other type into the
						// game path, each with its own list that is saved afterwards.
						if (entity.getType() == 2) {
							ZipUtil.unZipFolder(entity.getInputStream(), libraryPath, libraries);
						} else {
							ZipUtil.unZipFolder(entity.getInputStream(), GameApplication.getGamePath(), resources);
						}
					}
					ResUpdateView.setLoadBar(100);
					// A version is written only for a kind that produced files, so a run with no
					// library package leaves the library version as it was.
					if (libraries.size() > 0) {
						LibraryHelper.getInstance().saveLibraries(libraries);
						LibraryHelper.getInstance().saveVersion(libraryVersion);
					}
					if (resources.size() > 0) {
						// The list of written resources goes in only when USE_LOCAL_FILELIST is
						// set; otherwise null is passed.
						ResourceVersionHelper.getInstance().writeDataToVer(resourceVersion,
								application.getBoolean("USE_LOCAL_FILELIST") ? resources : null, false);
					}
					// States are entered on the main thread, so the clean-up state is posted
					// instead of entered from this worker.
					handler.post(new Runnable() {
						public void run() {
							StateManager.getInstance().entry(new ClearSiteState(VerifyActivity.this, handler, logger));
						}
					});
				} catch (Exception e) {
					logger.error(e.toString());
					// Any exception, a failed stream open included, ends here; code 87 reaches the
					// current state's dialog through next unless the state takes it first.
					handler.sendEmptyMessage(87);
				} finally {
					checker.finish();
				}
			}
		}).start();
	}
}
