/*
 * Static, stateless helpers for hashing a string to hex, reading a whole stream as UTF-8 text and
 * closing a possibly null stream without raising; none depends on another, so they may be called
 * in any order.
 */
package com.cylelia.cisignature.android;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Static helpers for the sync server's key and its responses. */
public final class IOUtilities {

	public static String getMD5(String s) {
		try {
			// Signum 1 makes BigInteger read the 16 digest bytes as unsigned, and %032x zero-pads
			// so a digest whose first byte is below 0x10 still yields 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1,
					MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			// The checked exception is rethrown unchecked so callers need not declare it.
			throw new IllegalStateException(e);
		}
	}

	public static String getStringFromInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// read returns -1 only at end of stream; the bytes are collected first and decoded once,
		// so a UTF-8 character split across two reads is still decoded whole.
		for (int n; (n = is.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				// A failing close is swallowed so this can sit in cleanup code without a nested
				// try.
				stream.close();
			} catch (IOException ignored) {
			}
		}
	}

}
