package proj.net;

import java.util.ArrayList;
import java.util.List;

import proj.debug.Logger;

/**
 * Watchdog for a download stream, twin of proj.util.UnzipChecker: times out when restart has not
 * been called for 60 s. Subclasses give run; finishAll stops every checker made.
 */
public class DownloadChecker implements Runnable {

	private static final long TIME_OUT = 60000L;
	private static final int INTERVAL = 1000;
	private static final List<DownloadChecker> list = new ArrayList<DownloadChecker>();
	private static Logger logger;

	protected volatile boolean running = true;
	private volatile long start = System.currentTimeMillis();

	public DownloadChecker() {
		synchronized (list) {
			list.add(this);
		}
	}

	public static void setLogger(Logger logger) {
		DownloadChecker.logger = logger;
	}

	public static void finishAll() {
		synchronized (list) {
			for (DownloadChecker checker : list)
				checker.finish();
		}
	}

	public boolean isTimeout() {
		return System.currentTimeMillis() - start >= TIME_OUT;
	}

	/** Pushes the time-out back by 60 s from now. */
	public void restart() {
		start = System.currentTimeMillis();
	}

	public void finish() {
		running = false;
	}

	/** Default: waits until finished or timed out and logs a time-out. */
	@Override
	public void run() {
		try {
			while (running && !isTimeout())
				Thread.sleep(INTERVAL);
			if (running && logger != null)
				logger.warn("download checker " + this + " timed out");
		} catch (InterruptedException e) {
			if (logger != null)
				logger.warn("download checker interrupted:" + e);
		}
	}
}
