package proj.unions.general;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the ids sent to the SDK and the push service.
 */
public class OrderIdCreator {

	private static final AtomicInteger COUNTER = new AtomicInteger();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * A new order id for one payment: the fields, the current time in milliseconds and a counter of
	 * this process, joined by '_', e.g. "3_12_100045_91052_7_1_1700000000000_1".
	 */
	public static String createOrderId(int server, int login, long uuid, int union, int goods, int num) {
		return server + "_" + login + "_" + uuid + "_" + union + "_" + goods + "_" + num + "_"
				+ System.currentTimeMillis() + "_" + COUNTER.incrementAndGet();
	}

	/** The lower-case MD5 hex of data (UTF-8): the same data always gives the same id. */
	public static String createOrderId(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0xf];
				out[i * 2 + 1] = HEX[digest[i] & 0xf];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm of every Java platform.
			throw new IllegalStateException(e);
		}
	}
}
