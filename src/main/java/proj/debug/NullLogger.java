package proj.debug;

/**
 * Drops everything: the logger of a release build.
 */
public class NullLogger implements Logger {
	public void debug(String msg) {
	}

	public void info(String msg) {
	}

	public void warn(String msg) {
	}

	public void error(String msg) {
	}

	public void close() {
	}
}
