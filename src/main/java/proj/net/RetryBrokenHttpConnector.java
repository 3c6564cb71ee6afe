package proj.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resumable single-stream download on its own thread: asks for the bytes after
 * entity.getDownloadedSize() and hands them to the processor with their offset and the full size.
 * Failures to connect are retried MAX_RETRY times, then reported as a time-out.
 */
public class RetryBrokenHttpConnector {

	private static final int MAX_RETRY = 3;
	private static final long RETRY_PAUSE = 1000;

	/** doSetup runs on the caller's thread, the download on a new one. */
	public static void connect(final DownloadEntity entity, final BaseStreamProcessor processor,
			final Callback callback) {
		callback.doSetup();
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(entity, processor, callback);
			}
		}, "RetryBrokenHttpConnector").start();
	}

	private static void download(DownloadEntity entity, BaseStreamProcessor processor,
			Callback callback) {
		for (int attempt = 0;; attempt++) {
			HttpURLConnection connection = null;
			InputStream input = null;
			long offset;
			long fullSize;
			try {
				offset = entity.getDownloadedSize();
				connection = (HttpURLConnection) new URL(entity.getUrl()).openConnection();
				connection.setConnectTimeout(HttpConnector.CONNECT_TIMEOUT);
				connection.setReadTimeout(HttpConnector.READ_TIMEOUT);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Range", "bytes=" + offset + "-");
				int code = connection.getResponseCode();
				long total = totalOf(connection);
				if (code == HttpURLConnection.HTTP_PARTIAL && total > 0) {
					fullSize = total;
					input = connection.getInputStream();
				} else if (code == HttpURLConnection.HTTP_OK) {
					// the server sent the whole file: start over from its first byte
					entity.addDownloadedSize(-offset, true);
					offset = 0;
					fullSize = connection.getContentLengthLong();
					input = connection.getInputStream();
				} else if (code == 416 && total == offset) {
					// the temp file already holds every byte: nothing left to receive
					fullSize = offset;
					input = new ByteArrayInputStream(new byte[0]);
				} else {
					// 404 and any other answer
					connection.disconnect();
					callback.doFailed();
					return;
				}
			} catch (IOException | RuntimeException e) {
				if (connection != null)
					connection.disconnect();
				if (attempt >= MAX_RETRY) {
					callback.doTimeout();
					return;
				}
				try {
					Thread.sleep(RETRY_PAUSE);
				} catch (InterruptedException ie) {
					callback.doTimeout();
					return;
				}
				continue;
			}

			boolean done;
			try {
				entity.setFullSize(fullSize);
				entity.startDownload();
				// false: the processor has reported the problem itself
				done = processor.process(input, null, offset, fullSize, callback);
			} catch (RuntimeException e) {
				done = false;
				callback.doFailed();
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					// the data is handled already
				}
				connection.disconnect();
			}
			if (done)
				callback.doCompleted();
			return;
		}
	}

	/**
	 * The full size after '/' in Content-Range, e.g. 12345 in "bytes 0-99/12345"; -1 without
	 * one.
	 */
	private static long totalOf(HttpURLConnection connection) {
		String range = connection.getHeaderField("Content-Range");
		if (range == null)
			return -1;
		try {
			return Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
