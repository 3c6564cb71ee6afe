// Stand-in for the HybridHttp SDK's compression helper (com.sydera.sdk.utils.ZipUtils).
package com.sydera.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Request bodies are gzip. Uses only java.util so the server stand-in can share it. */
public class ZipUtils {

	public static byte[] compress(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			gz.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** The reverse of compress; throws IOException for data that is not gzip. */
	public static byte[] decompress(byte[] data) throws IOException {
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return gz.readAllBytes();
		}
	}
}
