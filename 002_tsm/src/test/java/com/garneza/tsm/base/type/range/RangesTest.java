/*
 * Checks range types that decide whether an IP address or a date lies inside them: an inclusive
 * address interval, a prefix mask, an explicit address set, a fixed time interval and a cron
 * expression. It also checks parsing, printing and ordering of CIDRIpv6 values. Each range is
 * probed at and just past its edges. Invalid construction must raise IllegalArgumentException,
 * which assertInvalid checks.
 */
package com.garneza.tsm.base.type.range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.base.type.CIDRIpv6;
import com.garneza.tsm.base.type.IpAddress;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

public class RangesTest {

	static IpAddress ip(String text) {
		return new IpAddress(text);
	}

	static void assertInvalid(Runnable call) {
		try {
			call.run();
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void ipRangesMatchTheirAddresses() {
		// Both ends are inclusive, and an IPv6 address lies outside an IPv4 interval. The
		// no-argument range accepts every address of either family.
		IpAddressRange range = new IpAddressRange(ip("10.0.0.1"), ip("10.0.0.200"));
		assertTrue(range.inRange(ip("10.0.0.1")) && range.inRange(ip("10.0.0.200")) && range.inRange(ip("10.0.0.129")));
		assertFalse(range.inRange(ip("10.0.0.0")) || range.inRange(ip("10.0.0.201")) || range.inRange(ip("::1")));
		assertEquals("[10.0.0.1,10.0.0.200]", range.toString());
		IpAddressRange all = new IpAddressRange();
		assertTrue(all.inRange(ip("0.0.0.0")) && all.inRange(ip("255.255.255.255")) && all.inRange(ip("ffff::1")));
		assertInvalid(() -> new IpAddressRange(null, ip("1.1.1.1")));

		// whole bytes, then the top bits of a partial byte, including bytes above 127
		IpMaskRange mask = new IpMaskRange(ip("192.168.16.0"), 20);
		assertTrue(mask.inRange(ip("192.168.16.1")) && mask.inRange(ip("192.168.31.255")));
		assertFalse(mask.inRange(ip("192.168.32.0")) || mask.inRange(ip("192.169.16.1")));
		// A /17 mask compares only the top bit of the third byte: 200 (1100 1000) shares it with
		// 128 and matches, while 100 (0110 0100) does not.
		IpMaskRange high = new IpMaskRange(ip("192.168.128.0"), 17);
		assertTrue(high.inRange(ip("192.168.200.1")));
		assertFalse(high.inRange(ip("192.168.100.1")));
		assertTrue(new IpMaskRange(ip("10.1.2.0"), 24).inRange(ip("10.1.2.99")));
		assertTrue(new IpMaskRange().inRange(ip("172.16.5.9")));
		assertTrue(new IpMaskRange(ip("2001:db8::"), 32).inRange(ip("2001:db8:ffff::1")));
		assertFalse(new IpMaskRange(ip("2001:db8::"), 32).inRange(ip("2001:db9::1")));
		// toString joins address and prefix length with '%'. Lengths go up to 128 to cover IPv6,
		// so 129 and negative values are rejected.
		assertEquals("10.1.2.0%24", new IpMaskRange(ip("10.1.2.0"), 24).toString());
		assertInvalid(() -> new IpMaskRange(ip("10.1.2.0"), 129));
		assertInvalid(() -> new IpMaskRange().setMask(-1));

		// An empty or null collection matches nothing. Matching is by address value, so "0:0::1"
		// finds "::1".
		IpCollectionRange set = new IpCollectionRange();
		assertFalse(set.inRange(ip("1.1.1.1")));
		set.setIpCollection(new HashSet<IpAddress>(Arrays.asList(ip("1.1.1.1"), ip("::1"))));
		assertTrue(set.inRange(ip("1.1.1.1")) && set.inRange(ip("0:0::1")));
		assertFalse(set.inRange(ip("1.1.1.2")));
		set.setIpCollection(null);
		assertFalse(set.inRange(ip("1.1.1.1")));
	}

	@Test
	public void timeRangesMatchTheirDates() {
		// Both dates are inclusive, and the empty TimeRange contains any date.
		TimeRange range = new TimeRange(new Date(1000), new Date(2000));
		assertTrue(range.inRange(new Date(1000)) && range.inRange(new Date(2000)));
		assertFalse(range.inRange(new Date(999)) || range.inRange(new Date(2001)));
		assertTrue(new TimeRange().inRange(new Date()));

		// Six fields run from seconds up to weekday: "* * 10 * * ?" covers every second of hour
		// 10, so 10:30 matches and 11:30 does not.
		CronTimeRange hour10 = new CronTimeRange("* * 10 * * ?");
		Calendar cal = Calendar.getInstance();
		cal.set(2020, Calendar.JANUARY, 1, 10, 30, 0);
		assertTrue(hour10.inRange(cal.getTime()));
		cal.set(Calendar.HOUR_OF_DAY, 11);
		assertFalse(hour10.inRange(cal.getTime()));
		assertEquals("* * 10 * * ?", hour10.getCronExpression());
		// With no expression, any time matches. An expression whose only firing lies in the year
		// 2000 excludes the present.
		assertTrue(new CronTimeRange().inRange(cal.getTime()));
		assertFalse(new CronTimeRange("0 0 0 1 1 ? 2000").inRange(new Date()));
		assertInvalid(() -> new CronTimeRange("every day"));
	}

	@Test
	public void cidrIpv6ParsesPrintsAndOrders() {
		// The address is normalised to lower case with the longest zero run compressed, while
		// toIntegrityFormat writes all eight groups as four digits. Without a prefix, the length
		// is 64.
		CIDRIpv6 cidr = new CIDRIpv6("2001:DB8:0:0:0:0:0:1/48");
		assertEquals(48, cidr.getPrefixLength());
		assertEquals("2001:db8::1/48", cidr.toString());
		assertEquals("2001:0db8:0000:0000:0000:0000:0000:0001/48", cidr.toIntegrityFormat());
		assertEquals(new CIDRIpv6("2001:db8::1/48"), cidr);
		assertEquals(64, new CIDRIpv6("::1").getPrefixLength());
		// Addresses compare first and prefix lengths only break ties: /48 comes before /64 on the
		// same address, and ...::1/48 comes after ...::/128 because its address is larger.
		assertTrue(cidr.compareTo(new CIDRIpv6("2001:db8::1/64")) < 0);
		assertTrue(cidr.compareTo(new CIDRIpv6("2001:db8::/128")) > 0);
		assertTrue(new CIDRIpv6("fe80::/10").compareTo(cidr) > 0);
		// A prefix over 128, two "::" runs and a non-numeric prefix are all rejected.
		assertInvalid(() -> new CIDRIpv6("::1/129"));
		assertInvalid(() -> new CIDRIpv6("2001:db8::1::2/64"));
		assertInvalid(() -> new CIDRIpv6("::1/x"));
	}
}
