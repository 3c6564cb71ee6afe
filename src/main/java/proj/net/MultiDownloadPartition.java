package proj.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One byte range [start, end) of a download, kept in a partition file named prefix + ".part" + i
 * (prefix + ".part" + i + ".tmp" while it is written). The file begins with a 16-byte header, the
 * range's start and end as two big-endian longs, followed by the range's data.
 */
public class MultiDownloadPartition implements Comparable<MultiDownloadPartition> {

	private static final String PART = ".part";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final int HEADER_SIZE = 16;

	private final String saveDir;
	private final String originFilename;
	private final String realName;
	private final long start;
	private final long end;
	private long downloaded;
	private long contentSize = -1;

	/** Number of partitions of at most critical bytes that hold total bytes. */
	public static int getPartitionCount(long total, long critical) {
		return (int) ((total + critical - 1) / critical);
	}

	public static String getPartitonFilename(String prefix, int index) {
		return prefix + PART + index;
	}

	/** The name of a finished partition file. */
	public static boolean isPartitionFile(String name) {
		int dot = name.lastIndexOf(PART);
		if (dot < 0 || dot + PART.length() == name.length())
			return false;
		for (int i = dot + PART.length(); i < name.length(); i++) {
			if (!Character.isDigit(name.charAt(i)))
				return false;
		}
		return true;
	}

	/** The name of a partition file being written. */
	public static boolean isPartitionTempFile(String name) {
		return name.endsWith(TEMP_SUFFIX)
				&& isPartitionFile(name.substring(0, name.length() - TEMP_SUFFIX.length()));
	}

	/**
	 * Reads an existing partition file, finished or temp.
	 *
	 * @throws IOException when the name or the content is not a valid partition
	 */
	public MultiDownloadPartition(String saveDir, String filename) throws IOException {
		this.saveDir = saveDir;
		this.originFilename = filename;
		if (isPartitionTempFile(filename))
			realName = filename.substring(0, filename.length() - TEMP_SUFFIX.length());
		else if (isPartitionFile(filename))
			realName = filename;
		else
			throw new IOException(filename + " is not a partition file name");

		File file = new File(saveDir, filename);
		long length = file.length();
		if (length < HEADER_SIZE)
			throw new IOException(filename + " has no partition header");
		long headerStart;
		long headerEnd;
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			headerStart = in.readLong();
			headerEnd = in.readLong();
		} finally {
			in.close();
		}
		start = headerStart;
		end = headerEnd;
		downloaded = length - HEADER_SIZE;
		if (start < 0 || end <= start || downloaded > end - start)
			throw new IOException(filename + " has a bad range:" + this);
		// a finished partition file is only ever made from a complete temp file
		if (realName.equals(filename) && !finished())
			throw new IOException(filename + " is incomplete:" + this);
	}

	/**
	 * A new partition of [start, end): its temp file is created holding the header only, so data
	 * appended to it follows the header.
	 */
	public MultiDownloadPartition(String saveDir, String filename, long start, long end)
			throws IOException {
		this.saveDir = saveDir;
		this.originFilename = filename;
		this.realName = filename;
		this.start = start;
		this.end = end;
		this.downloaded = 0;
		new File(getRealPath()).delete();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(getTempPath()));
		try {
			out.writeLong(start);
			out.writeLong(end);
		} finally {
			out.close();
		}
	}

	public long getStart() {
		return start;
	}

	/** Exclusive. */
	public long getEnd() {
		return end;
	}

	/** The name this partition was made from. */
	public String getOriginFilename() {
		return originFilename;
	}

	public String getRealName() {
		return realName;
	}

	public String getRealPath() {
		return new File(saveDir, realName).getPath();
	}

	public String getTempName() {
		return realName + TEMP_SUFFIX;
	}

	public String getTempPath() {
		return new File(saveDir, getTempName()).getPath();
	}

	/** The finished partition file is on disk. */
	public boolean isPartitionFile() {
		return new File(getRealPath()).isFile();
	}

	/** filename (finished or temp) names this partition. */
	public boolean samePartition(String filename) {
		if (isPartitionTempFile(filename))
			filename = filename.substring(0, filename.length() - TEMP_SUFFIX.length());
		return realName.equals(filename);
	}

	public int getHeaderOffset() {
		return HEADER_SIZE;
	}

	/** Data bytes held, header excluded. */
	public synchronized long getDownloadedSize() {
		return downloaded;
	}

	public synchronized long getDownloadedSizeWithHeaderOffset() {
		return HEADER_SIZE + downloaded;
	}

	public synchronized void addDownloadedSize(long n) {
		downloaded += n;
	}

	/**
	 * Sets the data bytes a new attempt resumes from; bytes past them in the temp file (a write
	 * cut short) are cut off so appended data follows them.
	 */
	public synchronized void setOriginDownloadedSize(long size) {
		downloaded = size;
		File tmp = new File(getTempPath());
		if (tmp.length() > HEADER_SIZE + size) {
			try {
				RandomAccessFile file = new RandomAccessFile(tmp, "rw");
				try {
					file.setLength(HEADER_SIZE + size);
				} finally {
					file.close();
				}
			} catch (IOException e) {
				// left as it is; nothing better can be done here
			}
		}
	}

	/** Length of the body of the latest request for this range. */
	public synchronized void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	public synchronized long getContentSize() {
		return contentSize;
	}

	/** Every byte of the range is held. */
	public synchronized boolean finished() {
		return downloaded == end - start;
	}

	/** Finished and renamed to the finished name. */
	public boolean isAlreadyDownloaded() {
		return finished() && isPartitionFile();
	}

	/** The stream ended short of the range. */
	public synchronized boolean isMissing() {
		return downloaded < end - start;
	}

	@Override
	public int compareTo(MultiDownloadPartition other) {
		return Long.compare(start, other.start);
	}

	@Override
	public String toString() {
		return realName + "[" + start + "-" + end + ") " + getDownloadedSize() + "/"
				+ (end - start);
	}
}
