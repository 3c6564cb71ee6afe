package proj.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.debug.NullLogger;

/**
 * Extracts zip packages and reports the progress to a handler. The settings are static and shared:
 * whoever extracts sets handler, messages and range before calling unZipFolder.
 */
public class ZipUtil {

	/** No message code set: nothing is sent. */
	private static final int NO_MSG = Integer.MIN_VALUE;
	private static final int BUFFER = 8192;

	private static volatile Logger logger = new NullLogger();
	private static volatile GameApplication application;
	private static volatile Handler handler;
	private static volatile int progressWhat = NO_MSG;
	private static volatile int elementWhat = NO_MSG;
	private static volatile long rangeFrom = 0L;
	private static volatile long rangeTo = 100L;

	public static void setLogger(Logger logger) {
		ZipUtil.logger = logger == null ? new NullLogger() : logger;
	}

	public static void setApplication(GameApplication application) {
		ZipUtil.application = application;
	}

	/** Handler that gets the progress and element messages; null sends nothing. */
	public static void setHandler(Handler handler) {
		ZipUtil.handler = handler;
	}

	/**
	 * progressWhat carries Bundle int "progress", elementWhat Bundle string "element" (the entry
	 * being extracted).
	 */
	public static void setUpdateMsg(int progressWhat, int elementWhat) {
		ZipUtil.progressWhat = progressWhat;
		ZipUtil.elementWhat = elementWhat;
	}

	/** The reported progress runs from from (nothing read) to to (package done). */
	public static void setRange(long from, long to) {
		rangeFrom = from;
		rangeTo = to;
	}

	/**
	 * Extracts every entry of the zip stream into outDir (folders created) and adds each file written
	 * to out. Progress follows the bytes read of the stream when its length is known up front
	 * (available()), else it reports the start and the end only. Entries that would land outside
	 * outDir are skipped with a warning. The stream is closed at the end.
	 *
	 * @throws InterruptedException when the thread is interrupted; the entry being written is
	 *             removed
	 * @throws IOException on a read or write failure
	 */
	public static void unZipFolder(InputStream in, String outDir, ArrayList<File> out) throws Exception {
		File root = new File(outDir);
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IOException("cannot create dir:" + outDir);
		}
		String rootPath = root.getCanonicalPath();
		CountingInputStream counter = new CountingInputStream(in);
		long total = in.available();
		Progress progress = new Progress(total);
		progress.update(0);
		ZipInputStream zin = new ZipInputStream(counter);
		try {
			byte[] buffer = new byte[BUFFER];
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				checkInterrupted(outDir);
				String name = entry.getName();
				File target = new File(root, name);
				String path = target.getCanonicalPath();
				if (path.equals(rootPath)) {
					continue;
				}
				if (!path.startsWith(rootPath + File.separator)) {
					logger.warn("skip zip entry outside " + outDir + ":" + name);
					continue;
				}
				sendElement(name);
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						throw new IOException("cannot create dir:" + path);
					}
					continue;
				}
				File parent = target.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("cannot create dir:" + parent);
				}
				OutputStream os = new FileOutputStream(target);
				boolean done = false;
				try {
					int n;
					while ((n = zin.read(buffer)) != -1) {
						os.write(buffer, 0, n);
						progress.update(counter.count);
						checkInterrupted(outDir);
					}
					done = true;
				} finally {
					os.close();
					if (!done) {
						target.delete();
					}
				}
				if (out != null) {
					out.add(target);
				}
				progress.update(counter.count);
			}
		} finally {
			zin.close();
		}
		progress.finish();
		logger.debug("unzip " + counter.count + " bytes into " + outDir);
	}

	private static void checkInterrupted(String outDir) throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException("unzip into " + outDir + " interrupted");
		}
	}

	private static void sendElement(String name) {
		Bundle data = new Bundle();
		data.putString("element", name);
		send(elementWhat, data);
	}

	private static void sendProgress(int value) {
		Bundle data = new Bundle();
		data.putInt("progress", value);
		send(progressWhat, data);
	}

	private static void send(int what, Bundle data) {
		Handler h = handler;
		if (h == null || what == NO_MSG) {
			return;
		}
		Message msg = h.obtainMessage(what);
		msg.setData(data);
		h.sendMessage(msg);
	}

	/** Maps bytes read into the range and sends each new value once. */
	private static class Progress {
		private final long total;
		private final long from = rangeFrom;
		private final long to = rangeTo;
		private int last = Integer.MIN_VALUE;

		Progress(long total) {
			this.total = total;
		}

		void update(long read) {
			long value = from;
			if (total > 0) {
				value = from + (to - from) * Math.min(read, total) / total;
			}
			send((int) value);
		}

		void finish() {
			send((int) to);
		}

		private void send(int value) {
			if (value != last) {
				last = value;
				sendProgress(value);
			}
		}
	}

	/** Counts the bytes taken from the package stream. */
	private static class CountingInputStream extends FilterInputStream {
		long count;

		CountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				count++;
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0) {
				count += n;
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			count += skipped;
			return skipped;
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
