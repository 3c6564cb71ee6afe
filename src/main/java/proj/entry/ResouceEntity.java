package proj.entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A package to unzip: a bundled asset stream or a downloaded file. Type 2 is a library package,
 * type 3 a resource package.
 */
public class ResouceEntity implements Serializable {
	private transient InputStream inputStream;
	private File file;
	private int type;
	private String name;

	public ResouceEntity(InputStream inputStream, int type, String name) {
		this.inputStream = inputStream;
		this.type = type;
		this.name = name;
	}

	public ResouceEntity(File file, int type) {
		this.file = file;
		this.type = type;
		this.name = file.getName();
	}

	public InputStream getInputStream() throws FileNotFoundException {
		if (inputStream == null && file != null) {
			inputStream = new FileInputStream(file);
		}
		return inputStream;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
