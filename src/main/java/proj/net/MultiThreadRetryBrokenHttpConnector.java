/*
 * Downloads one file over HTTP by splitting it into byte-range partitions that a thread pool
 * fetches in parallel, resuming from partition files already in the save directory, then
 * concatenating them into the final file. connect runs an instance on a new thread. run asks the
 * server for the total size, builds the partition list from resumed and new parts, queues one
 * PartitionDownloadTask per part and starts the pool. Each task streams its range through
 * PartitionDownloadStreamProcessor into the part's temp file, which is renamed when finished; the
 * first task to see every part downloaded merges them, guarded by needMerge. All network failures
 * share one disconnect counter: successes reset it, failures raise it and re-queue the work until
 * retryConnectMax is exceeded. The static logger must be set through setLogger before connect,
 * because connect and the constructor both use it.
 */
package proj.net;

import android.accounts.NetworkErrorException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import proj.core.GameApplication;
import proj.core.Processible;
import proj.core.ThreadPool;
import proj.debug.Logger;
import proj.entry.Constant;
import proj.exception.NotEnoughSpaceException;
import proj.syjt.ResUpdateView;
import proj.util.Util;

public class MultiThreadRetryBrokenHttpConnector implements Runnable, Constant {

	/**
	 * Read buffer of 10 KB, used both when streaming a part and when merging parts.
	 */
	private static final int BUFFER_SIZE = 10 * 1024;
	private DownloadEntity entity;
	private Callback callback;
	private ThreadPool<PartitionDownloadTask> threadPool;
	/**
	 * Shared by every instance and by the inner classes.
	 */
	private static Logger logger;
	private ArrayList<MultiDownloadPartition> parts;
	/**
	 * Zero-length array used only as a monitor; needMerge and the temp-to-real renames synchronize
	 * on it.
	 */
	private byte[] lock;
	private int maxThreadNum;
	/**
	 * Size in bytes of one partition: part i covers [i*partitionCritical,
	 * min((i+1)*partitionCritical, totalSize)), with an exclusive end.
	 */
	private long partitionCritical;
	/**
	 * Set once by needMerge so that only one task ever merges.
	 */
	private boolean hasMerging;
	private long startTime;
	private long endTime;
	private int retryConnectMax;
	/**
	 * Shared by run and all tasks; incremented by reachDisconnectedLimit on each failure and reset
	 * after each successful connect or read, so the limit counts consecutive failures across the
	 * whole download.
	 */
	private int disconnectCounter;

	public static void setLogger(Logger logger) {
		MultiThreadRetryBrokenHttpConnector.logger = logger;
	}

	/**
	 * doSetup runs on the caller's thread before the download thread starts.
	 */
	public static void connect(GameApplication application, DownloadEntity entity,
			Callback callback) {

		if (callback != null)
			callback.doSetup();

		logger.debug("multi-threads retry broken http connect:"
				+ entity.getUrl());

		Thread thread = new Thread(new MultiThreadRetryBrokenHttpConnector(
				application, entity, callback));
		thread.start();
	}

	public MultiThreadRetryBrokenHttpConnector(GameApplication application,
			DownloadEntity entity, Callback callback) {
		this.entity = entity;
		this.callback = callback;
		maxThreadNum = application.getInteger("MAX_DOWNLOAD_THREAD");
		partitionCritical = application.getInteger("PARTITION_CRITICAL");
		// The pool is initialised here, but it is only started in run after every task has been
		// queued.
		threadPool = new ThreadPool<PartitionDownloadTask>(maxThreadNum,logger);
		threadPool.init();
		this.parts = null;
		this.lock = new byte[0];
		this.endTime = 0;
		this.startTime = 0;
		this.hasMerging = false;
		this.disconnectCounter = 0;
		this.retryConnectMax = application.getInteger("MAX_RETRY_CONNECT");
	}

	/**
	 * An upper of -1 asks for an open range. For example, lower 0 and upper -1 send "bytes=0-",
	 * and lower 100 and upper 199 send "bytes=100-199", where the end is inclusive. Any
	 * IOException is wrapped as NetworkErrorException so callers treat it as retryable.
	 */
	private HttpURLConnection createHttpConnection(long lower, long upper)
			throws NetworkErrorException {

		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection) new URL(entity.getUrl())
					.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Connection", "Keep-Alive");

			if (upper == -1)
				connection.setRequestProperty("RANGE", "bytes=" + lower + "-");
			else
				connection.setRequestProperty("RANGE", "bytes=" + lower + "-"
						+ upper);

			logger.debug("start connect:" + entity.getUrl());

			connection.connect();

			logger.debug("end connect:" + entity.getUrl());

		} catch (IOException error) {
			throw new NetworkErrorException(error);
		}

		return connection;
	}

	private long getContentSize(HttpURLConnection connection)
			throws NetworkErrorException {

		long value = 0;

		try {
			// A missing header makes parseLong fail on null; a non-numeric one fails as well. Both
			// cases become NetworkErrorException and are retried.
			value = Long.parseLong(connection.getHeaderField("Content-Length"));
		} catch (Exception error) {
			throw new NetworkErrorException();
		}

		return value;
	}

	/**
	 * Requests "bytes=0-" only to read the full size from Content-Range. A 404 returns -1, which
	 * run treats as a file that does not exist. The connection is disconnected on every path.
	 */
	private long getTotalSize() throws NetworkErrorException {

		HttpURLConnection connection = createHttpConnection(0, -1);
		int code = 0;
		try {
			code = connection.getResponseCode();

			if (code != HttpURLConnection.HTTP_NOT_FOUND)
				return getTotalSize(connection);
			else
				return -1;
		} catch (IOException error) {
			throw new NetworkErrorException(error);
		} finally {
			connection.disconnect();
		}
	}

	// Content-Range 中 '/' 后面是整个文件的大小
	private long getTotalSize(HttpURLConnection connection)
			throws NetworkErrorException {

		long value = 0;
		String block = null;

		try {

			block = connection.getHeaderField("Content-Range");
			// For "bytes 0-1023/4096" this parses 4096. If the header is absent, the
			// NullPointerException is caught and rethrown as NetworkErrorException.
			value = Long.parseLong(block.substring(block.indexOf('/') + 1));

		} catch (Exception error) {
			throw new NetworkErrorException();
		}

		return value;
	}


	/**
	 * Rebuilds partitions from files in the save directory that carry the entity's prefix and are
	 * partition or partition-temp files, and adds each one's downloaded size to the entity. mkdirs
	 * runs first so the directory exists for later writes.
	 */
	private ArrayList<MultiDownloadPartition> listDownloadingParts() {
		File dir = new File(entity.getSaveDir());
		dir.mkdirs();
		String[] files = Util.fileList(entity.getSaveDir());
		MultiDownloadPartition part = null;
		ArrayList<MultiDownloadPartition> list = new ArrayList<MultiDownloadPartition>();

		nextFile:
		for (int i = 0; files != null && i < files.length; i++) {

			String filename = files[i];

			if (!filename.startsWith(entity.getFileprefix()))
				continue;

			if (!MultiDownloadPartition.isPartitionFile(filename)
					&& !MultiDownloadPartition.isPartitionTempFile(filename))
				continue;

			part = null;

			// 同一分段已列出时：临时文件被忽略，正式文件替换已列出的分段
			for (MultiDownloadPartition listedPart : list) {
				if (listedPart.samePartition(filename)) {
					if (MultiDownloadPartition.isPartitionTempFile(filename)) {
						logger.warn("has listed partition file:"
								+ listedPart.getOriginFilename() + ",ignore:"
								+ filename + "!");
						continue nextFile;
					}
					part = listedPart;
				}
			}

			if (part != null) {
				logger.warn("has listed partition file:"
						+ part.getOriginFilename() + ",replace with:"
						+ filename + "!");
				// Subtracts the replaced part's bytes before re-adding, so the entity total counts
				// each partition once.
				entity.addDownloadedSize(-part.getDownloadedSize(), true);
				list.remove(part);
			}
			
			try {
				part = new MultiDownloadPartition(entity.getSaveDir(),filename);
				list.add(part);
				entity.addDownloadedSize(part.getDownloadedSize(), true);
			} catch (IOException error) {
				logger.warn(filename + "is a invalid partition file,skip it!");
			}
		}

		return list;
	}

	/**
	 * Concatenates all parts into the entity's temp path and then renames that file to the real
	 * path. Part files are deleted only after the rename succeeds; otherwise they stay on disk and
	 * the IOException reaches the caller, which reports doFailed.
	 */
	private void mergeAllPartition() throws IOException {
		logger.debug("mergeAllPartition");
		long count = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		int n = 0;
		File tmp = new File(entity.getTempPath());
		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(tmp));
		try {
			// Parts are copied in their natural sort order, so the bytes come out in whatever
			// order compareTo defines.
			Collections.sort(parts);
			int i = 0;
			for (MultiDownloadPartition part : parts) {
				logger.debug("merge(" + i + "/" + parts.size() + "):"
						+ part.getRealPath());
				FileInputStream in = new FileInputStream(part.getRealPath());
				try {
					// Leaves out the first getHeaderOffset() bytes of each part file, so that
					// prefix is not copied into the output.
					in.skip(part.getHeaderOffset());
					do {
						n = in.read(buffer);
						if (n > 0) {
							out.write(buffer, 0, n);
							out.flush();
							count += n;
						}
					} while (n != -1);
				} finally {
					in.close();
				}
				i++;
			}
			logger.debug("merge byte count:" + count);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(new File(entity.getRealPath())))
			throw new IOException("rename " + tmp + " to " + entity.getRealPath() + " failed");
		for (MultiDownloadPartition part : parts) {
			File file = new File(part.getRealPath());
			file.delete();
		}
	}

	/**
	 * Returns true at most once per download, and only when every part reports
	 * isAlreadyDownloaded. Because it holds the lock, two tasks finishing together cannot both
	 * merge.
	 */
	private boolean needMerge() {
		synchronized (lock) {
			for (MultiDownloadPartition part : parts) {
				if (!part.isAlreadyDownloaded())
					return false;
			}
			if (!hasMerging) {
				hasMerging = true;
				return true;
			}
			return false;
		}
	}

	/**
	 * Increments the counter before comparing. With retryConnectMax 3, the first three consecutive
	 * failures return false and the fourth returns true.
	 */
	private synchronized boolean reachDisconnectedLimit() {
		return (++disconnectCounter) > retryConnectMax;
	}

	/**
	 * Deletes any existing real file first. If renameTo fails, it copies the temp file and then
	 * deletes it; a copy failure is rethrown. When it returns at all, it returns true.
	 */
	private boolean rename(MultiDownloadPartition part) throws IOException {

		File tmp = new File(part.getTempPath());
		File real = new File(part.getRealPath());

		if (real.exists())
			real.delete();
		
		synchronized (lock) {
			if (!tmp.renameTo(real)) {
				logger.warn("rename part from:" + part.getTempPath() + " to:"
						+ part.getRealPath() + " failed, will use copyFile...");
				try {
					Util.copyFile(tmp, real);
					if (!tmp.delete())
						logger.warn("part's tmp file " + tmp.getAbsolutePath()
								+ " delete failed!");
					logger.debug("copy part from:" + part.getTempName()
							+ " to:" + part.getRealName());
				} catch (IOException e) {
					logger.error("copy part file from:" + part.getTempPath()
							+ " to:" + part.getRealPath() + " failed, for"
							+ e.toString());
					throw e;
				}
			} else
				logger.debug("rename part from:" + part.getTempName() + " to:"
						+ part.getRealName());
		}

		return true;
	}
	
	private synchronized void resetDisconnectCounter(){
		disconnectCounter = 0;
	}

	/**
	 * A small state machine: state 1 fetches the total size, and state 0 builds the parts and
	 * starts the pool. run returns once the pool is started, and the pool threads do the rest.
	 */
	@Override
	public void run() {
		logger.debug("MultiThreadRetryBrokenHttpConnector run");
		int state = 1;
		long totalSize = 0;
		int partCount = 0;
		String filename = null;

		while (true) {

			if (state == 1) {

				try {
					totalSize = getTotalSize();
					resetDisconnectCounter();
					state = 0;
				} catch (NetworkErrorException e) {
					if (reachDisconnectedLimit()) {
						logger.error(Util.expandException(e));
						threadPool.close();
						if (callback != null)
							callback.doTimeout();
						break;
					}
				}

				// On failure the state stays 1, so the size request repeats at once, with no
				// delay, until the limit is passed.
				continue;

			}

			if (state == 0) {

				try {
					// -1 comes from a 404 in getTotalSize; the callback gets doCompleted rather
					// than a failure.
					if (totalSize == -1) {
						logger.warn("file:" + entity.getUrl()
								+ " do not exist,skit it!");
						if (callback != null)
							callback.doCompleted();
						break;
					}

					entity.setFullSize(totalSize);
					partCount = MultiDownloadPartition.getPartitionCount(
							totalSize, partitionCritical);
					parts = listDownloadingParts();
					logger.debug(totalSize + "," + partitionCritical
							+ ",listDownloadingParts:" + parts.size()
							+ ",partCount:" + partCount);

					// Each part not found on disk is built afresh; the others resume from what is on
					// disk.
					nextPart:
					for (int i = 0; i < partCount; i++) {
						filename = MultiDownloadPartition
								.getPartitonFilename(entity.getFileprefix(), i);
						for (MultiDownloadPartition part : parts) {
							if (part.samePartition(filename))
								continue nextPart;
						}
						// The multiplication is done in long because partitionCritical is long.
						// With totalSize 2500 and partitionCritical 1000, i = 2 gives start 2000
						// and end min(3000, 2500) = 2500.
						long start = i * partitionCritical;
						long end = Math.min((i + 1) * partitionCritical,
								totalSize);
						parts.add(new MultiDownloadPartition(entity
								.getSaveDir(), filename, start, end));
					}

					// More parts on disk than partCount is only logged; they are used as they are.
					if (parts.size() != partCount)
						logger.warn("the count of parts(" + partCount
								+ ") is not equal the file count("
								+ parts.size() + ") found from:"
								+ entity.getSaveDir());

					// Every task is queued before threadPool.start, so each part is in the queue
					// when downloading begins.
					for (MultiDownloadPartition part : parts) {
						threadPool.put(new PartitionDownloadTask(part));
					}

					// A file of 0 bytes has no parts, so no task would merge it.
					if (parts.isEmpty()) {
						mergeAllPartition();
						threadPool.close();
						if (callback != null)
							callback.doCompleted();
						break;
					}

					startTime = System.currentTimeMillis();
					entity.startDownload();
					threadPool.start();
					break;
				} catch (IOException e) {
					logger.error(Util.expandException(e));
					threadPool.close();
					if (callback != null)
						callback.doFailed();
					break;
				}

			}

		}
	}

	/**
	 * Appends one part's bytes from a stream to its temp file and renames the file when the part
	 * finishes. The watchdog sets abandoned once it has re-queued the part; after that, this
	 * processor returns false without writing or counting any more bytes.
	 */
	class PartitionDownloadStreamProcessor extends BaseStreamProcessor {

		private MultiDownloadPartition part;
		private byte[] lock;
		private boolean abandoned;

		public PartitionDownloadStreamProcessor(MultiDownloadPartition part) {
			this.lock = new byte[0];
			this.part = part;
			abandoned = false;
		}

		@Override
		public boolean process(InputStream input, OutputStream out, long fulloffset,
				long fullsize, Callback callback) {

			File tempFile = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			boolean result = false;
			byte[] buffer = new byte[BUFFER_SIZE];
			int n = 0;
			long offset = 0;
			DownloadChecker checker = null;
			int loopCounter = 0;
			int percent = 0;
			
			try {

				if (!Util.hasEnoughStore(fullsize))
					throw new NotEnoughSpaceException("sd card has no enough space for:"+Util.getFormatSize(fullsize));
				
				if (!part.finished()) {
					tempFile = new File(part.getTempPath());
					logger.debug("tmp:"+tempFile.getAbsolutePath());
					// Append mode lets a resumed part continue after the bytes already in its temp
					// file.
					fos = new FileOutputStream(tempFile, true);
					bos = new BufferedOutputStream(fos);
					loopCounter = 0;
					// A watchdog thread: restart is called before each read, and if isTimeout
					// reports a stall, it marks this processor abandoned, re-queues the part and
					// adds a pool thread so the stuck thread does not hold up the retry.
					checker = new DownloadChecker(){
						@Override
						public void run() {
							logger.debug("download checker"
									+ part.getTempPath() + " start ");
							try {
								while(running){
									if(isTimeout()){
										logger.warn("check downloading "+part.getTempPath()+ " exceed 60000 seconds, put task back to pool and create new thread!");
										abandoned = true;
										part.setOriginDownloadedSize(part.getDownloadedSize());
										threadPool.put(new PartitionDownloadTask(part));
										threadPool.addThread();
										break;
									}
									Thread.sleep(1 * 1000);
								}
							} catch (InterruptedException e) {
								logger.error(Util.expandException(e));
							}
							logger.debug("download checker"
									+ part.getTempPath() + " finished");
						}};
					new Thread(checker).start();

					// 读写分段时的IO错误按网络错误处理，以便重试
					try {
						while (true) {

							checker.restart();
							n = input.read(buffer);
							// A successful read clears the shared counter, so only consecutive
							// failures count toward the limit.
							resetDisconnectCounter();

							if(abandoned)
								return false;
							
							if (n == -1) {
								checker.finish();
								logger.debug("write part successfully:"
										+ part + "("
										+ Util.getFormatSize(part.getContentSize()) + ")");
								break;
							} else if (n > 0) {

								bos.write(buffer, 0, n);
								bos.flush();
								offset += n;

								// Checked again after the write, so bytes from an abandoned
								// attempt are not counted on the part or the entity.
								if(abandoned)
									return false;
								
								part.addDownloadedSize(n);
								entity.addDownloadedSize(n, false);
								
								// The UI is updated on the first chunk and on every 50th after it.
								// For example, 300 of 1000 bytes gives percent 30, and the bar is
								// set to 15.
								if (loopCounter++ % 50 == 0) {
									percent = (int) (100 * entity
											.getDownloadedSize() / entity
											.getFullSize());
									ResUpdateView.setState(1);
									ResUpdateView.updateLoading(entity);
									ResUpdateView.setLoadBar(percent/2);
								}
							}
						}
					} catch (IOException e) {
						// Read and write errors while streaming become NetworkErrorException so
						// the part is retried.
						throw new NetworkErrorException(e);
					}
				}

				if (part.finished()) {
					result = rename(part);
					if(!result){
						threadPool.close();
						if (callback != null)
							callback.doFailed();
					}
				}
				
				else if(part.isMissing()){
					logger.warn(part + "is missing,will try it again!");
					part.setOriginDownloadedSize(part.getDownloadedSize());
					threadPool.put(new PartitionDownloadTask(part));
					try {
						Thread.sleep(5000);
						result = false;
					} catch (InterruptedException e) {
						logger.warn("encounter sleep exception:"+e.toString() +",ignore it!");
					}
				}
				
				else{
					// A part that is neither finished nor missing ends the whole download through
					// the IOException handler.
					logger.warn("check part not finish, something all right? Connect the providor!");
					throw new IOException();
				}
				
			} catch (FileNotFoundException e) {
				logger.error(Util.expandException(e));
				threadPool.close();
				if (callback != null)
					callback.doFailed();
				result = false;
			} catch (IOException e) {
				logger.error(Util.expandException(e));
				threadPool.close();
				if (callback != null)
					callback.doFailed();
				result = false;
			} catch (NotEnoughSpaceException e) {
				logger.error(Util.expandException(e));
				threadPool.close();
				if (callback != null)
					callback.doInsufficient();
				result = false;
			} catch (NetworkErrorException e) {
				// Until the limit is passed, the part is re-queued and this thread waits 5 s;
				// result keeps its initial false.
				if (!reachDisconnectedLimit()) {
					logger.warn("encounter network exception("+disconnectCounter+"):" + Util.expandException(e)
							+ ",will try it again!");
					part.setOriginDownloadedSize(part.getDownloadedSize());
					threadPool.put(new PartitionDownloadTask(part));
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						logger.warn("encounter sleep exception:"+e.toString() +",ignore it!");
					}
				}else{
					logger.error("reach max network exception count("+disconnectCounter+"):"+Util.expandException(e)+",interrupt the downloading!");
					threadPool.close();
					if (callback != null)
						callback.doTimeout();
					result = false;
				}
			} catch (Exception e) {
				logger.error(Util.expandException(e));
				threadPool.close();
				if (callback != null)
					callback.doFailed();
				result = false;
			} finally {

				// Runs on every path, so the temp file is closed and the watchdog stops even on
				// failure.
				try {
					if (bos != null)
						bos.close();
				} catch (IOException error) {
					logger.warn(Util.expandException(error));
				}
				
				if(checker != null)
					checker.finish();
			}

			return result;
		}

	}

	/**
	 * The pool's unit of work for one part. A part that is already a final partition file only
	 * triggers the merge check. A finished part that still needs renaming is processed without a
	 * connection. Any other part requests its remaining range.
	 */
	private class PartitionDownloadTask implements Processible {

		private MultiDownloadPartition part;

		public PartitionDownloadTask(MultiDownloadPartition part) {
			this.part = part;
		}

		@Override
		public void process() {

			if (part.isPartitionFile()) {
				logger.warn(part + " has downloaded,skip to check merge!");
				try {
					if (needMerge()) {
						mergeAllPartition();
						threadPool.close();
						if (callback != null)
							callback.doCompleted();
						endTime = System.currentTimeMillis();
						logger.info("Merge finish,use time:" + (endTime - startTime));
					}
				} catch (IOException e) {
					logger.error(Util.expandException(e));
					threadPool.close();
					if (callback != null)
						callback.doFailed();
				}

			} else {
				logger.debug("process:" + part);
				HttpURLConnection connection = null;

				try {

					PartitionDownloadStreamProcessor processor = new PartitionDownloadStreamProcessor(
							part);

					boolean result = false;

					if (part.finished()) {
						// With null input, the processor skips streaming because the part is
						// finished, and only renames the temp file.
						result = processor.process(null, null, part
								.getDownloadedSizeWithHeaderOffset(), -1,
								callback);
					} else {

						// Resumes after the bytes already saved. With start 2000, 300 bytes
						// downloaded and end 2500, this requests "bytes=2300-2499".
						connection = createHttpConnection(part.getStart()
								+ part.getDownloadedSize(), part.getEnd() - 1);

						InputStream input = null;
						long contentLength = -1;

						try {
							input = connection.getInputStream();
							contentLength = getContentSize(connection);
							resetDisconnectCounter();

						} catch (Exception e) {
							throw new NetworkErrorException(e);
						}

						logger.debug(part + "contentLength:" + contentLength);
						part.setContentSize(contentLength);

						processor.setLogger(logger);
						result = processor.process(input, null, part
								.getDownloadedSizeWithHeaderOffset(),
								contentLength, callback);

						// 一些错误的处理在processor中会完成
						if (input != null) {
							input.close();
						}

					}

					logger.debug("PartitionDownloadTask," + part + " result:"
							+ result);

					// Only a successful part can trigger the merge, and needMerge lets just one
					// task do it.
					if (result && needMerge()) {
						try {
							mergeAllPartition();
							threadPool.close();
							if (callback != null)
								callback.doCompleted();
							endTime = System.currentTimeMillis();
							logger.info("Download finish,use time:"
									+ (endTime - startTime));
						} catch (IOException e) {
							logger.error(Util.expandException(e));
							threadPool.close();
							if (callback != null)
								callback.doFailed();
						}
					}

				} catch (NetworkErrorException error) {
					if (!reachDisconnectedLimit()) {
						logger.warn("encounter network exception("+disconnectCounter+"):" + Util.expandException(error) + ",will try it again!");
						threadPool.put(this);
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							logger.warn("encounter sleep exception:" + Util.expandException(e) + ",ignore it!");
						}
					}
					else{
						logger.error("reach max network exception count("+disconnectCounter+"):"+Util.expandException(error)+",interrupt the downloading!");
						threadPool.close();
						if (callback != null) 
							callback.doTimeout();
					}	
				} catch (IOException e) {
					logger.error(Util.expandException(e));
					threadPool.close();
					if (callback != null)
						callback.doFailed();
				}
			}
		}

		@Override
		public String toString() {
			return part.getOriginFilename() + "'s task";
		}
	}

}
