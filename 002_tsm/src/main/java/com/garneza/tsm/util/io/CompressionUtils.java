package com.garneza.tsm.util.io;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.lang.Validate;

/**
 * Compresses byte arrays in the zlib format (java.util.zip Deflater/Inflater).
 */
public abstract class CompressionUtils {

	private static final int BUFFER = 1024;

	/**
	 * Compresses len bytes of data from off, at the best compression level.
	 * 
	 * @param data the source
	 * @param off first byte to compress
	 * @param len number of bytes to compress
	 * @return the compressed bytes, which {@link #decompress(byte[])} restores
	 */
	public static byte[] compress(byte[] data, int off, int len) {
		Validate.notNull(data, "data is null!");
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		try {
			deflater.setInput(data, off, len);
			deflater.finish();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(len / 2 + 16);
			byte[] buffer = new byte[BUFFER];
			while (!deflater.finished()) {
				int count = deflater.deflate(buffer);
				bos.write(buffer, 0, count);
			}
			return bos.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Restores bytes made by {@link #compress(byte[], int, int)}.
	 * 
	 * @param data the compressed bytes
	 * @return the original bytes
	 * @throws DataFormatException if data is not zlib data, or is cut short
	 */
	public static byte[] decompress(byte[] data) throws DataFormatException {
		Validate.notNull(data, "data is null!");
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(data);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buffer = new byte[BUFFER];
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new DataFormatException("Compressed data is incomplete!");
				}
				bos.write(buffer, 0, count);
			}
			return bos.toByteArray();
		} finally {
			inflater.end();
		}
	}
}
