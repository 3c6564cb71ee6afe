package proj.net;

import java.io.File;

/**
 * One file to download: the finished file is fileName in saveDir, the file being written is
 * fileName + ".tmp" there. Counts bytes found on disk (origin) apart from bytes received in this
 * run, which give the speed.
 */
public class DownloadEntity {

	private static final String TEMP_SUFFIX = ".tmp";

	private final String url;
	private final String saveDir;
	private final String fileName;
	private long fullSize;
	private long originSize;
	private long runSize;
	private long startTime;

	public DownloadEntity(String url, String saveDir, String fileName) {
		this.url = url;
		this.saveDir = saveDir;
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public String getSaveDir() {
		return saveDir;
	}

	/** Partition files of this download start with this. */
	public String getFileprefix() {
		return fileName;
	}

	public String getRealName() {
		return fileName;
	}

	public String getRealPath() {
		return new File(saveDir, getRealName()).getPath();
	}

	public String getTempName() {
		return fileName + TEMP_SUFFIX;
	}

	public String getTempPath() {
		return new File(saveDir, getTempName()).getPath();
	}

	/** The finished file is present. */
	public boolean isAlreadyDownloaded() {
		return new File(getRealPath()).isFile();
	}

	/** A temp file from an earlier run is present. */
	public boolean isDownloading() {
		return new File(getTempPath()).isFile();
	}

	/**
	 * @param origin true for bytes already on disk before this run (may be negative), false for
	 *        bytes received now
	 */
	public synchronized void addDownloadedSize(long n, boolean origin) {
		if (origin)
			originSize += n;
		else
			runSize += n;
	}

	public synchronized long getDownloadedSize() {
		return originSize + runSize;
	}

	public synchronized void setFullSize(long fullSize) {
		this.fullSize = fullSize;
	}

	public synchronized long getFullSize() {
		return fullSize;
	}

	/** Marks the start of a run: speed counts from here; bytes so far become origin bytes. */
	public synchronized void startDownload() {
		originSize += runSize;
		runSize = 0;
		startTime = System.currentTimeMillis();
	}

	public synchronized boolean finished() {
		return fullSize > 0 && getDownloadedSize() == fullSize;
	}

	/** Bytes per second received since startDownload, 0 before it. */
	public synchronized long getSpeed() {
		long elapsed = System.currentTimeMillis() - startTime;
		if (startTime == 0 || elapsed <= 0)
			return 0;
		return runSize * 1000 / elapsed;
	}
}
