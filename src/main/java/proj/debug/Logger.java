package proj.debug;

/**
 * Log sink handed to the helpers by GameApplication.
 */
public interface Logger {
	void debug(String msg);

	void info(String msg);

	void warn(String msg);

	void error(String msg);

	void close();
}
