/*
 * Copies bundled asset packages into place when they are newer than what is installed. onEntry
 * lists asset-root entries named res<N> or lib<N>, compares each N with the versions read from
 * ResourceVersionHelper and LibraryHelper at construction, and sorts the names by N. If any
 * package is newer, CopyThread queues the .zip and .smf streams from the qualifying packages and
 * posts 1005; showDialog(1005) posts 1006, and handle(1006) starts UnzipThread. UnzipThread
 * extracts library packages into a private app directory and resource packages into the game path,
 * records the new versions and posts 3. Failures post 1004, whose dialog posts 0 on confirm.
 */
package proj.entry;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.syjt.ResUpdateView;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Resources;
import proj.util.Util;
import proj.util.ZipUtil;

public class CopyAssetsState implements Constant, proj.core.State {

	private Activity context;

	/**
	 * Filled by CopyThread and read by UnzipThread; entries of type 2 come from lib packages and
	 * entries of type 3 from res packages.
	 */
	ArrayList<ResouceEntity> resInput=null;

	private GameApplication application;

	private ProgressDialog progressDialog;
	private Handler handler;
	private Thread thread;
	private Logger logger;

	/**
	 * Collects the extracted files of every lib package, so LibraryHelper receives them all at
	 * once after the loop.
	 */
	private ArrayList<File> librarys ;
	private List<String> resources;

	private Bundle bundle;

	/**
	 * Both start at -1 and are raised to the highest package version that contributed a queued
	 * file, so -1 means nothing of that kind was queued.
	 */
	private int libAssetsVersion;
	private int resAssetsVersion;
	/**
	 * These are snapshots taken at construction, and every later update check compares against
	 * them.
	 */
	private int libNowVersion;
	private int resNowVersion ;

	private AssetManager assetManager;

	private int progress;

	public CopyAssetsState(Activity context, Bundle bundle, Handler handler, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = (GameApplication) context.getApplication();
		this.assetManager = context.getAssets();

		this.progressDialog = null;

		this.progress = 0;
		this.thread = null;
		this.bundle = bundle;
		this.resources = null;
		this.librarys = new ArrayList<File>();

		this.libNowVersion = LibraryHelper.getInstance().getVersion();
		this.resNowVersion = ResourceVersionHelper.getInstance().getResourceVersion();

		this.resAssetsVersion = -1;
		this.libAssetsVersion = -1;
	}

	private boolean needUpdateLib(int libAssetsVersion){
		// A current version of -1 forces an update; otherwise a newer package is needed, e.g. with
		// now = 5, asset 5 gives false and asset 6 gives true.
		return (((this.libNowVersion == -1 || libAssetsVersion > this.libNowVersion)));
	}

	private boolean needUpdateRes(int resAssetsVersion){
		return (((this.resNowVersion == -1   || resAssetsVersion > this.resNowVersion )));
	}

	@Override
	public boolean handle(Message message) {
		boolean status = true;
		switch (message.what) {
			case 1002:
				ResUpdateView.setState(1);
				// The bar shows half the reported value, so a progress of 80 draws 40.
				progress = message.getData().getInt("progress");
				ResUpdateView.setLoadBar(progress / 2);
				break;
	
			case 1003:
				ResUpdateView.updateBarString = message.getData().getString("element");
				break;
			case 1006:
				this.thread = new UnzipThread();
				thread.start();
				this.handler.sendEmptyMessage(1001);
				break;
			default:
				status = false;
				break;
		}
		return status;
	}

	@Override
	public void onEntry() {
		try {
			String[] files = assetManager.list("");
			this.resources = new ArrayList<String>();
			boolean hasAssets = false;
			boolean resourceCopy = false;
			boolean libCopy = false;
			int libVersion = -1;
			int resVersion = -1;

			for (String file : files) {
				// Entries containing neither "res" nor "lib" are skipped; one that contains them
				// but does not start with them matches neither branch below.
				if (file.indexOf("res") == -1 && file.indexOf("lib") == -1) {
					continue;
				}
				String resourcesLibrary = file.trim();
				try {
					if (resourcesLibrary.indexOf("res") == 0) {
						// The text after the three-letter prefix is the version, e.g. "res12"
						// gives 12; a non-numeric suffix throws, is caught, and leaves the entry
						// out of resources.
						resVersion = Integer.parseInt(resourcesLibrary.substring(3));
						resourceCopy =  resourceCopy ||  needUpdateRes( resVersion );
						this.resources.add(resourcesLibrary);
						hasAssets = true;
					} else if (resourcesLibrary.indexOf("lib") == 0) {
						libVersion = Integer.parseInt(resourcesLibrary.substring(3));
						libCopy =  libCopy ||  needUpdateLib(libVersion);
						this.resources.add(resourcesLibrary);
						hasAssets = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Packages are queued and unzipped in this order, so the lowest version goes first and the
			// newest package's files are the ones left under the recorded version.
			Collections.sort(this.resources, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					// The comparison is numeric, so "lib2", "res10" and "res3" sort as lib2, res3,
					// res10; every name here already parsed above, so it cannot throw.
					return Integer.parseInt(a.substring(3)) - Integer.parseInt(b.substring(3));
				}
			});

			if (resourceCopy || libCopy) {
				CopyThread ct = new CopyThread();
				// run() is called directly, so the queueing happens on the calling thread before
				// onEntry returns.
				ct.run();
			} else {
				if (hasAssets){
					logger.debug("libVersion:" + libVersion + "<=" + this.libNowVersion
							+ ",resVersion:" + resVersion + "<=" + this.resNowVersion + ",unncecessarily copy assets");
				}else{
					logger.debug("no assets,no need copy");
				}
				
				// With a local file list in use, the game path is created even when nothing is
				// copied.
				if (application.getBoolean("USE_LOCAL_FILELIST")) {
					File file = new File(GameApplication.getGamePath());
					if (!file.exists()) {
						file.mkdirs();
					}
				}
				this.handler.sendEmptyMessage(3);
			}
		} catch (IOException ioe) {
			logger.error(ioe.toString());
			// An asset listing failure goes to the 1004 error dialog.
			this.handler.sendEmptyMessage(1004);
		}
	}

	@Override
	public void onExit() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public Dialog showDialog(int code) {
		Dialog dialog = null;
		switch (code) {
			case 1001:
				ResUpdateView.setState(0);
				break;
			case 1004:
				onExit();
				ConfirmDialog confirmDialog = new ConfirmDialog(this.context) {
					@Override
					public boolean onClickPositive() {
						// Confirming the I/O error dialog posts 0 to the handler.
						CopyAssetsState.this.handler.sendEmptyMessage(0);
						return true;
					}

					@Override
					public boolean onClickNegative() {
						return true;
					}
				};
				confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.getLocalizedString("progress_dialog_title_copy_res"));
				confirmDialog.setMessage(I18n.getLocalizedString("confirm_dialog_content_failed_io"));
				confirmDialog.setCancelable(false);
				dialog = confirmDialog.create();
				break;
			case 1005:
				// Both branches post 1006, so extraction starts whatever the flag holds.
				if(application.getBoolean("LOGININ_GAME_DIRECTLY")){
					this.handler.sendEmptyMessage(1006);
				}else{
					this.handler.sendEmptyMessage(1006);
				}
				break;
		}
		return dialog;
	}

	class CopyThread extends Thread {
		@Override
		public void run() {
			try {
				// These codes are the ones handle() treats as progress and element updates.
				ZipUtil.setUpdateMsg(1002, 1003);
				ZipUtil.setHandler(CopyAssetsState.this.handler);
				String texture = Util.getCompress(bundle.getLong("texture_compress_mask"));
				CopyAssetsState.this.resInput = new ArrayList<ResouceEntity>();

				int copyResVersion = 0;
				int copyLibVersion = 0;
				Iterator it = CopyAssetsState.this.resources.iterator();
				while (it.hasNext()) {
					String res = (String) it.next();
					if (res.indexOf("res") != -1) {
						copyResVersion = Integer.parseInt(res.substring(3) );
						if ( needUpdateRes( copyResVersion )){
							String[] types = Resources.openPath(res);
							for (String type : types) {
								logger.debug("test the device support:" + type);
								// Only the first subfolder matching the device's texture format or
								// "pkm" is used; the break stops the scan after it.
								if (type.equals(texture) || type.equals("pkm")) {
									String[] filenames = Resources.openPath(res + File.separator + type);
									for (String filename : filenames) {
										if (!filename.endsWith(".zip") && !filename.endsWith(".smf")) {
											continue;
										}
										CopyAssetsState.this.resInput.add(new ResouceEntity(Resources.getNotCacheResourceAsStream(res
												+ File.separator + type + File.separator + filename), 3, filename));
										// The highest version with a queued .zip or .smf file is
										// recorded, so it stays -1 if no package holds one.
										CopyAssetsState.this.resAssetsVersion = Math.max(CopyAssetsState.this.resAssetsVersion, copyResVersion);
									}
									break;
								}
							}
						}

					} else if (res.indexOf("lib") != -1) {
						copyLibVersion =  Integer.parseInt(res.substring(3));
						if ( needUpdateLib(copyLibVersion)  ){
							String[] filenames = Resources.openPath(res);
							for (String filename : filenames) {
								// Library packages keep their archives directly in the lib folder,
								// without texture subfolders.
								if (filename.endsWith(".zip") || filename.endsWith(".smf")) {
									CopyAssetsState.this.resInput.add(new ResouceEntity(Resources.getNotCacheResourceAsStream(res
											+ File.separator + filename), 2, filename));
									CopyAssetsState.this.libAssetsVersion = Math.max(CopyAssetsState.this.libAssetsVersion, copyLibVersion);
								}
							}
						}
					}
				}

				// The versions logged are the last ones parsed in the loop, not the recorded
				// maxima.
				logger.debug("assetsLibVersion " + copyLibVersion + "   assetsResVersion :"+ copyResVersion);

				Message message = CopyAssetsState.this.handler.obtainMessage(1005);
				CopyAssetsState.this.handler.sendMessage(message);
			} catch (Exception e) {
				logger.error(e.toString());
				handler.sendEmptyMessage(1004);
			}
		}
	}

	class UnzipThread extends Thread {

		@Override
		public void run() {
			logger.debug("run unzip assets thread");
			// This message carries no data, so handle reads a progress of 0 and resets the bar
			// while setting the view state to 1.
			Message message = CopyAssetsState.this.handler.obtainMessage(1002);
			CopyAssetsState.this.handler.sendMessage(message);

			try {
				ZipUtil.setHandler(CopyAssetsState.this.handler);
				ArrayList<File> files = new ArrayList<File>();
				boolean libUpdated = false;
				boolean resUpdated = false;

				// The old resource folders go before a queued resource package is unzipped, not
				// after it.
				if (CopyAssetsState.this.resAssetsVersion != -1
						&& CopyAssetsState.this.application.getBoolean("USE_LOCAL_FILELIST")) {
					String sitePath = GameApplication.getGamePath();
					// delete old files at first.
					String[] folders = Util.fileList(sitePath);
					if (folders != null) {
						for (String folder : folders) {
							// Matching is by substring, so any folder whose name contains one of
							// these words is removed.
							if (folder.indexOf("dataBin") != -1 || folder.indexOf("effect") != -1
									|| folder.indexOf("gameData") != -1 || folder.indexOf("text") != -1
									|| folder.indexOf("ui") != -1) {
								try {
									boolean status = Util.deleteDir(new File(sitePath + File.separator
											+ folder));
									if (status) {
										logger.debug("delete dir:" + folder + " successfully!");
									} else {
										logger.warn("failed to delete dir:" + folder + "!");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}

				for (ResouceEntity info : CopyAssetsState.this.resInput) {
					// Each entry's kind is checked against the recorded maximum version for that
					// kind rather than its own package version.
					if(( info.getType() ==2   &&  !needUpdateLib(CopyAssetsState.this.libAssetsVersion)  )  ||
							( info.getType() ==3  &&  !needUpdateRes(CopyAssetsState.this.resAssetsVersion)     ))
					{
						continue;
					}


					// The range is reset for every package, so each archive reports its own 0 to
					// 100 progress.
					ZipUtil.setRange(0L, 100L);
					InputStream inputStream = info.getInputStream();
					ResUpdateView.noticString = I18n.getLocalizedString("progress_decompress_title_update_apk", info.getName());
					if (info.getType() == 2) {
						// Library archives go to the app-private directory named by LIBRARY_DIR,
						// not to the game path.
						String libPath = CopyAssetsState.this.application.getDir(CopyAssetsState.this.application.getString("LIBRARY_DIR"),
								Context.MODE_PRIVATE).getPath();
						logger.debug("[dest files] :" + libPath);
						ZipUtil.unZipFolder(inputStream, libPath, CopyAssetsState.this.librarys);
						libUpdated = true;
					} else {
						// unzip resource files.
						ZipUtil.unZipFolder(inputStream, GameApplication.getGamePath(), files);
						resUpdated = true;
					}
					logger.debug("size:" + resInput.size() + " runnable:" + resInput);
					ResUpdateView.setLoadBar(100);
				}

				// The library version is saved only if at least one file was extracted, so an
				// empty archive leaves the old version recorded.
				if (libUpdated && CopyAssetsState.this.librarys.size() > 0) {
					LibraryHelper.getInstance().saveLibraries(
							CopyAssetsState.this.librarys);
					LibraryHelper.getInstance().saveVersion(CopyAssetsState.this.libAssetsVersion);
					logger.debug("update lib version to:" + CopyAssetsState.this.libAssetsVersion);
				}else{
					logger.debug("do not update lib version for no updating");
				}

				if (resUpdated) {
					// With a local file list, the extracted file names are written along with the
					// version; otherwise only the version is written and the list is null.
					if (CopyAssetsState.this.application.getBoolean("USE_LOCAL_FILELIST")) {
						if (files.size() > 0) {
							ResourceVersionHelper.getInstance().writeDataToVer(resAssetsVersion, files, true);
						} else {
							logger.warn("while no res copy, something all right?");
						}
					} else {
						ResourceVersionHelper.getInstance().writeDataToVer(resAssetsVersion, null, true);
					}
				}else{
					logger.debug("do not update res version for no updating");
				}
			
				// Message 3 is the same success signal onEntry posts when no copy is needed.
				handler.sendEmptyMessage(3);
			} catch (InterruptedException e) {
				// An interruption is only logged, so no 3 or 1004 follows it.
				logger.error(e.toString());
			} catch (Exception e) {
				logger.error(e.toString());
				handler.sendEmptyMessage(1004);
			}
		}
	}
}
