package proj.xml;

import java.io.Serializable;

/**
 * One &lt;file&gt; of the update answer. Type: 1 apk, 2 library package, 3 resource package.
 */
public class FileElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int version;
	private final int type;
	private final String url;

	public FileElement(int version, int type, String url) {
		this.version = version;
		this.type = type;
		this.url = url;
	}

	public int getVersion() {
		return version;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
