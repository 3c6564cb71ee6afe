/*
 * Downloads an update APK after the user confirms, and reports progress and failures as handler
 * message codes. onEntry posts code 41, and showDialog builds the matching dialog or progress view
 * for each code. On confirmation a DownloadEntity is created and passed to
 * RetryBrokenHttpConnector with a DownloadStreamProcessor, which writes bytes into the temp file,
 * and a DownloadCallback, which turns progress, completion and failures into codes. The volatile
 * running flag, cleared by onExit, stops the write loop, and confirmDialog being non-null keeps
 * the callback from posting further failure codes.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.exception.NotEnoughSpaceException;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.RetryBrokenHttpConnector;
import proj.syjt.ResUpdateView;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;

public class DownloadAPKState implements State, Constant {
	private Activity context;
	private Handler handler;
	private Logger logger;
	private GameApplication application;
	/**
	 * Volatile so the write loop in process sees onExit clearing it without taking a lock.
	 */
	private volatile boolean running;

	private ProgressDialog progressDialog;
	/**
	 * Zero-length array used only as a monitor; onExit holds it while it dismisses progressDialog.
	 */
	private byte[] progressLock = new byte [0];
	/**
	 * Last percentage computed by the write loop in process.
	 */
	private int progress;

	private String url;
	private DownloadEntity entity;
	
	private int newestVersion;
	
	public DownloadAPKState(Activity context, int newestVersion, String url, Handler handler, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		application = (GameApplication) context.getApplication();
		running = true;

		progressDialog = null;

		this.url = url;
		entity = null;
		
		this.newestVersion = newestVersion;
		confirmDialog = null;
	}
	/**
	 * Non-null while a confirmation or failure dialog is waiting for the positive button.
	 * DownloadCallback checks it before posting failure codes, so a second failure does not open
	 * another dialog.
	 */
	private ConfirmDialog confirmDialog;
	/**
	 * Deletes any existing file at the real path first so the rename has a free destination.
	 * Returns false and leaves the temp file in place when renameTo fails.
	 */
	private boolean rename() {
		File temp = new File(entity.getTempPath());
		File target = new File(entity.getRealPath());

		if (target.exists()) {
			target.delete();
		}

		if (!temp.renameTo(target)) {
			logger.error("rename apk from:" + entity.getTempName() + " to:" + entity.getRealName() + " failed");
			return false;
		}
		logger.debug("rename apk from:" + entity.getTempName() + " to:" + entity.getRealName());
		return true;
	}

	@Override
	public boolean handle(Message message) {
		// Returns false: this state consumes no messages itself.
		return false;
	}

	@Override
	public void onEntry() {
		// ask the user to confirm the apk download
		handler.sendEmptyMessage(41);
	}

	@Override
	public void onExit() {
		// The dismissal is done under progressLock, and only afterwards is running cleared, which
		// makes the loop in process break after its current read.
		synchronized(progressLock) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		running = false;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
	}

	@Override
	public Dialog showDialog(int dialogId) {
		Dialog dialog = null;

		switch (dialogId) {
		// download confirmation
		case 41:
			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickNegative() {
					return true;
				}

				@Override
				public boolean onClickPositive() {
					confirmDialog = null;

					DownloadCallback callback = new DownloadCallback();

					// The update directory comes from the UPDATE_DIR string, with the game path
					// and the newest version as arguments.
					String updateDir = application.getString("UPDATE_DIR", GameApplication.getGamePath(),
							String.valueOf(newestVersion));
					// The file name is the last path segment of the URL, so ".../game.apk" gives
					// "game.apk".
					String name = new File(url).getName();

					File dir = new File(updateDir);
					dir.mkdirs();

					entity = new DownloadEntity(url, updateDir, name);

					// A complete file skips the network entirely; doCompleted posts code 5 with
					// the real path at once.
					if (entity.isAlreadyDownloaded()) {
						logger.debug(entity.getRealName() + " already downloaded(" + entity.getFullSize() + "), skip it!");
						callback.doCompleted();
					} else {
						if (entity.isDownloading()) {
							// Resuming counts the bytes already in the temp file, so later
							// percentages include them.
							entity.addDownloadedSize(new File(entity.getTempPath()).length(), true);
							logger.debug(entity.getRealName() + " is downloading(" + entity.getDownloadedSize() + "), continue it!");
						}

						DownloadStreamProcessor processor = new DownloadStreamProcessor();
						processor.setLogger(logger);
						RetryBrokenHttpConnector.connect(entity, processor, callback);
					}
					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_update_apk"));
			confirmDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_update_apk"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;

		// download started
		case 42:
			// Code 42 creates no dialog, so null is returned; the shared ResUpdateView is switched
			// to its downloading state instead.
			ResUpdateView.setState(0);
			ResUpdateView.noticString = I18n.getLocalizedString("progress_dialog_title_download_apk", String.valueOf(newestVersion));
			ResUpdateView.updateBarString = I18n.getLocalizedString("progress_dialog_content_download", "", "", "");		
			break;

		// download progress
		case 44:
			ResUpdateView.setState(1);
			// The percentage is read from the entity, not from the message bundle.
			ResUpdateView.updateLoading(entity);
			break;

		// network failure
		case -2:
		// Codes -2 and 43 share the network failure dialog. onExit runs first, so any running
		// write loop stops.
		case 43:
			onExit();
			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickNegative() {
					return true;
				}

				@Override
				public boolean onClickPositive() {
					confirmDialog = null;
					// The positive button posts code 0 to the handler.
					handler.sendEmptyMessage(0);
					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
			confirmDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_failed_network"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;

		// io failure
		case 45:
			// IO failure: same flow as the network case, with a different message.
			onExit();
			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickNegative() {
					return true;
				}

				@Override
				public boolean onClickPositive() {
					confirmDialog = null;
					handler.sendEmptyMessage(0);
					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
			confirmDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_failed_io"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;

		// not enough storage
		case 46:
			// Storage shortage: same flow again, with the insufficient-space message.
			onExit();
			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickNegative() {
					return true;
				}

				@Override
				public boolean onClickPositive() {
					confirmDialog = null;
					handler.sendEmptyMessage(0);
					return true;
				}
			};
			confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
			confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
			confirmDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_failed_io_insufficient"));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;

		default:
			logger.warn("Unknown show dialog(" + dialogId + ")");
			break;
		}

		// Null for codes 42, 44 and any unknown id.
		return dialog;
	}

	class DownloadCallback implements Callback {
		/**
		 * Lets doFailed and doInsufficient post at most one code per download between them.
		 * doTimeout does not check it, so each timeout posts 43 while no dialog is open.
		 */
		private boolean failed;

		public DownloadCallback() {
			failed = false;
		}

		@Override
		public void doSetup() {
			handler.sendEmptyMessage(42);
		}

		@Override
		public void doRunning(int progress) {
			Message message = handler.obtainMessage(44);
			Bundle bundle = new Bundle();
			bundle.putInt("progress", progress);			
			message.setData(bundle);
			handler.sendMessage(message);			
		}

		@Override
		public void doCompleted() {
			Message message = handler.obtainMessage(5);
			Bundle bundle = new Bundle();
			// The installer path is passed under the key "apk_path".
			bundle.putString("apk_path", entity.getRealPath());
			message.setData(bundle);
			handler.sendMessage(message);
		}

		@Override
		public void doFailed() {
			if (!failed) {
				failed = true;
				if (confirmDialog == null) {
					handler.sendEmptyMessage(45);
				}
			}
		}

		@Override
		public void doInsufficient() {
			if (!failed) {
				failed = true;
				if (confirmDialog == null) {
					handler.sendEmptyMessage(46);
				}
			}
		}

		@Override
		public void doTimeout() {
			if (confirmDialog == null) {
				handler.sendEmptyMessage(43);
			}
		}
	}

	class DownloadStreamProcessor extends BaseStreamProcessor {
		private static final int BUFFER_SIZE = 2048;

		@Override
		public boolean process(InputStream input, OutputStream output, long offset, long length, Callback callback) {
			RandomAccessFile tempFile = null;
			byte [] buffer = new byte [BUFFER_SIZE];
			int readByteSize = 0;
			int writeCount = 0;

			try {
				// Free storage is checked against length before the file is opened; a shortage
				// maps to code 46 in the catch below.
				if (!Util.hasEnoughStore(length)) {
					throw new NotEnoughSpaceException("sd card has no enough space for:" + Util.getFormatSize(length));
				}

				// "rws" mode writes content and metadata to storage synchronously. Seeking to
				// offset makes a resumed download continue after the bytes already on disk.
				tempFile = new RandomAccessFile(new File(entity.getTempPath()), "rws");
				tempFile.seek(offset);

				progress = 0;
				writeCount = 0;

				while (true) {
					// read failures are reported as network errors
					try {
						// Read errors are rethrown as NetworkErrorException, so they map to code
						// 43, while write errors fall to IOException and code 45.
						readByteSize = input.read(buffer);
					} catch (IOException e) {
						e.printStackTrace();
						throw new NetworkErrorException(e);
					}

					if (readByteSize > 0) {
						tempFile.write(buffer, 0, readByteSize);
						entity.addDownloadedSize(readByteSize, false);

						// Progress is reported on the 1st, 51st, 101st... write, at most 2048
						// bytes each. For example, 3,000,000 bytes downloaded of a length of
						// 12,000,000 gives 25.
						if (writeCount++ % 50 == 0) {
							progress = (int) (entity.getDownloadedSize() * 100L / length);
							callback.doRunning(progress);
						}
					}

					// The loop ends at end of stream or when onExit clears running. A zero-byte
					// read just loops again.
					if (readByteSize == -1 || !running) {
						break;
					}
				}

				logger.debug("write apk successfully:" + entity.getTempName() + "(" + Util.getFormatSize(length) + ")");
			} catch (FileNotFoundException e) {
				logger.error(Util.expandException(e));
				handler.sendEmptyMessage(45);
				return false;
			} catch (NetworkErrorException e) {
				logger.error(Util.expandException(e));
				handler.sendEmptyMessage(43);
				return false;
			} catch (IOException e) {
				logger.error(Util.expandException(e));
				handler.sendEmptyMessage(45);
				return false;
			} catch (NotEnoughSpaceException e) {
				logger.error(Util.expandException(e));
				handler.sendEmptyMessage(46);
				return false;
			} catch (Exception e) {
				logger.error(Util.expandException(e));
				handler.sendEmptyMessage(45);
				return false;
			} finally {
				// Closing happens on every path, so the file is never renamed while still open.
				if (tempFile != null) {
					try {
						tempFile.close();
					} catch (IOException e) {
						logger.error(e.toString());
					}
				}
			}

			// the temp file is closed before it is renamed
			if (entity.finished()) {
				if (!rename()) {
					handler.sendEmptyMessage(87);
					return false;
				}
				return true;
			}
			return false;
		}
	}
}
