/*
 * Converts between ASCII hexadecimal digit bytes and their values 0 to 15, returning -1 for
 * anything outside those ranges.
 */
package com.garneza.tsm.util;

public abstract class Hex {

	public static boolean isHex(byte hex) {
		if (hex >= '0' && hex <= '9')
			return true;

		if (hex >= 'a' && hex <= 'f')
			return true;

		if (hex >= 'A' && hex <= 'F')
			return true;

		return false;
	}
	
	public static byte chartoint(byte hex) {
		if (hex >= '0' && hex <= '9')
			return (byte) (hex - '0');

		if (hex >= 'a' && hex <= 'f')
			return (byte) (hex - 'a' + 10);

		if (hex >= 'A' && hex <= 'F')
			return (byte) (hex - 'A' + 10);

		return -1;
	}

	public static byte inttochar(byte hex) {
		return inttochar(hex, true);
	}

	/**
	 * Example: 11 gives 'B', or 'b' when upperCase is false; 3 gives '3' in either case.
	 */
	public static byte inttochar(byte hex, boolean upperCase) {
		byte base;
		
		if (upperCase) {
			base = 'A';
		} else {
			base = 'a';
		}

		if (hex >= 0 && hex < 10)
			return (byte) (hex + '0');

		if (hex > 9 && hex < 16)
			return (byte) (hex - 10 + base);

		return -1;
	}

}
