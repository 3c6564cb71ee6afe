/*
 * Finds which game resource files are missing locally and downloads them, showing progress through
 * the static fields of ResUpdateView. onEntry posts 202 and starts GetFileList on a worker thread.
 * GetFileList builds a list of missing relative paths from a redirected remote list, the saved
 * files.txt or a local version file, and posts that list in a 203 message. The 203 case in handle
 * either posts 102 at once when nothing is missing, or starts GetFile, which downloads each path
 * from a CDN base and then posts 102. The constructor copies the static resVersion into checkUrl,
 * so CheckRESVersionState.onEntry must set it before this state is built, or the URL is built with
 * null in its place.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.syjt.GameActivity;
import proj.syjt.ResUpdateView;
import proj.syjt.VerifyActivity;
import proj.util.EncryptUtil;
import proj.util.I18n;
import proj.util.Util;

/**
 * 获取资源文件列表,检查本地缺失的文件并从远程下载.
 */

public class CheckFilesState implements Constant, State {

	private Handler handler;
	private Logger logger;
	private GameApplication application;
	private String checkUrl = null;
	/**
	 * Set by CheckRESVersionState.onEntry and read only in this constructor, so a later change
	 * does not alter the checkUrl of an existing instance.
	 */
	public static String resVersion = null;
	/**
	 * GetFile checks this before each download; clearing it ends the loop after the current file,
	 * and GetFile still posts 102.
	 */
	public boolean running = true;
	/**
	 * Compression folder name derived from the texture mask; it goes into both the list URL and
	 * every download URL.
	 */
	private String texture;

	public CheckFilesState(VerifyActivity context, Handler handler, Logger logger) {
		application = (GameApplication) context.getApplication();
		this.handler = handler;
		this.logger = logger;
		Bundle b = context.getBundle();
		texture = Util.getCompress(b.getLong("texture_compress_mask"));
		checkUrl = application.getString("CHECK_FILES_URL",
				new Object[] { application.getString("HOST_URL"), "android", GameActivity.unionId, texture, resVersion });
		running = true;
	}

	/**
	 * Always returns false. 202 only sets the notice text, and 203 carries the list GetFileList
	 * posted; any exception posts 102 so the flow still moves on.
	 */
	public boolean handle(Message message) {
		try {
			switch (message.what) {
				case 202:
					ResUpdateView.noticString = I18n.getLocalizedString("check_file");
					break;
				case 203:
					ArrayList<String> missingFiles = message.getData().getStringArrayList("notExistsFiles");
					if (null == missingFiles || 0 == missingFiles.size()) {
						// A null or empty list means there is nothing to download, so 102 is
						// posted straight away.
						new Thread(new Runnable() {
							public void run() {
								handler.sendEmptyMessage(102);
							}
						}).start();
					} else {
						new Thread(new GetFile(missingFiles)).start();
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(102);
		}
		return false;
	}

	public void onEntry() {
		// 202 is queued before the worker starts, so it reaches the handler ahead of the worker's
		// 203.
		handler.sendEmptyMessage(202);
		Thread thread = new Thread(new GetFileList());
		thread.start();
	}

	public void onExit() {
		logger.debug("CheckFilesState.onExit");
	}

	public void onPause() {

	}

	public void onResume() {

	}

	public Dialog showDialog(int id) {
		return null;
	}

	/**
	 * Builds the missing-file list on a worker thread and always ends by posting it as 203.
	 */
	class GetFileList implements Runnable {

		// 纹理文件存在任一压缩格式或gnp格式即视为存在
		public boolean checkExists(String path) {
			// Example: for a missing 'ui/a.gnp', gnpPath is 'ui/a.', then each
			// TEXTURE_COMPRESS_SUFFIX_ARRAY suffix is tried after it, then 'ui/a.gnp', and any hit
			// counts. Paths with other endings pass only if they exist exactly as given.
			boolean rtn = false;
			File file = new File(path);
			if (file.isDirectory() || file.exists()) {
				rtn = true;
			} else if (path.endsWith("gnp") || endsWithAny(TEXTURE_COMPRESS_SUFFIX_ARRAY, path)) {
				String gnpPath = path.substring(0, path.lastIndexOf(".") + 1);
				boolean hasCompressed = false;
				for (int i = 0; i < TEXTURE_COMPRESS_SUFFIX_ARRAY.length; i++) {
					file = new File(gnpPath + TEXTURE_COMPRESS_SUFFIX_ARRAY[i]);
					if (file.exists()) {
						hasCompressed = true;
						break;
					}
				}
				if (hasCompressed) {
					rtn = true;
				} else {
					file = new File(gnpPath + "gnp");
					if (file.exists()) {
						rtn = true;
					}
				}
			}
			return rtn;
		}

		/**
		 * Compares against absolute paths, so a relative name never matches.
		 */
		public boolean checkHasUpdate(ArrayList<File> updateList, String name) {
			boolean rtn = false;
			for (File f : updateList) {
				if (f.getAbsolutePath().equals(name)) {
					rtn = true;
					System.out.println("This file has been updated : " + name);
					break;
				}
			}
			return rtn;
		}

		/**
		 * The 203 message is sent even after an exception, carrying whatever paths were collected
		 * up to that point.
		 */
		public void run() {
			String newPath = null;
			ArrayList<String> missingFiles = new ArrayList<String>();

			try {
				System.out.println("checkUrl:" + checkUrl);
				String filePath = GameApplication.getGamePath() + "/";
				URL url = new URL(checkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				// Redirects are not followed so the 302 and its Location header can be read; only
				// a 302 leads to downloading a fresh list.
				conn.setInstanceFollowRedirects(false);
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
					newPath = conn.getHeaderField("Location");
					HttpGet httpGet = new HttpGet(newPath);
					HttpClient client = new DefaultHttpClient();
					HttpResponse httpResponse = client.execute(httpGet);
					// Any status other than 404 is taken as the list body; on a 404 the list stays
					// empty.
					if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
						String str = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
						File f = new File(filePath + "files.txt");
						// The downloaded list replaces files.txt, which the next branch reads on a
						// later run.
						if (f.exists()) {
							f.delete();
						}
						FileWriter mFileWriter = new FileWriter(f);
						BufferedWriter mBufferedWriter = new BufferedWriter(mFileWriter);
						mBufferedWriter.write(str);
						mBufferedWriter.flush();
						mBufferedWriter.close();
						System.out.println("write finshed ");
						StringReader stringReader = new StringReader(str);
						BufferedReader bufferReader = new BufferedReader(stringReader);
						String buffer = null;
						while ((buffer = bufferReader.readLine()) != null) {
							// Lines are tab-separated and the second column is the path relative
							// to the game folder. A line with no tab throws, which ends the scan
							// and sends the paths found so far.
							String[] array = buffer.split("\t");
							if (!checkExists(filePath + array[1])) {
								missingFiles.add(array[1]);
							}
						}
						bufferReader.close();
					}
				} else if (!application.getBoolean("USE_LOCAL_FILELIST")) {
					FileReader mFileReader = new FileReader(filePath + "files.txt");
					BufferedReader mBufferedReader = new BufferedReader(mFileReader);
					String buffer = null;
					while ((buffer = mBufferedReader.readLine()) != null) {
						String[] array = buffer.split("\t");
						if (!checkExists(filePath + array[1])) {
							missingFiles.add(array[1]);
						}
					}
					mBufferedReader.close();
				} else {
					// 不用远程下载filelist
					File file = new File(application.getString("RES_VER_PATH", new Object[] { GameApplication.getGamePath() }));
					if (file.exists()) {
						FileReader mFileReader = new FileReader(file);
						BufferedReader mBufferedReader = new BufferedReader(mFileReader);
						// The first line must parse as an integer and the second must equal
						// MD5Purity of that integer's text. Only then are the remaining lines,
						// each a bare relative path, checked; on a mismatch the list stays empty.
						Integer firstLine = Integer.valueOf(mBufferedReader.readLine());
						String secondLine = mBufferedReader.readLine();
						if (secondLine.equals(EncryptUtil.MD5Purity(String.valueOf(firstLine)))) {
							String buffer;
							while ((buffer = mBufferedReader.readLine()) != null) {
								if (!checkExists(filePath + buffer)) {
									missingFiles.add(buffer);
								}
							}
						}
						mBufferedReader.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message message = handler.obtainMessage(203);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("notExistsFiles", missingFiles);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * Downloads the given relative paths one at a time and posts 102 when finished, whether or not
	 * each file succeeded.
	 */
	class GetFile implements Runnable {
		ArrayList<String> list = null;

		public GetFile(ArrayList<String> list) {
			this.list = list;
		}

		/**
		 * Plain existence test, with none of the texture alternatives GetFileList accepts.
		 */
		public boolean checkExists(String path) {
			File file = new File(path);
			return file.isDirectory() || file.exists();
		}

		/**
		 * Canonical paths resolve '..' segments first, and the appended separator stops a sibling
		 * such as 'game2' passing for base 'game'. Example: the entry '../x' under 'game' resolves
		 * outside it and is skipped.
		 */
		private boolean isInsideBase(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}

		/**
		 * Returns the trimmed url attribute of a cdn element in the DOWN_URL reply; if there are
		 * several, the last one wins. A non-200 reply, a parse error or no cdn tag gives an empty
		 * string.
		 */
		public String getDownUrl() {
			HttpGet httpGet = null;
			HttpClient client = null;
			HttpResponse httpResponse = null;
			InputStream ins = null;
			XmlPullParser mXmlPullParser = null;
			String result = "";
			try {
				httpGet = new HttpGet(application.getString("DOWN_URL", new Object[] { application.getString("HOST_URL") }));
				client = new DefaultHttpClient();
				httpResponse = client.execute(httpGet);
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						ins = httpResponse.getEntity().getContent();
						byte[] buf = new byte[1024];
						int len;
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						while ((len = ins.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
						mXmlPullParser = Xml.newPullParser();
						mXmlPullParser.setInput(in, "UTF-8");
						int eventType = mXmlPullParser.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							switch (eventType) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:
									logger.debug("TAG-start:" + mXmlPullParser.getName());
									if ("cdn".equals(mXmlPullParser.getName())) {
										int count = mXmlPullParser.getAttributeCount();
										for (int i = 0; i < count; i++) {
											String name = mXmlPullParser.getAttributeName(i);
											String temp = mXmlPullParser.getAttributeValue(i).trim();
											if ("url".equals(name)) {
												result = temp;
											}
										}
									}
									break;
							}
							eventType = mXmlPullParser.next();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down on every path, including failures.
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}

			return result;
		}

		public void run() {
			int total = 0;
			String filePath = GameApplication.getGamePath() + "/";
			try {
				String baseUrl = getDownUrl();
				// Without a CDN base nothing can be fetched, so 102 is posted before the progress
				// view is touched.
				if (0 == baseUrl.length()) {
					handler.sendEmptyMessage(102);
					return;
				}
				// A trailing slash is dropped so that joining with '/' leaves one separator:
				// 'base/' becomes 'base'.
				if (baseUrl.substring(baseUrl.length() - 1).equals("/")) {
					baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				}

				byte[] byteData = new byte[2048];
				int cl = list.size();
				ResUpdateView.setState(1);
				for (String string : list) {
					if (!running) {
						break;
					}
					try {
						File file = new File(filePath + string);
						// Entries that resolve outside the game folder are skipped and not
						// counted.
						if (!isInsideBase(new File(filePath), file)) {
							continue;
						}
						// Download URLs follow the layout base/texture/relative path.
						String tempUrl = baseUrl + "/" + texture + "/" + string;
						System.out.println("download file : " + tempUrl);
						// The name shown keeps its leading slash because substring starts at the
						// last '/'; the counter shows total + 1 out of cl.
						ResUpdateView.noticString = I18n.getLocalizedString("check_file_download_file",
								tempUrl.substring(tempUrl.lastIndexOf("/")), total + 1, cl);
						HttpGet httpGet = new HttpGet(tempUrl);
						HttpClient client = new DefaultHttpClient();
						HttpResponse httpResponse = client.execute(httpGet);
						// Non-200 replies skip the file without counting it, so it stays missing.
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							InputStream ins = httpResponse.getEntity().getContent();
							FileOutputStream fos = null;
							// Any existing file is removed and parent folders are created before
							// writing.
							if (file.exists()) {
								file.delete();
							}
							if (!file.getParentFile().exists()) {
								file.getParentFile().mkdirs();
							}
							file.createNewFile();
							fos = new FileOutputStream(file);
							int len = -1;
							while (true) {
								try {
									// A read failure closes both streams, deletes the partial file
									// and rethrows as NetworkErrorException; the per-file catch
									// logs it and the loop moves on to the next path.
									len = ins.read(byteData);
								} catch (IOException e) {
									fos.close();
									file.delete();
									ins.close();
									throw new NetworkErrorException(e);
								}

								if (len > 0) {
									fos.write(byteData, 0, len);
								}
								fos.flush();
								if (len == -1) {
									break;
								}
							}
							fos.close();

							System.out.println("finshed file : " + filePath + string);
							total++;
							// Progress runs from 0 to 50 over the list, rounding down. With cl =
							// 4, the second success sets 2 * 50 / 4 = 25.
							ResUpdateView.setLoadBar(total * 50 / cl);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Skipped only if the outer try throws; 102 is still posted after it in every case
				// past the empty-base check.
				ResUpdateView.setState(0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			handler.sendEmptyMessage(102);
		}
	}

	/**
	 * Returns true at the first suffix that key ends with; an empty array gives false.
	 */
	public static boolean endsWithAny(String[] array, String key) {
		boolean result = false;
		for (String str : array) {
			if (key.endsWith(str)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
