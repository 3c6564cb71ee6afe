// Stand-in for the HybridHttp SDK's HTTP client (com.sydera.sdk.http.HttpManger).
package com.sydera.sdk.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * POSTs an entity with HttpURLConnection on a worker thread and answers the callback on the main
 * looper: onSuccess(body) for a 2xx answer, otherwise onFailure("HTTP code") or onFailure(error).
 */
public class HttpManger {
	private static final HttpManger INSTANCE = new HttpManger();
	private static final int TIMEOUT_MS = 15000;

	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "HttpManger");
		t.setDaemon(true);
		return t;
	});

	public static HttpManger getInstance() {
		return INSTANCE;
	}

	public void post(final String url, final HttpCallBackInterface callback, final HttpEntity entity) {
		workers.execute(() -> {
			String body = null;
			String failure;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				try {
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					Header type = entity.getContentType();
					conn.setRequestProperty("Content-Type",
							type != null ? type.getValue() : "application/octet-stream");
					long length = entity.getContentLength();
					if (length >= 0) {
						conn.setFixedLengthStreamingMode(length);
					}
					try (OutputStream out = conn.getOutputStream()) {
						entity.writeTo(out);
					}
					int code = conn.getResponseCode();
					if (code / 100 == 2) {
						try (InputStream in = conn.getInputStream()) {
							body = readAll(in);
						}
						failure = null;
					} else {
						failure = "HTTP " + code;
					}
				} finally {
					conn.disconnect();
				}
			} catch (IOException | RuntimeException e) {
				failure = e.toString();
			}
			final String result = body;
			final String reason = failure;
			new Handler(Looper.getMainLooper()).post(() -> {
				if (reason == null) {
					callback.onSuccess(result);
				} else {
					callback.onFailure(reason);
				}
			});
		});
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
