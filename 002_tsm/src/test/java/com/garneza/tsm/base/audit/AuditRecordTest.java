/*
 * Tests of AuditRecord's printed text form, its map form and merge. buildPrintAndParseBack fills
 * every field, prints the record, parses the text back and checks each field, then does the same
 * for a default record and for the map form. rejectsWhatIsNotAnAuditRecord checks that text or
 * maps that lack the audit data type are refused. mergeAndDerivedTimes checks that merge puts
 * known keys into fields and anything else into the annexation, and that end time and duration are
 * derived from each other.
 */
package com.garneza.tsm.base.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.base.type.Duration;
import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.base.type.Severity;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AuditRecordTest {

	/**
	 * A fixed start instant, so times that are parsed back can be compared exactly with
	 * assertEquals.
	 */
	static final Date START = new Date(1600000000000L);

	@Test
	public void buildPrintAndParseBack() throws Exception {
		AuditRecord record = new AuditRecord();
		record.setDataSystemType("node");
		record.setSecurityObjectId("n1");
		record.setSecurityObjectAddress(new IpAddress("10.0.0.5"));
		record.setCategory(AuditCategories.CAT_SYSTEM);
		record.setSeverity(Severity.HIGH);
		record.setStartTime(START);
		record.setDuration(new Duration(5400000));
		record.setSubject("admin");
		record.setSubjectAddress(new IpAddress("2001:db8::7"));
		record.setBehavior("start");
		record.setSuccess(false);
		// The reason contains "=", "," and braces, the same characters the printed "{KEY=value}"
		// items use, so parsing it back checks that they survive intact.
		record.setReason("a=b, {c}");
		record.getAnnexation().put("k", "v");

		String text = record.toString();
		// The printed form is a list of "{KEY=value}" items: severity is printed by its enum name
		// and the annexation as a nested map.
		assertTrue(text, text.contains("{SEVERITY=HIGH}") && text.contains("{ANNEXATION={k=v}}"));
		AuditRecord back = new AuditRecord(text);
		assertEquals(text.length(), back.toString().length());
		assertEquals("node", back.getDataSystemType());
		assertEquals("n1", back.getSecurityObjectId());
		assertEquals(new IpAddress("10.0.0.5"), back.getSecurityObjectAddress());
		assertEquals(new IpAddress("2001:db8::7"), back.getSubjectAddress());
		// The object address was never set, so it reads back as IpAddress.MIN_ADDRESS rather than
		// null.
		assertEquals(IpAddress.MIN_ADDRESS, back.getObjectAddress());
		assertFalse(back.isSuccess());
		// AuditCategories.CAT_SYSTEM comes back as the category path "/System".
		assertEquals("/System", back.getCategory());
		assertEquals(Severity.HIGH, back.getSeverity());
		assertEquals(START, back.getStartTime());
		assertEquals(5400000L, back.getDuration().getDuration());
		// The end time is derived as start plus duration: 5400000 ms, which is 90 minutes after
		// START.
		assertEquals(new Date(START.getTime() + 5400000), back.getEndTime());
		assertEquals("admin", back.getSubject());
		assertEquals("a=b, {c}", back.getReason());
		assertEquals(Collections.singletonMap("k", "v"), back.getAnnexation());
		assertNull(back.getObject());

		// a plain new record reads back with its defaults, and can take more fields
		AuditRecord plain = new AuditRecord(new AuditRecord().toString());
		// A default record has success true, severity LOWEST, category NOT_AVAILABLE, the minimum
		// subject address and an empty annexation, and all of these survive printing and parsing.
		assertTrue(plain.isSuccess());
		assertEquals(Severity.LOWEST, plain.getSeverity());
		assertEquals(AuditRecord.NOT_AVAILABLE, plain.getCategory());
		assertEquals(IpAddress.MIN_ADDRESS, plain.getSubjectAddress());
		assertTrue(plain.getAnnexation().isEmpty());
		// "extra" is not a record field, so merge stores it in the annexation as a string: Integer
		// 1 becomes "1".
		plain.merge(Collections.<String, Object> singletonMap("extra", 1));
		assertEquals("1", plain.getAnnexation().get("extra"));

		// and from its map
		assertEquals(record.toMap(), new AuditRecord(record.toMap()).toMap());
	}

	@Test
	public void rejectsWhatIsNotAnAuditRecord() throws Exception {
		try {
			// A DO_TYPE naming another data type is rejected, and the exception message quotes the
			// whole input text.
			new AuditRecord("{DO_TYPE=Other},{SUBJECT=x}");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("{DO_TYPE=Other},{SUBJECT=x}"));
		}
		try {
			new AuditRecord("");
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(AuditConstants.SUBJECT, "x");
		// A map that holds only SUBJECT is not recognised as an audit-record map, and the map
		// constructor refuses it.
		assertFalse(AuditRecord.isAuditRecordMap(map));
		try {
			new AuditRecord(map);
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void mergeAndDerivedTimes() {
		AuditRecord record = new AuditRecord();
		record.setStartTime(START);
		record.getAnnexation().put("old", "1");
		Map<String, Object> other = new HashMap<String, Object>();
		// The subject is given as a StringBuilder and is stored as its string, "bob".
		other.put(AuditConstants.SUBJECT, new StringBuilder("bob"));
		other.put(AuditConstants.OBJECT_ADDRESS, new IpAddress("10.9.9.9"));
		other.put(AuditConstants.SEVERITY, Severity.MEDIUM);
		// Start is already START, so an END_TIME of START + 2500 gives a duration of 2500 ms.
		other.put(AuditConstants.END_TIME, new Date(START.getTime() + 2500));
		// SUCCESS sets the success flag and is not copied into the annexation.
		other.put(AuditConstants.SUCCESS, Boolean.FALSE);
		// The merged annexation is added to the existing one, so the result has "old", "new" and
		// "custom": 3 entries.
		other.put(AuditConstants.ANNEXATION, Collections.singletonMap("new", "2"));
		other.put("custom", 42);
		record.merge(other);
		assertEquals("bob", record.getSubject());
		assertEquals(new IpAddress("10.9.9.9"), record.getObjectAddress());
		assertEquals(Severity.MEDIUM, record.getSeverity());
		assertFalse(record.isSuccess());
		assertEquals(3, record.getAnnexation().size());
		assertEquals("42", record.getAnnexation().get("custom"));
		assertFalse(record.getAnnexation().containsKey(AuditConstants.SUCCESS));
		assertEquals(2500L, record.getDuration().getDuration());

		AuditRecord noEnd = new AuditRecord();
		// With no start time the end time is null; once a start is set with no duration, the end
		// equals the start and the duration is 0.
		assertNull(noEnd.getEndTime());
		noEnd.setStartTime(START);
		assertEquals(START, noEnd.getEndTime());
		assertEquals(0L, noEnd.getDuration().getDuration());
	}
}
