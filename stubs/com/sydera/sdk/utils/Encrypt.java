// Stand-in for the HybridHttp SDK's text encoding (com.sydera.sdk.utils.Encrypt).
package com.sydera.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The protocol's reversible text encoding: encode = Base64 of the UTF-8 bytes, decode the reverse.
 * Uses only java.util so the server stand-in can share it.
 */
public class Encrypt {

	public static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Surrounding whitespace is ignored; a string that is not Base64 throws IllegalArgumentException. */
	public static String decode(String encoded) {
		return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
	}
}
