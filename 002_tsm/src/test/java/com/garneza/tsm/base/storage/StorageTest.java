package com.garneza.tsm.base.storage;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A field, so JUnit's fresh instance per test gives each test a manager with no accessors
	 * registered.
	 */
	private final StorageAccessorManager manager = new StorageAccessorManager();

	/** The standard form: "file://" and the absolute path, so three slashes on a Unix-like system. */
	private String uri(File f) {
		return "file://" + f.getAbsolutePath();
	}

	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes());
	}

	/**
	 * Closes through the accessor rather than is.close(), inside finally so a failed read still
	 * releases the stream. The manager is passed here too, since it also serves as a
	 * StorageAccessor.
	 */
	private String read(StorageAccessor accessor, String uri) throws Exception {
		InputStream is = accessor.readStream(uri);
		try {
			return IOUtils.toString(is);
		} finally {
			accessor.close(is);
		}
	}

	@Test
	public void routesFileUrisToTheLocalAccessor() throws Exception {
		manager.addStorageAccessor(new LocalFileSystemStorageAccessor());
		File f = new File(tmp.getRoot(), "a.txt");
		String uri = uri(f);
		assertFalse(manager.exists(uri));
		// writeStream replaces the content and appendStream adds to it: 5 + 6 bytes gives the 11
		// checked by getSize below.
		manager.writeStream(uri, in("hello"));
		manager.appendStream(uri, in(" world"));
		assertTrue(manager.exists(uri));
		assertEquals("hello world", read(manager, uri));
		assertEquals(11, manager.getSize(uri));
		manager.writeStream(uri, in("new"));
		assertEquals("new", read(manager, uri));
		// The true flag opens for append, so the single '!' lands after "new".
		OutputStream os = manager.getOutputStream(uri, true);
		os.write('!');
		manager.close(os);
		assertEquals("new!", read(manager, uri));
		assertTrue(manager.isDirectory(uri(tmp.getRoot())));
		assertFalse(manager.isDirectory(uri));
		// Each of these must raise IllegalArgumentException rather than an IO error: the folder
		// itself, a protocol with no accessor, no protocol, a single-slash file form, and the
		// empty string.
		for (String bad : new String[] { uri(tmp.getRoot()), "ftp://host/a", "no-protocol", "file:/x", "" }) {
			try {
				manager.getSize(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Removal is given a new instance, so it relies on accessors matching by equals rather
		// than by identity. Once it is gone, the file URI has no route and fails.
		manager.removeStorageAccessor(new LocalFileSystemStorageAccessor());
		try {
			manager.exists(uri);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void copiesAcrossProtocolsByStreamAndRefusesToMoveAcrossThem() throws Exception {
		// The anonymous subclass's instance initializer gives the same local accessor a second
		// protocol, "local:", so two protocols point at one disk.
		LocalFileSystemStorageAccessor local = new LocalFileSystemStorageAccessor() {
			{
				protocol = "local";
				uriPrefix = "local:";
			}
		};
		manager.addStorageAccessor(local);
		manager.addStorageAccessor(new LocalFileSystemStorageAccessor());
		File src = tmp.newFile("src.txt");
		File dst = new File(tmp.getRoot(), "dst.txt");
		manager.writeStream("local:" + src.getAbsolutePath(), in("data"));
		// Copying across the two protocols must work through streams, while a move across them
		// must be refused and leave the source file in place.
		manager.duplicate("local:" + src.getAbsolutePath(), uri(dst));
		assertEquals("data", read(manager, uri(dst)));
		assertEquals("data", read(local, "local:" + src.getAbsolutePath()));
		try {
			manager.move("local:" + src.getAbsolutePath(), uri(new File(tmp.getRoot(), "m.txt")));
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(src.exists());
	}

	@Test
	public void listsCopiesMovesAndDeletesLocalFiles() throws Exception {
		manager.addStorageAccessor(new LocalFileSystemStorageAccessor());
		File a = tmp.newFile("a.log");
		tmp.newFile("b.txt");
		manager.writeStream(uri(a), in("x"));
		// The second argument is a regular expression matched against entry names; null lists
		// every entry, here a.log and b.txt.
		assertEquals(java.util.Arrays.asList("a.log"), manager.list(uri(tmp.getRoot()), "\\.log$"));
		assertEquals(2, manager.list(uri(tmp.getRoot()), null).size());
		File c = new File(tmp.getRoot(), "c.log");
		manager.duplicate(uri(a), uri(c));
		assertEquals("x", read(manager, uri(c)));
		File d = new File(tmp.getRoot(), "d.log");
		manager.move(uri(c), uri(d));
		assertFalse(c.exists());
		assertEquals("x", read(manager, uri(d)));
		manager.delete(uri(d));
		assertFalse(d.exists());
		try {
			// Listing a plain file raises IOException, not IllegalArgumentException, because the
			// URI itself is well formed.
			manager.list(uri(a), null);
			fail();
		} catch (java.io.IOException expected) {
		}
	}
}
