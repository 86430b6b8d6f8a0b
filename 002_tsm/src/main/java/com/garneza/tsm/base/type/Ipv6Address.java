package com.garneza.tsm.base.type;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang.Validate;

/**
 * An IPv6 address, parsed from any text form of RFC 4291: full ("2001:0db8:0000:0000:0000:0000:
 * 0000:0001"), with leading zeros left out, with "::" for a run of zero groups ("2001:db8::1"), and
 * with an IPv4 tail ("::ffff:192.168.0.1"). Ordered by numeric value.
 */
public class Ipv6Address implements Serializable, Comparable<Ipv6Address> {
	private static final long serialVersionUID = 1L;

	public static final int BYTES = 16;

	private static final int GROUPS = 8;

	/** The 16 bytes of the address, most significant first. */
	private final byte[] address;

	/**
	 * @param address the address text
	 * @throws IllegalArgumentException if the text is not an IPv6 address
	 */
	public Ipv6Address(String address) {
		this.address = parse(address);
	}

	/**
	 * @return a copy of the 16 bytes of the address, most significant first
	 */
	public byte[] toBytes() {
		return address.clone();
	}

	/**
	 * Eight groups of four lowercase hex digits, e.g. "2001:0db8:0000:0000:0000:0000:0000:0001".
	 */
	public String toIntegrityFormat() {
		StringBuilder sb = new StringBuilder(39);
		for (int i = 0; i < GROUPS; i++) {
			if (i > 0) {
				sb.append(':');
			}
			String group = Integer.toHexString(group(address, i));
			for (int j = group.length(); j < 4; j++) {
				sb.append('0');
			}
			sb.append(group);
		}
		return sb.toString();
	}

	/**
	 * The shortest form of RFC 5952, e.g. "2001:db8::1": lowercase, leading zeros left out, and the
	 * longest run of two or more zero groups (the first of equal runs) written as "::"; an
	 * IPv4-mapped address ends in dotted form ("::ffff:192.168.0.1").
	 */
	public String toAbbreviationFormat() {
		return abbreviate(address);
	}

	/**
	 * Same as {@link #toAbbreviationFormat()}.
	 */
	@Override
	public String toString() {
		return toAbbreviationFormat();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Ipv6Address)) {
			return false;
		}
		return Arrays.equals(address, ((Ipv6Address) obj).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public int compareTo(Ipv6Address other) {
		return compareUnsigned(address, other.address);
	}

	/**
	 * Compares byte arrays of the same length as unsigned numbers, most significant byte first.
	 */
	static int compareUnsigned(byte[] a, byte[] b) {
		for (int i = 0; i < a.length; i++) {
			int diff = (a[i] & 0xFF) - (b[i] & 0xFF);
			if (diff != 0) {
				return diff < 0 ? -1 : 1;
			}
		}
		return 0;
	}

	private static int group(byte[] address, int index) {
		return ((address[2 * index] & 0xFF) << 8) | (address[2 * index + 1] & 0xFF);
	}

	/**
	 * Parses IPv6 text into 16 bytes.
	 * 
	 * @throws IllegalArgumentException if the text is not an IPv6 address
	 */
	static byte[] parse(String text) {
		Validate.notEmpty(text, "address is empty!");
		int doubleColon = text.indexOf("::");
		if (doubleColon != -1 && text.indexOf("::", doubleColon + 1) != -1) {
			throw invalid(text);
		}
		int[] head;
		int[] tail;
		if (doubleColon == -1) {
			head = parseGroups(text, text, true);
			tail = new int[0];
			if (head.length != GROUPS) {
				throw invalid(text);
			}
		} else {
			head = parseGroups(text.substring(0, doubleColon), text, false);
			tail = parseGroups(text.substring(doubleColon + 2), text, true);
			// "::" stands for at least one zero group.
			if (head.length + tail.length > GROUPS - 1) {
				throw invalid(text);
			}
		}
		byte[] address = new byte[BYTES];
		for (int i = 0; i < head.length; i++) {
			setGroup(address, i, head[i]);
		}
		for (int i = 0; i < tail.length; i++) {
			setGroup(address, GROUPS - tail.length + i, tail[i]);
		}
		return address;
	}

	/**
	 * Parses colon-separated hex groups. When the part ends the address, a last piece with dots
	 * is an IPv4 address and gives two groups. An empty part gives no groups.
	 */
	private static int[] parseGroups(String part, String text, boolean last) {
		if (part.length() == 0) {
			return new int[0];
		}
		String[] pieces = part.split(":", -1);
		int count = pieces.length;
		boolean ipv4Tail = last && pieces[count - 1].indexOf('.') != -1;
		int[] groups = new int[ipv4Tail ? count + 1 : count];
		for (int i = 0; i < count; i++) {
			String piece = pieces[i];
			if (i == count - 1 && ipv4Tail) {
				byte[] ipv4 = IpAddress.parseIpv4(piece);
				if (ipv4 == null) {
					throw invalid(text);
				}
				groups[i] = ((ipv4[0] & 0xFF) << 8) | (ipv4[1] & 0xFF);
				groups[i + 1] = ((ipv4[2] & 0xFF) << 8) | (ipv4[3] & 0xFF);
				break;
			}
			if (piece.length() == 0 || piece.length() > 4) {
				throw invalid(text);
			}
			int value = 0;
			for (int j = 0; j < piece.length(); j++) {
				int digit = Character.digit(piece.charAt(j), 16);
				if (digit < 0) {
					throw invalid(text);
				}
				value = (value << 4) | digit;
			}
			groups[i] = value;
		}
		return groups;
	}

	private static void setGroup(byte[] address, int index, int value) {
		address[2 * index] = (byte) (value >> 8);
		address[2 * index + 1] = (byte) value;
	}

	private static IllegalArgumentException invalid(String text) {
		return new IllegalArgumentException("'" + text + "' is not a valid ipv6 address!");
	}

	/**
	 * Writes 16 bytes in the shortest form of RFC 5952.
	 */
	static String abbreviate(byte[] address) {
		// An IPv4-mapped address keeps its IPv4 tail in dotted form, e.g. "::ffff:192.168.0.1".
		boolean mapped = true;
		for (int i = 0; i < 10 && mapped; i++) {
			mapped = address[i] == 0;
		}
		if (mapped && group(address, 5) == 0xFFFF) {
			return "::ffff:" + (address[12] & 0xFF) + "." + (address[13] & 0xFF) + "." + (address[14] & 0xFF)
					+ "." + (address[15] & 0xFF);
		}
		int bestStart = -1;
		int bestLength = 1;
		for (int i = 0; i < GROUPS;) {
			if (group(address, i) != 0) {
				i++;
				continue;
			}
			int start = i;
			while (i < GROUPS && group(address, i) == 0) {
				i++;
			}
			if (i - start > bestLength) {
				bestStart = start;
				bestLength = i - start;
			}
		}
		StringBuilder sb = new StringBuilder(39);
		for (int i = 0; i < GROUPS; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLength - 1;
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
				sb.append(':');
			}
			sb.append(Integer.toHexString(group(address, i)));
		}
		return sb.toString();
	}
}
