package com.garneza.tsm.base.type;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An IPv4 or IPv6 address, given as text: dotted decimal ("192.168.0.1") for IPv4, any RFC 4291
 * form for IPv6 (see {@link Ipv6Address}). Ordered with every IPv4 address before every IPv6
 * address and by numeric value within a family, so {@link #MIN_ADDRESS} and {@link #MAX_ADDRESS}
 * bound all addresses. Immutable.
 */
public class IpAddress implements Serializable, Comparable<IpAddress> {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(IpAddress.class);

	/** The lowest address, 0.0.0.0. */
	public static final IpAddress MIN_ADDRESS = new IpAddress("0.0.0.0");

	/** The highest address, ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff. */
	public static final IpAddress MAX_ADDRESS = new IpAddress("ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff");

	/** The IPv4 loopback address, 127.0.0.1. */
	public static final IpAddress IPV4_LOCALHOST = new IpAddress("127.0.0.1");

	/** 4 bytes for IPv4, 16 for IPv6, most significant first. */
	private final byte[] address;

	/**
	 * @param address dotted decimal IPv4 text or IPv6 text
	 * @throws IllegalArgumentException if the text is neither
	 */
	public IpAddress(String address) {
		Validate.notEmpty(address, "address is empty!");
		address = address.trim();
		if (address.indexOf(':') != -1) {
			this.address = Ipv6Address.parse(address);
		} else {
			this.address = parseIpv4(address);
			if (this.address == null) {
				throw new IllegalArgumentException("'" + address + "' is not a valid ip address!");
			}
		}
	}

	private IpAddress(byte[] address) {
		this.address = address;
	}

	/**
	 * The address of this machine that others can reach it by: the address of the local host
	 * name when that is not a loopback address, otherwise the first IPv4 address of an active,
	 * non-loopback network interface, otherwise {@link #IPV4_LOCALHOST}.
	 */
	public static IpAddress getLocalIp() {
		try {
			InetAddress local = InetAddress.getLocalHost();
			if (!local.isLoopbackAddress() && !local.isAnyLocalAddress()) {
				return new IpAddress(local.getAddress());
			}
		} catch (UnknownHostException e) {
			logger.debug("Local host name can't be resolved, network interfaces are searched.", e);
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress inetAddress = addresses.nextElement();
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
						return new IpAddress(inetAddress.getAddress());
					}
				}
			}
		} catch (SocketException e) {
			logger.warn("List network interfaces failed!", e);
		}
		return IPV4_LOCALHOST;
	}

	/**
	 * @return a copy of the address bytes: 4 for IPv4, 16 for IPv6, most significant first
	 */
	public byte[] toBytes() {
		return address.clone();
	}

	/**
	 * Dotted decimal for IPv4 ("192.168.0.1"), the shortest RFC 5952 form for IPv6
	 * ("2001:db8::1").
	 */
	public String toAbbreviationFormat() {
		if (address.length == 4) {
			return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "."
					+ (address[3] & 0xFF);
		}
		return Ipv6Address.abbreviate(address);
	}

	/**
	 * Same as {@link #toAbbreviationFormat()}; the constructor reads it back.
	 */
	@Override
	public String toString() {
		return toAbbreviationFormat();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IpAddress)) {
			return false;
		}
		return Arrays.equals(address, ((IpAddress) obj).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public int compareTo(IpAddress other) {
		if (address.length != other.address.length) {
			return address.length < other.address.length ? -1 : 1;
		}
		return Ipv6Address.compareUnsigned(address, other.address);
	}

	/**
	 * Parses dotted decimal IPv4 text: four decimal numbers from 0 to 255 of at most 3 digits.
	 * 
	 * @return the 4 bytes, or null if the text is not such an address
	 */
	static byte[] parseIpv4(String text) {
		String[] parts = text.split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			String part = parts[i];
			if (part.length() == 0 || part.length() > 3) {
				return null;
			}
			int value = 0;
			for (int j = 0; j < part.length(); j++) {
				char c = part.charAt(j);
				if (c < '0' || c > '9') {
					return null;
				}
				value = value * 10 + (c - '0');
			}
			if (value > 255) {
				return null;
			}
			bytes[i] = (byte) value;
		}
		return bytes;
	}
}
