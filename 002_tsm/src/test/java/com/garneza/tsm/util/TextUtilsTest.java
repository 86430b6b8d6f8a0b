/*
 * Covers small text helpers: CSV writing and reading, placeholder substitution in templates,
 * length-prefixed string encoding in byte buffers, resource URI paths, hex digits, exception cause
 * checks and a global key-value store. Most checks compare exact expected strings or read back
 * what was written, so quoting, trimming and edge cases such as empty, null or oversized input are
 * pinned down.
 */
package com.garneza.tsm.util;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void csvWriteAndRead() throws Exception {
		String file = new File(tmp.getRoot(), "t.csv").getPath();
		String[] header = {"id", "name", "note"};
		List<String[]> rows = new ArrayList<String[]>();
		// The rows cover a comma, embedded quotes, a newline, an empty field and a short row.
		// Reading back with the header must return equal arrays, so the header line is not
		// returned as data and the short row is not padded.
		rows.add(new String[] {"1", "a,b", "say \"hi\""});
		rows.add(new String[] {"2", "two\nlines", ""});
		rows.add(new String[] {"3"});
		CSVUtils.writeCsvFile(file, header, rows);
		List<String[]> read = CSVUtils.readCsvFile(file, header);
		assertEquals(3, read.size());
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(rows.get(i), read.get(i));
		}
		// The handler receives the default format and returns the one to use. The expected text
		// shows "\n" line ends and quoting only where needed: with ';' as delimiter "a,b" stays
		// bare, and quotes inside a quoted field are doubled.
		CSVUtils.writeCsvFile(file, header, rows.subList(0, 1), new CSVUtils.CSVFormaterHander() {
			public CSVFormat formaterHander(CSVFormat csvFormat) {
				return csvFormat.withDelimiter(';');
			}
		});
		assertEquals("id;name;note\n1;a,b;\"say \"\"hi\"\"\"\n", FileUtils.readFileToString(new File(file), "UTF-8"));
		// A missing file gives an empty list, not an exception.
		assertTrue(CSVUtils.readCsvFile(new File(tmp.getRoot(), "missing.csv").getPath(), header).isEmpty());
	}

	@Test
	public void stringIdReplacement() {
		// Placeholders sit between two '#'. The text between the '#' in a#b.c and the next '#' is
		// not taken as a name, so it stays literal and only name, name and sum are found.
		StringIdReplacement r = new StringIdReplacement("Hi #name#, mail a#b.c: #name# owes #sum#");
		// The sequence keeps repeats in order, while getPlaceHolders gives each name once.
		// Placeholders with no value print as nothing.
		assertEquals(Arrays.asList("name", "name", "sum"), r.getOriginalPlaceHolderSequence());
		assertEquals(new HashSet<String>(Arrays.asList("name", "sum")), new HashSet<String>(r.getPlaceHolders()));
		assertEquals("Hi , mail a#b.c:  owes ", r.getReplacementString());
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("name", "Bo");
		// adapt fills values from a map by name and setPlaceholder sets one at a time. A name not
		// in the template, such as "other", changes nothing.
		r.adapt(context);
		r.setPlaceholder("sum", 5);
		r.setPlaceholder("other", 1);
		assertEquals("Hi Bo, mail a#b.c: Bo owes 5", r.getReplacementString());

		// With '%' as the mark, a '%' with no partner stays literal, as does a lone "#". Adjacent
		// placeholders "#a##b#" do not share their marks.
		StringIdReplacement t = new StringIdReplacement("%v% of 5%", '%');
		t.setPlaceholder("v", 3);
		assertEquals("3 of 5%", t.getReplacementString());
		assertEquals("#", new StringIdReplacement("#").getReplacementString());
		StringIdReplacement adjacent = new StringIdReplacement("#a##b#");
		assertEquals(Arrays.asList("a", "b"), adjacent.getOriginalPlaceHolderSequence());
		adjacent.setPlaceholder("a", "A");
		adjacent.setPlaceholder("b", "B");
		assertEquals("AB", adjacent.getReplacementString());
	}

	@Test
	public void encodeDecodeWithLengthPrefix() throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(64);
		// Each entry is a 2-byte length followed by UTF-8 bytes: "héllo" takes 6 bytes because é
		// takes 2, hence getShort(0) is 6. encode returns false when the string fits.
		assertFalse(StringEncoder.encode(buf, "héllo"));
		StringEncoder.encode(buf, "");
		// Empty and null are both written, and both read back as "".
		StringEncoder.encode(buf, null);
		StringEncoder.encode(buf, "z");
		assertEquals(6, buf.getShort(0));
		buf.flip();
		assertEquals("héllo", StringDecoder.decode(buf));
		assertEquals("", StringDecoder.decode(buf));
		assertEquals("", StringDecoder.decode(buf));
		assertEquals("z", StringDecoder.decode(buf));
		assertEquals(0, buf.remaining());

		ByteBuffer small = ByteBuffer.allocate(5);
		// 2 + 6 bytes do not fit in 5, so encode reports true.
		assertTrue(StringEncoder.encode(small, "abcdef"));
		byte[] jp = "日本".getBytes("UTF-8");
		assertEquals("日本", StringDecoder.getDecoder().decode(jp, 0, jp.length));
		// A lone 0xff is not valid UTF-8 and decodes to an empty string instead of throwing.
		assertEquals("", StringDecoder.getDecoder().decode(new byte[] {(byte) 0xff}, 0, 1));

		// over 32767 UTF-8 bytes: the text is cut so the length prefix still fits
		assumeTrue(StringEncoder.getEncoder().dst.length >= 12000);
		ByteBuffer big = ByteBuffer.allocate(65536);
		assertTrue(StringEncoder.encode(big, StringUtils.repeat("\u65e5", 12000)));
		StringEncoder.encode(big, "z");
		big.flip();
		StringDecoder.decode(big);
		assertEquals("z", StringDecoder.decode(big));
	}

	@Test
	public void resourceUris() {
		// make puts a leading slash and one slash between segments, ignores null, and gives "/"
		// for no segments.
		assertEquals("/a/b", ResourceUriUtils.make("a/", "/b"));
		assertEquals("/a/b", ResourceUriUtils.make("/a", "b"));
		assertEquals("/b", ResourceUriUtils.make(null, "b"));
		assertEquals("/a/b", ResourceUriUtils.make(new String[] {"a", "b"}));
		assertEquals("/", ResourceUriUtils.make(new ArrayList<String>()));
		// split drops the leading slash and any trailing slash. A path with no leading slash, an
		// empty segment, or the empty string is rejected.
		assertArrayEquals(new String[] {"a", "b"}, ResourceUriUtils.split("/a/b/"));
		assertArrayEquals(new String[0], ResourceUriUtils.split("/"));
		for (String bad : new String[] {"a/b", "/a//b", ""}) {
			try {
				ResourceUriUtils.split(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (String uri : new String[] {"/a/b", "/a/b/"}) {
			// The parent keeps its trailing slash, and a trailing slash on the input does not
			// change parent or name.
			assertEquals("/a/", ResourceUriUtils.getParentUri(uri));
			assertEquals("b", ResourceUriUtils.getName(uri));
		}
	}

	@Test
	public void hexExceptionsAndSwap() {
		// Every value from 0 to 15 converts to a digit and back in both letter cases; upper case
		// is the default ('B' for 11), and out-of-range input gives -1.
		for (byte v = 0; v < 16; v++) {
			assertEquals(v, Hex.chartoint(Hex.inttochar(v)));
			assertEquals(v, Hex.chartoint(Hex.inttochar(v, false)));
		}
		assertEquals('B', Hex.inttochar((byte) 11));
		assertEquals(-1, Hex.inttochar((byte) 16));
		assertEquals(-1, Hex.chartoint((byte) 'g'));
		assertFalse(Hex.isHex((byte) 'g'));

		Exception e = new RuntimeException(new IllegalStateException(new FileNotFoundException("gone")));
		// causeBy looks only at the causes below the given exception and also matches subclasses.
		// IllegalStateException counts as a RuntimeException and FileNotFoundException as an
		// IOException, while an exception with no cause never matches.
		assertTrue(ExceptionUtils.causeBy(e, IOException.class));
		assertTrue(ExceptionUtils.causeBy(e, RuntimeException.class));
		assertFalse(ExceptionUtils.causeBy(new RuntimeException(), RuntimeException.class));
		assertTrue(ExceptionUtils.stackTrace2String(e).contains("FileNotFoundException: gone"));

		// Keys are global, so the entry is removed again. remove returns the stored object, and
		// get then gives null.
		GlobalSwap.put("swap.key", e);
		assertSame(e, GlobalSwap.get("swap.key"));
		assertSame(e, GlobalSwap.remove("swap.key"));
		assertNull(GlobalSwap.get("swap.key"));
	}
}
