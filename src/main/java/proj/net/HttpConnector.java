package proj.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * One GET whose body goes to a stream processor, on its own thread.
 */
public class HttpConnector {

	static final int CONNECT_TIMEOUT = 10000;
	static final int READ_TIMEOUT = 20000;

	/** doSetup runs on the caller's thread, the request on a new one. */
	public static void connect(final String url, final BaseStreamProcessor processor,
			final Callback callback) {
		callback.doSetup();
		new Thread(new Runnable() {
			@Override
			public void run() {
				request(url, processor, callback);
			}
		}, "HttpConnector").start();
	}

	private static void request(String url, BaseStreamProcessor processor, Callback callback) {
		HttpURLConnection connection = null;
		boolean done;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod("GET");
			// getInputStream throws for an error status, which ends as doFailed
			InputStream input = connection.getInputStream();
			try {
				done = processor.process(input, null, 0, connection.getContentLengthLong(),
						callback);
			} finally {
				input.close();
			}
		} catch (SocketTimeoutException e) {
			callback.doTimeout();
			return;
		} catch (IOException | RuntimeException e) {
			callback.doFailed();
			return;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// false: the processor has reported the problem itself
		if (done)
			callback.doCompleted();
	}
}
