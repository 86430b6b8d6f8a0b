/*
 * Decodes UTF-8 bytes into Strings through a reusable per-thread Decoder that holds a fixed char
 * buffer. decode reads a two-byte length prefix, then decodes that many following bytes. A failure
 * or a non-positive length yields the empty string NULL instead of an exception.
 */
package com.garneza.tsm.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

import org.apache.commons.lang.SystemUtils;

public final class StringDecoder {
	public static final String CHAR_CODING = "UTF-8";

	public static final String NULL = "";

	static class ThreadLocalDecoder extends ThreadLocal<Object> {

		public Object initialValue() {
			return new Decoder();
		}
	}

	public static class Decoder {

		public synchronized final String decode(byte[] ba, int off, int len) {
			if (len > 0) {
				ByteBuffer buf = ByteBuffer.wrap(ba, off, len);

				cb.clear();
				decoder.reset();
				CoderResult result = decoder.decode(buf, cb, true);

				// Any result other than underflow returns NULL; this covers malformed input and
				// output too long for the buffer.
				if (!result.isUnderflow()) {
					return NULL;
				}

				decoder.flush(cb);
				len = cb.position();
				return new String(ca, 0, len);
			} else {
				return NULL;
			}
		}

		public synchronized final String decodeString(ByteBuffer buf, int len) {
			if (len > 0) {
				final int limit = buf.limit();

				if (len > buf.remaining()) {
					return NULL;
				}

				try {
					// Narrowing the limit to position + len makes the decoder consume only this
					// string's bytes. The original limit is restored on both later returns.
					buf.limit(buf.position() + len);
				} catch (Exception e) {
					e.printStackTrace();
				}

				cb.clear();
				decoder.reset();

				CoderResult result = decoder.decode(buf, cb, true);

				if (!result.isUnderflow()) {
					buf.limit(limit);
					return NULL;
				}

				decoder.flush(cb);
				len = cb.position();
				buf.limit(limit);
				return new String(ca, 0, len);
			} else {
				return NULL;
			}
		}

		private static int BUF_SIZE = 8192;

		final char[] ca;
		final CharBuffer cb;
		final CharsetDecoder decoder;

		public Decoder() {
			// BUF_SIZE is static. Once a Decoder is built where the architecture name contains
			// "64" after its first character, every later Decoder uses 16384 chars.
			if (SystemUtils.OS_ARCH.indexOf("64") > 0) {
				BUF_SIZE = 16384;
			}

			ca = new char[BUF_SIZE];
			decoder = Charset.forName(CHAR_CODING).newDecoder();
			cb = CharBuffer.wrap(ca);
		}
	}

	public static Decoder getDecoder() {
		return (Decoder) self.get();
	}

	public final static String decode(ByteBuffer buffer) {
		int len = buffer.getShort();

		if (len <= 0) {
			return NULL;
		}

		return getDecoder().decodeString(buffer, len);
	}

	private final static ThreadLocalDecoder self = new ThreadLocalDecoder();
}
