/*
 * Writes a string into a ByteBuffer as a two-byte length followed by its UTF-8 bytes, with one
 * encoder and char scratch array per thread. encode reserves the prefix, caps the limit, encodes
 * through the thread's Encoder, restores the limit, then fills in the length.
 */
package com.garneza.tsm.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

import org.apache.commons.lang.SystemUtils;

public final class StringEncoder {
	public static final String CHAR_CODING = "UTF-8";

	static class ThreadLocalEncoder extends ThreadLocal<Object> {
		public Object initialValue() {
			return new Encoder();
		}
	}

	static class Encoder {
		final synchronized boolean encodeString(ByteBuffer buffer, String text) {
			int len = text.length();
			// Longer text is cut to the scratch array's length, 8192 or 16384 chars.
			if (len > dst.length) {
				len = dst.length;
			}
			text.getChars(0, len, dst, 0);
			CharBuffer cb = CharBuffer.wrap(dst, 0, len);
			encoder.reset();
			CoderResult rc = encoder.encode(cb, buffer, true);
			encoder.flush(buffer);
			// True when the buffer ran out of room; bytes written so far remain.
			return rc.isOverflow();
		}

		private static int BUF_SIZE = 8192;
		final char dst[];
		final CharsetEncoder encoder;

		Encoder() {
			if (SystemUtils.OS_ARCH.indexOf("64") > 0) {
				// BUF_SIZE is static, so every later Encoder also gets 16384.
				BUF_SIZE = 16384;
			}
			dst = new char[BUF_SIZE];
			encoder = Charset.forName("UTF-8").newEncoder();
		}
	}

	public static Encoder getEncoder() {
		return (Encoder) self.get();
	}

	public static final boolean encode(ByteBuffer buf, String text) {
		final int pos = buf.position();
		buf.putShort((short) 0);
		// Null or empty text leaves only a zero prefix and returns false.
		if (text != null && text.length() > 0) {
			final int limit = buf.limit();
			// Keep the encoded bytes within what the signed two-byte prefix can hold.
			buf.limit(Math.min(limit, buf.position() + Short.MAX_VALUE));
			final boolean b = getEncoder().encodeString(buf, text);
			buf.limit(limit);
			// Prefix holds the body length: pos 10, position 15 gives 3.
			buf.putShort(pos, (short) (buf.position() - pos - 2));
			return b;
		} else {
			return false;
		}
	}

	private static final ThreadLocalEncoder self = new ThreadLocalEncoder();
}
