package proj.net;

import java.io.InputStream;
import java.io.OutputStream;

import proj.debug.Logger;

/**
 * Consumes the body a connector received. process returns true when the data is complete; on
 * false the processor has already reported the failure itself.
 */
public abstract class BaseStreamProcessor {

	protected Logger logger;

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @param offset where the body starts within the whole data
	 * @param length length of the whole data (-1 when unknown)
	 */
	public abstract boolean process(InputStream input, OutputStream output, long offset,
			long length, Callback callback);
}
