package com.garneza.tsm.util;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Short textual forms of random (version 4) UUIDs.
 */
public abstract class UUIDUtils {

	/** Length of {@link #compressedUUID()}. */
	public static final int COMPRESSED_LENGTH = 24;

	private static final int RADIX = 36;

	/**
	 * A random UUID as 32 lowercase hex digits without hyphens.
	 * 
	 * @return for example "3f2504e04f8941d39a0c0305e82c3301"
	 */
	public static String compactUUID() {
		UUID uuid = UUID.randomUUID();
		return toHex(uuid.getMostSignificantBits()) + toHex(uuid.getLeastSignificantBits());
	}

	/**
	 * A random UUID in 24 characters, digits and lowercase letters only.
	 * <p>
	 * The 122 random bits of the UUID (its 6 fixed version and variant bits left out) are written
	 * in base 36 and padded with leading '0' to 24 characters. Being single-case and free of '/',
	 * '_' and '%', the id is safe in resource URIs, in LIKE patterns and in case-insensitive
	 * database columns.
	 * 
	 * @return the 24-character id
	 */
	public static String compressedUUID() {
		UUID uuid = UUID.randomUUID();
		long msb = uuid.getMostSignificantBits();
		long lsb = uuid.getLeastSignificantBits();
		// msb: 48 random bits, 4 version bits, 12 random bits; lsb: 2 variant bits, 62 random
		// bits.
		long high = ((msb >>> 16) << 12) | (msb & 0x0FFFL); // 60 bits
		long low = lsb & 0x3FFFFFFFFFFFFFFFL; // 62 bits
		BigInteger value = BigInteger.valueOf(high).shiftLeft(62).or(BigInteger.valueOf(low));
		String text = value.toString(RADIX);
		StringBuilder sb = new StringBuilder(COMPRESSED_LENGTH);
		for (int i = text.length(); i < COMPRESSED_LENGTH; i++) {
			sb.append('0');
		}
		return sb.append(text).toString();
	}

	private static String toHex(long bits) {
		String hex = Long.toHexString(bits);
		StringBuilder sb = new StringBuilder(16);
		for (int i = hex.length(); i < 16; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}
}
