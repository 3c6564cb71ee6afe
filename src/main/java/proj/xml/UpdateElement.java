package proj.xml;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The version-check answer: whether to update, newest and client versions (index 0 library,
 * 1 resource) and the files to download.
 */
public class UpdateElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean needUpdate;
	private final int[] newestVersions = new int[2];
	private final int[] clientVersions = new int[2];
	private final ArrayList<FileElement> files = new ArrayList<FileElement>();

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	/** @param index 0 library, 1 resource */
	public int getNewestVersion(int index) {
		return newestVersions[index];
	}

	/** @param index 0 library, 1 resource */
	public int getClientVersion(int index) {
		return clientVersions[index];
	}

	/** Number of files. */
	public int getFileSize() {
		return files.size();
	}

	public FileElement getFile(int index) {
		return files.get(index);
	}

	void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	void setVersions(int index, int newest, int client) {
		newestVersions[index] = newest;
		clientVersions[index] = client;
	}

	void addFile(FileElement file) {
		files.add(file);
	}
}
