/*
 * Checks a factory that turns text into typed values, chosen by a type name or by a tag in a typed
 * string plus an optional format, and prints them back. It also checks the value classes the
 * factory produces: Duration, MacAddress, MailAddress and SmartCount. Parsing and printing are
 * tested as round trips, so a change on either side shows up as an unequal value. Bad data for a
 * known type raises BaseTypeCreateException, while an unknown type name or a typed string with no
 * tag raises IllegalArgumentException.
 */
package com.garneza.tsm.base.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class TypedValuesTest {

	/**
	 * Catches Throwable, so the AssertionError thrown by fail is caught as well; it is not an
	 * instance of the expected type, so the test still fails with its message.
	 */
	static void assertThrows(Class<? extends Throwable> type, Callable<?> call) {
		try {
			call.call();
			fail("expected " + type.getSimpleName());
		} catch (Throwable t) {
			assertTrue(t.toString(), type.isInstance(t));
		}
	}

	@Test
	public void factoryCreatesConvertsAndPrintsValues() throws Exception {
		// Lower-case and capitalised type names are both accepted. The format picks the radix: hex
		// "ff" is 255 and octal "10" is 8.
		assertEquals(5, BaseTypeFactory.createInstance("int", "5", null));
		assertEquals(255L, BaseTypeFactory.createInstance("long", "ff", BaseTypeFactory.HEX_FORMAT));
		assertEquals(8L, BaseTypeFactory.createInstance("Long", "10", BaseTypeFactory.OCTAL_FORMAT));
		assertEquals(2.5, BaseTypeFactory.createInstance("Double", "2.5", null));
		assertEquals(Boolean.TRUE, BaseTypeFactory.createInstance("Boolean", "true", null));
		Date date = (Date) BaseTypeFactory.createInstance("Date", "2020/01/02", "yyyy/MM/dd");
		// With a null format, dates print as yyyy-MM-dd HH:mm:ss, whatever format parsed them.
		assertEquals("2020-01-02 00:00:00", BaseTypeFactory.toString(date, null));
		// Timestamp text is read as milliseconds since the epoch and comes back as a Date.
		assertEquals(new Date(1000), BaseTypeFactory.createInstance("Timestamp", "1000", null));
		// 1.5 hours is 1.5 × 3,600,000 = 5,400,000 ms.
		assertEquals(5400000L, ((Duration) BaseTypeFactory.createInstance("Duration", "1.5H", null)).getDuration());
		// Set splits on commas and drops duplicates: "a,b,a" gives {a, b}.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), BaseTypeFactory.createInstance("Set", "a,b,a", null));
		IpAddress ip = (IpAddress) BaseTypeFactory.createInstance("ip", "2001:DB8:0:0::1", null);
		// IPv6 prints in compressed lower-case form, so "2001:DB8:0:0::1" becomes "2001:db8::1".
		// The next line shows that surrounding spaces are trimmed and that a BaseType constant
		// works as well as a name.
		assertEquals("2001:db8::1", BaseTypeFactory.toString(ip, null));
		assertEquals(new IpAddress("10.1.2.3"), BaseTypeFactory.createInstance(BaseType.Ip, " 10.1.2.3 ", null));
		// The two-dot layout reads three groups of four hex digits into one 48-bit long.
		assertEquals(0x4808DEE315D0L, ((MacAddress) BaseTypeFactory.createInstance("Mac", "4808.dee3.15d0",
				MacAddress.MAC_2DOT_FORMAT)).getMac());
		// Severity text is a number: "4" gives HIGH and "3" gives MEDIUM, and an unmatched number
		// such as "9" gives UNKNOWN instead of an error. Priority is read by name and Sex by
		// number.
		assertEquals(Severity.HIGH, BaseTypeFactory.createInstance("Severity", "4", null));
		assertEquals(Severity.UNKNOWN, BaseTypeFactory.createInstance("Severity", "9", null));
		assertEquals(Priority.LOWEST, BaseTypeFactory.createInstance("Priority", "LOWEST", null));
		assertEquals(Sex.FEMALE, BaseTypeFactory.createInstance("Sex", "2", null));
		assertEquals("x", BaseTypeFactory.createInstance("String", "x", null));
		// A null value prints as the four letters "null", not as an empty string.
		assertEquals("null", BaseTypeFactory.toString((Object) null, null));

		// typed strings read back to equal values; the data may hold colons
		Map<String, String> map = new HashMap<String, String>();
		map.put("a", "1=2");
		map.put("b", null);
		// toTString puts a type tag in front of the text so that createInstance can rebuild the
		// value from the string alone. The map holds a null value and "=" in its data, and the
		// string "S:x" already holds a colon; each must still come back equal.
		for (Object value : new Object[] { 7, 7L, 1.5, false, ip, new MacAddress(0x4808DEE315D0L), Severity.LOW,
				Priority.HIGHEST, Sex.MALE, new Duration(5400000), map, new HashSet<String>(Arrays.asList("p", "q")),
				"S:x" }) {
			assertEquals(value, BaseTypeFactory.createInstance(BaseTypeFactory.toTString(value, null), null));
		}
		// Dates carry the "DT:" tag and the fixed print format.
		assertEquals("DT:2020-01-02 00:00:00", BaseTypeFactory.toTString(date, null));
		assertEquals(date, BaseTypeFactory.createInstance("DT:2020-01-02 00:00:00", null));

		// convertObject2Type turns an existing object into another type: an Integer becomes a
		// Long, the String "3" a Severity, and a Date a String in the given format.
		assertEquals(5L, BaseTypeFactory.convertObject2Type(5, BaseType.Long, null));
		assertEquals(Severity.MEDIUM, BaseTypeFactory.convertObject2Type("3", BaseType.Severity, null));
		assertEquals("2020/01/02", BaseTypeFactory.convertObject2Type(date, BaseType.String, "yyyy/MM/dd"));
		// A Date already serves as a Timestamp, so the very same instance comes back. null
		// converts to null.
		assertTrue(date == BaseTypeFactory.convertObject2Type(date, BaseType.Timestamp, null));
		assertNull(BaseTypeFactory.convertObject2Type(null, BaseType.Ip, null));
	}

	@Test
	public void factoryRulesAndErrors() throws Exception {
		// Pairs are "{key=value}" and split at the first "=", so "d=x=y" keeps "x=y". "NULL" and
		// an empty value both map to null, and "{e}" has no "=" and is dropped, leaving 4 entries.
		Map<String, String> map = BaseTypeFactory.createMap("{a=1},{b=NULL},{c=},{d=x=y},{e}");
		assertEquals(4, map.size());
		assertEquals("1", map.get("a"));
		assertTrue(map.containsKey("b") && map.get("b") == null && map.get("c") == null);
		assertEquals("x=y", map.get("d"));
		// An empty set prints as an empty string, unlike null, which prints "null".
		assertEquals("", BaseTypeFactory.toString(new HashSet<String>(), null));
		assertThrows(BaseTypeCreateException.class, () -> BaseTypeFactory.createInstance("int", "x", null));
		assertThrows(BaseTypeCreateException.class, () -> BaseTypeFactory.createInstance("Date", "bad", null));
		assertThrows(BaseTypeCreateException.class, () -> BaseTypeFactory.createInstance("ip", "1.2.3.256", null));
		assertThrows(BaseTypeCreateException.class, () -> BaseTypeFactory.createInstance("Severity", "Big", null));
		// "float" is not a known type name, and "no colon" cannot be split into tag and data, so
		// both are argument errors rather than create errors.
		assertThrows(IllegalArgumentException.class, () -> BaseTypeFactory.createInstance("float", "1", null));
		assertThrows(IllegalArgumentException.class, () -> BaseTypeFactory.createInstance("no colon", null));
	}

	@Test
	public void durationParsesAndPrintsBothWays() {
		// A suffix names the unit: H is hours, MI is minutes, and no suffix means milliseconds.
		// Text starting with "P" is ISO 8601: "PT1M30S" is 60,000 + 30,000 = 90,000 ms, and "P1M"
		// is 2,629,743,831 ms, one twelfth of the 31,556,925,975 ms year used below.
		assertEquals(5400000L, new Duration("1.5H").getDuration());
		assertEquals(3600000L, new Duration("60MI").getDuration());
		assertEquals(250L, new Duration("250").getDuration());
		assertEquals(90000L, new Duration("PT1M30S").getDuration());
		assertEquals(2629743831L, new Duration("P1M").getDuration());
		// the largest unit that fits is used, down to single milliseconds
		assertEquals("1.5H", new Duration(5400000).toString());
		assertEquals("1.0H", new Duration(3600000).toString());
		assertEquals("1MS", new Duration(1).toString());
		assertEquals("0MS", new Duration(0).toString());
		// toPrecisionString with 3 digits must keep enough precision that 1234 ms reads back
		// exactly.
		assertEquals(1234L, new Duration(Duration.toPrecisionString(1234, 3)).getDuration());
		// ISO 8601 form
		assertEquals("P1DT1H1M1S", new Duration(90061000).toCriterionString());
		assertEquals("PT6H", Duration.toCriterionString(21600000));
		assertEquals("PT0S", Duration.toCriterionString(0));
		assertEquals("P1DT1M", Duration.toCriterionString(86460000));
		// Round trips include values with a millisecond part (3,723,004 and 7) and two years plus
		// a minute, so printing and parsing must agree on the length of a year.
		for (long ms : new long[] { 0, 90061000, 21600000, 3723004, 1500, 7, 31556925975L * 2 + 60000 }) {
			assertEquals(ms, new Duration(Duration.toCriterionString(ms)).getDuration());
		}
		// Rejected inputs: a negative count, "1.5" (a fraction with no unit, while "250" passes),
		// the unknown unit W, and the unknown ISO designator X.
		assertThrows(IllegalArgumentException.class, () -> new Duration(-1));
		assertThrows(IllegalArgumentException.class, () -> new Duration("1.5"));
		assertThrows(IllegalArgumentException.class, () -> new Duration("2W"));
		assertThrows(IllegalArgumentException.class, () -> new Duration("PT5X"));
		// Equal durations share a hash and collapse to one set entry; ordering follows the
		// millisecond count.
		assertEquals(1, new HashSet<Duration>(Arrays.asList(new Duration(5), new Duration(5))).size());
		assertTrue(new Duration(5).compareTo(new Duration(6)) < 0);
	}

	@Test
	public void macAddressLayouts() {
		long mac = 0x4808DEE315D0L;
		// Four text layouts are accepted, in either letter case: colons or hyphens between six
		// byte pairs, or dots or hyphens between three 4-digit groups.
		for (String text : new String[] { "48:08:DE:E3:15:D0", "48-08-de-e3-15-d0", "4808.DEE3.15D0", "4808-dee3-15d0" }) {
			assertEquals(text, mac, new MacAddress(text).getMac());
		}
		// The default print form is colons and upper case.
		assertEquals("48:08:DE:E3:15:D0", new MacAddress(mac).toString());
		assertEquals("48-08-DE-E3-15-D0", MacAddress.parseString(MacAddress.MAC_5HYPHEN_FORMAT, mac));
		assertEquals("4808.DEE3.15D0", MacAddress.parseString(MacAddress.MAC_2DOT_FORMAT, mac));
		// parseLong returns -1 instead of throwing when the text does not fit the given format.
		assertEquals(-1L, MacAddress.parseLong(MacAddress.MAC_2DOT_FORMAT, "48:08:DE:E3:15:D0"));
		assertThrows(IllegalArgumentException.class, () -> new MacAddress("48:08:DE:E3:15"));
		assertThrows(IllegalArgumentException.class, () -> new MacAddress("48:08:DE:E3:15:G0"));
		// getBytes gives network order, with the most significant byte (0x48) first. ntoh reverses
		// the six bytes, so the HOST order reads back the same value, as 0x112233445566 becoming
		// 0x665544332211 shows.
		byte[] network = new MacAddress(mac).getBytes();
		assertEquals((byte) 0x48, network[0]);
		assertEquals(mac, MacAddress.parseBytes(network, MacAddress.NETWORK));
		assertEquals(mac, MacAddress.parseBytes(MacAddress.ntoh(network), MacAddress.HOST));
		assertEquals(mac, MacAddress.parseLong(new MacAddress(mac).getShorts()));
		assertEquals(0x665544332211L, MacAddress.ntoh(0x112233445566L));
		// compareTo also accepts text and orders by value: ...D0 comes before ...D1.
		assertTrue(new MacAddress(mac).compareTo("48:08:DE:E3:15:D1") < 0);
	}

	@Test
	public void mailAddressForms() {
		// Surrounding spaces are trimmed and the address splits at '@'. With no alias given, the
		// extended form uses the name as the alias.
		MailAddress plain = new MailAddress(" bob@example.org ");
		assertEquals("bob", plain.getName());
		assertEquals("example.org", plain.getDomain());
		assertEquals("bob<bob@example.org>", plain.toExtString());
		// In the "alias <address>" form, the alias keeps its trailing space and text after '>' is
		// ignored. Equality and hash depend on the address only, so the two objects are equal.
		MailAddress ext = new MailAddress("Bob Smith <bob@example.org> trailing");
		assertEquals("Bob Smith ", ext.getAlias());
		assertEquals("bob@example.org", ext.toString());
		assertEquals(plain, ext);
		assertEquals(plain.hashCode(), ext.hashCode());
		// Ordering follows the address text, so "al@b" sorts before "bob@...".
		assertTrue(new MailAddress("al@b").compareTo(plain) < 0);
		// Text with no '@', including inside the angle brackets, and empty text are all rejected.
		assertThrows(IllegalArgumentException.class, () -> new MailAddress("bob"));
		assertThrows(IllegalArgumentException.class, () -> new MailAddress("Bob <bob>"));
		assertThrows(IllegalArgumentException.class, () -> new MailAddress(""));
	}

	@Test
	public void smartCountUnitsAndOrder() {
		// Counts under 1000 print plainly; larger counts scale by 1000 per unit letter. 1,234,567
		// prints 1.23M while 1000 prints 1.0K, and the two-argument form sets the decimals, giving
		// 1.5T with 1.
		assertEquals("0", new SmartCount(0).toString());
		assertEquals("999", new SmartCount(999).toString());
		assertEquals("1.0K", new SmartCount(1000).toString());
		assertEquals("1.23M", new SmartCount(1234567).toString());
		assertEquals("1.5T", SmartCount.toString(1500000000000L, 1));
		// Long.MAX_VALUE, about 9.22 × 10^18, is the largest count and prints 9.22E.
		assertEquals("9.22E", new SmartCount(Long.MAX_VALUE).toString());
		// counts far apart, as G and above are, still order right
		assertTrue(new SmartCount(1L << 32).compareTo(new SmartCount(0)) > 0);
		// compareTo and equals also take plain numbers: equals matches the Long 5 but not the
		// String "5".
		assertTrue(new SmartCount(0).compareTo(3000000000L) < 0);
		assertEquals(0, new SmartCount(5).compareTo(5));
		assertTrue(new SmartCount(5).equals(5L) && !new SmartCount(5).equals("5"));
		// Negative counts are rejected.
		assertThrows(IllegalArgumentException.class, () -> new SmartCount(-1));
	}
}
