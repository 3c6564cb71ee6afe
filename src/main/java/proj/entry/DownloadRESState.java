/*
 * Downloads each file listed in an UpdateElement one at a time and reports progress and failures
 * through a shared Handler. onEntry posts 81, and showDialog(81) posts 83 then 82. Each handle(82)
 * either starts the file at fileIndex or, once every file is done, applies the update's delete.del
 * list and posts message 9 with the collected resources and versions. DownloadCallback turns
 * connector events into handler codes, and its doCompleted advances to the next file.
 * DownloadStreamProcessor writes a stream into the entity's temp file, resuming at an offset. The
 * inner classes share entity, fileIndex, progress, running and confirmDialog with the outer state.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.exception.NotEnoughSpaceException;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.MultiThreadRetryBrokenHttpConnector;
import proj.syjt.ResUpdateView;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.xml.FileElement;
import proj.xml.UpdateElement;

public class DownloadRESState implements Constant, State
{
	/**
	 * Each callback becomes a handler message. The failed flag lets only the first failure or
	 * low-space report through, and nothing is posted while a confirm dialog is open.
	 */
	class DownloadCallback implements Callback
	{
		private boolean failed = false;

		public void doCompleted()
		{
			// next records the finished file and posts 82 to start the following one.
			next();
		}

		public void doFailed()
		{
			if (!failed)
			{
				failed = true;
				if (confirmDialog == null)
				{
					logger.debug("res doFailed");
					// Code 87 is the one showDialog turns into the IO-failure dialog.
					handler.sendEmptyMessage(87);
				}
			}
		}

		public void doInsufficient()
		{
			if (!failed)
			{
				failed = true;
				if (confirmDialog == null)
				{
					// Code 88 opens the insufficient-storage dialog in showDialog.
					handler.sendEmptyMessage(88);
				}
			}
		}

		public void doRunning(int progress)
		{
			// The percent travels under "progress", but showDialog(86) redraws from entity and
			// does not read it.
			Message message = handler.obtainMessage(86);
			Bundle data = new Bundle();
			data.putInt("progress", progress);
			message.setData(data);
			handler.sendMessage(message);
		}

		public void doSetup()
		{
			handler.sendEmptyMessage(84);
		}

		public void doTimeout()
		{
			// Unlike the other failures this neither checks nor sets failed, so each timeout posts
			// 85 while no dialog is open.
			if (confirmDialog == null)
			{
				handler.sendEmptyMessage(85);
			}
		}
	}

	class DownloadStreamProcessor extends BaseStreamProcessor
	{
		private static final int BUFFER_SIZE = 2048;

		/**
		 * Returns true only when the file is complete and renamed to its real path. Errors are
		 * posted to the handler as codes and give false.
		 */
		public boolean process(InputStream is, OutputStream os, long alreadyDownloadSize,
				long fileSize, Callback callback)
		{
			RandomAccessFile out = null;
			boolean written = false;

			try
			{
				// Space is checked against the full file size, not just the bytes still to fetch.
				if (Util.hasEnoughStore(fileSize))
				{
					File tmp = new File(entity.getTempPath());
					logger.debug("tmp:" + tmp.getAbsolutePath());
					// Mode "rws" writes content and metadata to storage on every write. The seek
					// continues a partial file after the bytes it already holds.
					out = new RandomAccessFile(tmp, "rws");
					out.seek(alreadyDownloadSize);

					byte[] bytes = new byte[BUFFER_SIZE];
					int len = 0;
					int count = 0;

					progress = 0;

					while (true)
					{
						try
						{
							len = is.read(bytes);
						}
						catch (IOException e)
						{
							// a failed read is reported as a network error
							throw new NetworkErrorException(e);
						}
						if (len > 0)
						{
							out.write(bytes, 0, len);
							entity.addDownloadedSize(len, false);
							// Reports on the 1st, 51st, 101st read and so on. With a 2048-byte
							// buffer that is at most every 102400 bytes.
							if (count++ % 50 == 0)
							{
								// For example, 512000 of 2048000 bytes gives 100L*512000/2048000 =
								// 25. The 100L makes the product long so large files do not
								// overflow.
								progress = (int) (100L * entity.getDownloadedSize() / fileSize);
								callback.doRunning(progress);
							}
						}
						// This is checked after the write, so the last chunk read is kept.
						// Clearing the running flag stops the loop with a partial file, which is left in
						// place for the next resume.
						if (len == -1 || !running)
						{
							break;
						}
					}

					logger.debug("write res successfully:" + entity.getTempName() + "("
							+ Util.getFormatSize(fileSize) + ")");
					written = true;
				}
				else
				{
					throw new NotEnoughSpaceException("sd card has no enough space for:"
							+ Util.getFormatSize(fileSize));
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch sits ahead of IOException, its superclass, as Java requires.
				logger.error(e.toString());
				handler.sendEmptyMessage(87);
			}
			catch (NetworkErrorException e)
			{
				logger.error(e.getMessage());
				// Wrapped read failures post 85, the network-failure dialog code, not the IO one.
				handler.sendEmptyMessage(85);
			}
			catch (IOException e)
			{
				logger.error(e.toString());
				handler.sendEmptyMessage(87);
			}
			catch (NotEnoughSpaceException e)
			{
				logger.error(e.getMessage());
				handler.sendEmptyMessage(88);
			}
			catch (Exception e)
			{
				logger.error(e.toString());
				handler.sendEmptyMessage(87);
			}
			finally
			{
				// The file is closed on every path, including after a posted failure.
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						logger.error(e.toString());
					}
				}
			}

			if (!written)
			{
				return false;
			}

			boolean ret = false;
			// A partial file stopped via the running flag returns false without posting anything. Only a
			// finished file is renamed.
			if (entity.finished())
			{
				// A failed rename posts the IO-failure code 87.
				ret = rename();
				if (!ret)
				{
					handler.sendEmptyMessage(87);
				}
			}
			return ret;
		}
	}

	private Activity context = null;
	/**
	 * Non-null while a failure dialog is shown, which mutes DownloadCallback's failure and timeout
	 * messages.
	 */
	private ConfirmDialog confirmDialog = null;
	private DownloadEntity entity = null;
	/**
	 * Version of the file being fetched, shown in the progress titles. It stays -1 until the first
	 * file is handled.
	 */
	private int elementVersion = -1;
	/**
	 * Index into update's file list. When it equals getFileSize, every file is done.
	 */
	private int fileIndex = 0;
	private GameApplication application = null;
	/**
	 * A zero-length array used only as a monitor around the progress dialog.
	 */
	private byte[] progressLock = new byte[0];
	private ProgressDialog progressDialog = null;
	private int progress = 0;
	/**
	 * Files completed in this run, sent whole with message 9.
	 */
	private ArrayList<ResouceEntity> resources = null;
	private Handler handler = null;
	/**
	 * Read by the stream loop. Cleared by onExit to stop it.
	 */
	private boolean running = true;
	private Logger logger = null;
	private UpdateElement update = null;

	public DownloadRESState(Activity context, UpdateElement update, Handler handler, Logger logger)
	{
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = (GameApplication) context.getApplication();
		this.running = true;
		this.progressDialog = null;
		this.update = update;
		this.fileIndex = 0;
		this.progress = 0;
		this.entity = null;
		this.resources = new ArrayList<ResouceEntity>();
		this.confirmDialog = null;
		this.elementVersion = -1;
	}

	/**
	 * The file type is read before fileIndex is incremented, so it belongs to the file just
	 * finished. Only files whose real path now exists are recorded.
	 */
	private void next()
	{
		if (entity.isAlreadyDownloaded())
		{
			resources.add(new ResouceEntity(new File(entity.getRealPath()), update.getFile(
					fileIndex).getType()));
		}
		fileIndex++;
		progress = 0;
		handler.sendEmptyMessage(82);
	}

	/**
	 * For example, base /g becomes "/g/", so "/g/../x" (canonical "/x") and "/gx" are both
	 * rejected. The added separator blocks the sibling prefix match.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	private boolean rename()
	{
		File from = new File(entity.getTempPath());
		File to = new File(entity.getRealPath());
		if (to.exists())
		{
			// The old target is removed first, because File.renameTo's behaviour with an existing
			// destination depends on the platform.
			to.delete();
		}
		if (!from.renameTo(to))
		{
			logger.error("rename res from:" + entity.getTempName() + " to:" + entity.getRealName()
					+ " failed");
			return false;
		}
		logger.debug("rename res from:" + entity.getTempName() + " to:" + entity.getRealName());
		return true;
	}

	public boolean handle(Message message)
	{
		boolean ret = false;
		switch (message.what)
		{
			case 82:
				// Every listed file has been handled.
				if (fileIndex == update.getFileSize())
				{
					// The newest resource version names the update folder. It is also sent as
					// resource_download_version.
					String dir = GameApplication.getGamePath() + "/updates/"
							+ update.getNewestVersion(1);
					// delete.del lists paths relative to the game path, one per line. A path is
					// deleted, and dropped from res.ver's list, only if it resolves inside the game
					// path. The list file is removed afterwards, even if reading it failed.
					File file = new File(dir + "/delete.del");
					logger.debug("game path:" + dir + "/delete.del");
					if (file.exists())
					{
						try (FileInputStream fis = new FileInputStream(file))
						{
							BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
							ArrayList<File> listed = ResourceVersionHelper.getInstance().getResource();
							String line = null;
							while ((line = reader.readLine()) != null)
							{
								logger
										.debug("deleting file:" + GameApplication.getGamePath()
												+ "/" + line);
								File f = new File(GameApplication.getGamePath() + "/" + line);
								File base = new File(GameApplication.getGamePath() + "/");
								if (!isInsideDir(base, f))
								{
									logger.warn("skip deleting file outside game path:" + line);
									continue;
								}
								if (f.exists())
								{
									f.delete();
								}
								// File.equals compares path strings, so an entry is dropped only
								// if stored with this exact path form.
								listed.remove(f);
							}
							// The pruned list is written back under the current resource version.
							ResourceVersionHelper.getInstance().writeDataToVer(
									ResourceVersionHelper.getInstance().getResourceVersion(), listed, true);
						}
						catch (IOException e)
						{
							logger.warn(e.toString());
						}
						file.delete();
					}
					Message msg = handler.obtainMessage(9);
					Bundle data = new Bundle();
					data.putSerializable("resource_array_list", resources);
					data.putInt("library_download_version", update.getNewestVersion(0));
					data.putInt("resource_download_version", update.getNewestVersion(1));
					msg.setData(data);
					handler.sendMessage(msg);
				}
				else
				{
					FileElement element = update.getFile(fileIndex);
					// Kept for the dialog titles built by showDialog(83) and (84).
					elementVersion = element.getVersion();
					String url = element.getUrl();

					File file = new File(url);

					String fileName = file.getName();

					// The application's UPDATE_DIR format is filled with the game path and this
					// file's version.
					String mainDir = application.getString("UPDATE_DIR",
							new Object[] { GameApplication.getGamePath(),
									String.valueOf(elementVersion) });
					
					logger.debug("saveDir:"+mainDir);

					file = new File(mainDir);
					file.mkdirs();

					entity = new DownloadEntity(url, mainDir, fileName);
					logger.debug("entity=new DownloadEntity(" + url + ")");
					// Skipping posts 82 through next instead of recursing, so the following file
					// is handled on a later message.
					if (entity.isAlreadyDownloaded())
					{
						logger.debug(entity.getRealName() + " already downloaded("
								+ entity.getFullSize() + "), skip it!");
						next();
						ret = true;
						break;
					}
					else if (entity.isDownloading())
					{
						file = new File(entity.getTempPath());
						// The existing temp file length counts as already downloaded, so writing
						// resumes after it.
						entity.addDownloadedSize(file.length(), true);
						logger.debug(entity.getRealName() + " is downloading("
								+ entity.getDownloadedSize() + "), continue it!");
					}

					DownloadStreamProcessor processor = new DownloadStreamProcessor();
					processor.setLogger(logger);

					Callback callback = new DownloadCallback();
					// Progress and outcome come back only through the callback.
					MultiThreadRetryBrokenHttpConnector.connect(application, entity, callback);
				}
				ret = true;
				break;
			default:
				logger.warn("Unknown handle(" + message.what + ")");
				break;
		}
		return ret;
	}

	public void onEntry()
	{
		// The flow starts from message 81, which showDialog handles.
		handler.sendEmptyMessage(81);
	}

	/**
	 * Clearing the running flag ends the read loop after its current chunk.
	 */
	public void onExit()
	{
		// The dialog is dismissed under the lock so a concurrent caller cannot see it half
		// cleared.
		synchronized (progressLock)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		// The read loop sees this after its current chunk and keeps the partial temp file.
		running = false;
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public Dialog showDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Each failure dialog first calls onExit to stop the download. The positive button
			// clears confirmDialog and posts 0. The negative button leaves confirmDialog set, so
			// callback messages stay muted.
			case -2:
			case 85:
				onExit();
				confirmDialog = new ConfirmDialog(context)
				{
					public boolean onClickNegative()
					{
						return true;
					}

					public boolean onClickPositive()
					{
						confirmDialog = null;
						handler.sendEmptyMessage(0);
						return true;
					}
				};
				confirmDialog
						.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n
						.getLocalizedString("confirm_dialog_content_failed_network"));
				confirmDialog.setCancelable(false);
				logger.debug("res show connect failed");
				dialog = confirmDialog.create();
				break;
			case 81:
				// Both branches post 83 before 82, so the view texts are set before the first
				// download starts. Only the else branch also clears confirmDialog.
				if (application.getBoolean("LOGININ_GAME_DIRECTLY"))
				{
					handler.sendEmptyMessage(83);
					handler.sendEmptyMessage(82);
				}
				else
				{
					confirmDialog = null;
					handler.sendEmptyMessage(83);
					handler.sendEmptyMessage(82);
				}
				break;
			case 86:
				// Posted by doRunning. The view reads progress from entity.
				ResUpdateView.setState(1);
				ResUpdateView.updateLoading(entity);
				break;
			case 87:
				onExit();
				confirmDialog = new ConfirmDialog(context)
				{
					public boolean onClickNegative()
					{
						return true;
					}

					public boolean onClickPositive()
					{
						confirmDialog = null;
						handler.sendEmptyMessage(0);
						return true;
					}
				};
				confirmDialog
						.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n
						.getLocalizedString("confirm_dialog_content_failed_io"));
				confirmDialog.setCancelable(false);
				logger.debug("res show io failed");
				dialog = confirmDialog.create();
				break;
			case 88:
				onExit();
				confirmDialog = new ConfirmDialog(context)
				{
					public boolean onClickNegative()
					{
						return true;
					}

					public boolean onClickPositive()
					{
						confirmDialog = null;
						handler.sendEmptyMessage(0);
						return true;
					}
				};
				confirmDialog
						.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n
						.getLocalizedString("confirm_dialog_content_failed_io_insufficient"));
				confirmDialog.setCancelable(false);
				dialog = confirmDialog.create();
				break;
			case 83:
				ResUpdateView.noticString = I18n.getLocalizedString(
						"progress_dialog_title_download_res", "", elementVersion);
				ResUpdateView.updateBarString = I18n.getLocalizedString(
						"progress_dialog_content_download", "", "", "");
				ResUpdateView.setState(0);
				break;
			case 84:
				// Posted by doSetup once entity exists, so the title can name the real file.
				ResUpdateView.noticString = I18n.getLocalizedString(
						"progress_dialog_title_download_res", entity.getRealName(),
						elementVersion);
				ResUpdateView.updateLoading(entity);
				break;
			default:
				logger.warn("Unknown show dialog(" + id + ")");
				break;
		}
		return dialog;
	}
}
