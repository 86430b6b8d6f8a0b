/*
 * Tests the io utilities against a small tree that makeTree rebuilds in a fresh temporary folder
 * before each test: zipping and unzipping files, directories and objects, packing, backup and
 * restore, BOM removal, file search, grouping and charset conversion, and change monitoring. The
 * write and read helpers fix UTF-8. names lists a directory as sorted relative paths, so
 * assertions do not depend on the order in which files are listed.
 */
package com.garneza.tsm.util.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.garneza.tsm.base.exception.TsmException;
import com.garneza.tsm.util.io.backup.FileBackupImpl;

public class FilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Recreated by makeTree before each test, so tests that change or delete it do not affect one
	 * another.
	 */
	private File src;

	/** src/a.txt, src/b.log, src/sub/c.txt */
	@Before
	public void makeTree() throws Exception {
		src = tmp.newFolder("src");
		write(new File(src, "a.txt"), "A");
		write(new File(src, "b.log"), "B");
		write(new File(src, "sub/c.txt"), "C");
	}

	private static void write(File f, String s) throws Exception {
		FileUtils.writeStringToFile(f, s, "UTF-8");
	}

	private static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, "UTF-8");
	}

	private static List<String> names(File dir) {
		List<String> names = new ArrayList<String>();
		for (File f : FileUtils.listFiles(dir, null, true)) {
			// URI relativize gives forward-slash paths such as "sub/c.txt" on every platform.
			names.add(dir.toURI().relativize(f.toURI()).getPath());
		}
		// The listing order is not fixed, so the names are sorted before they are compared.
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void zipsAndUnzipsFilesDirectoriesAndObjects() throws Exception {
		File zip = new File(tmp.getRoot(), "flat.zip");
		// With false only a.txt comes back: c.txt under sub is left out and no "src/" prefix
		// appears; with true at 161 every file comes back under "src/".
		ZipUtils.zipDirectory(src.getPath(), new PatternFileNameFilter("\\.txt$"), false, zip.getPath());
		File out = tmp.newFolder("flat");
		ZipUtils.unzipDirectory(zip.getPath(), out.getPath(), true);
		assertEquals(Arrays.asList("a.txt"), names(out));

		ZipUtils.zipDirectory(src.getPath(), true, zip.getPath());
		// The deep folder is not created here; unzipDirectory must create it.
		out = new File(tmp.getRoot(), "deep");
		ZipUtils.unzipDirectory(zip.getPath(), out.getPath(), true);
		assertEquals(Arrays.asList("src/a.txt", "src/b.log", "src/sub/c.txt"), names(out));
		assertEquals("C", read(new File(out, "src/sub/c.txt")));

		ZipUtils.zipFile(new File(src, "a.txt").getPath(), zip.getPath());
		ZipUtils.unzipFile(zip.getPath(), out.getPath(), true);
		assertEquals("A", read(new File(out, "a.txt")));
		File one = tmp.newFolder("one");
		// With false, unzipping into an empty existing folder still writes a.txt; onto an existing
		// file at 175 false keeps it and true at 177 overwrites it.
		ZipUtils.unzipFile(zip.getPath(), one.getPath(), false);
		assertEquals("A", read(new File(one, "a.txt")));
		File other = new File(tmp.getRoot(), "other.txt");
		write(other, "keep");
		ZipUtils.unzipFile(zip.getPath(), other.getPath(), false);
		assertEquals("keep", read(other));
		ZipUtils.unzipFile(zip.getPath(), other.getPath(), true);
		assertEquals("A", read(other));

		// An entry that climbs out of the target directory is skipped.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// Resolved against out, "../" would land in the temporary root, which is where the test
		// looks for evil.txt.
		zos.putNextEntry(new ZipEntry("../evil.txt"));
		zos.write('x');
		zos.close();
		ZipUtils.unzipDirectory(zip.getPath(), out.getPath(), true);
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		// The lists come back equal in both forms: zipObject with unzipObject, and compress with
		// decompress.
		assertEquals(Arrays.asList(1, "two"), ZipUtils.unzipObject(ZipUtils.zipObject(new ArrayList<Object>(Arrays.asList(1, "two")))));
		assertEquals(Arrays.asList(1, "two"), ObjectCompressor.decompress(ObjectCompressor.compress(new ArrayList<Object>(Arrays.asList(1, "two")))));
		try {
			// Bytes that were never compressed must be rejected with DataFormatException.
			ObjectCompressor.decompress("not compressed".getBytes());
			fail();
		} catch (DataFormatException expected) {
		}
	}

	@Test
	public void packsAndUnpacksADirectory() throws Exception {
		// The p folder does not exist yet, so pack must create the parent of the target.
		File pack = new File(tmp.getRoot(), "p/src.pak");
		PackUtils.pack(src.getPath(), pack.getPath());
		// ISO-8859-1 maps each byte to one char, so this checks that the name a.txt does not
		// appear anywhere in the raw bytes.
		assertFalse(new String(FileUtils.readFileToByteArray(pack), "ISO-8859-1").contains("a.txt"));
		File out = new File(tmp.getRoot(), "out");
		PackUtils.unpack(pack.getPath(), out.getPath(), true);
		// Only the top-level files come back; sub/c.txt is not part of the unpacked result.
		assertEquals(Arrays.asList("a.txt", "b.log"), names(out));
		assertEquals("B", read(new File(out, "b.log")));
		try {
			// A source directory that does not exist gives IllegalArgumentException.
			PackUtils.pack(new File(src, "none").getPath(), pack.getPath());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void backsUpAndRestoresBesideTheSource() throws Exception {
		FileBackupImpl backup = new FileBackupImpl(new File(tmp.getRoot(), "bak").getPath());
		File a = new File(src, "a.txt");
		backup.backup(a.getPath());
		write(a, "changed");
		backup.restore(a.getPath());
		assertEquals("A", read(a));

		// overRestore of the directory must both undo the edit to c.txt and remove new.txt, which
		// did not exist at backup time.
		backup.backup(src.getPath());
		write(new File(src, "sub/c.txt"), "changed");
		write(new File(src, "new.txt"), "N");
		backup.overRestore(src.getPath());
		assertEquals(Arrays.asList("a.txt", "b.log", "sub/c.txt"), names(src));
		assertEquals("C", read(new File(src, "sub/c.txt")));
		try {
			// b.log was backed up only inside src, never on its own, so restoring it alone must
			// fail.
			backup.restore(new File(src, "b.log").getPath());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// a folder without a backup is kept; a backup folder named like the source is no inner folder
		try {
			backup.overRestore(new File(src, "sub").getPath());
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("C", read(new File(src, "sub/c.txt")));
		// The backup root src_bak sits beside src and starts with its name; overRestore must still
		// find the right backup.
		FileBackupImpl beside = new FileBackupImpl(src.getPath() + "_bak");
		beside.backup(src.getPath());
		write(a, "changed");
		beside.overRestore(src.getPath());
		assertEquals("A", read(a));
	}

	@Test
	public void removesUtf8Bom() throws Exception {
		File bom = new File(src, "bom.txt");
		FileUtils.writeByteArrayToFile(bom, new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'h', 'i' });
		FileUtils.writeByteArrayToFile(new File(src, "bom.log"), new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, 'x' });
		// Only files matching the pattern are changed: bom.log keeps its 4 bytes, 3 of BOM and
		// 'x'.
		BOMRemover.removeBomFromDirectory(src.getPath(), "\\.txt$");
		assertEquals("hi", read(bom));
		assertEquals(4, new File(src, "bom.log").length());
		// Running it on a file that no longer has a BOM leaves the file unchanged.
		BOMRemover.removeBomFromFile(bom.getPath());
		assertEquals("hi", read(bom));
	}

	@Test
	public void searchesSplitsConvertsAndDeletes() throws Exception {
		// ".TXT" finds a.txt and sub/c.txt, so the suffix is matched without regard to case; with
		// false at 263 only the top-level file is found.
		List<File> found = com.garneza.tsm.util.io.FileUtils.searchFiles(src.getPath(), ".TXT", true);
		assertEquals(2, found.size());
		assertEquals(Arrays.asList(new File(src, "a.txt")), com.garneza.tsm.util.io.FileUtils.searchFiles(src.getPath(), ".txt", false));
		// A missing folder with a null suffix gives an empty list, not an exception.
		assertTrue(com.garneza.tsm.util.io.FileUtils.searchFiles(new File(src, "none").getPath(), null, true).isEmpty());
		assertEquals(Arrays.asList(new File(src, "sub")), Arrays.asList(src.listFiles(new DirectoryFilter())));

		List<File> five = Arrays.asList(new File("1"), new File("2"), new File("3"), new File("4"), new File("5"));
		// Five files in groups of two make 3 groups, and the last holds the remaining file 5.
		File[][] groups = com.garneza.tsm.util.io.FileUtils.syncopateFiles(five, 2);
		assertEquals(3, groups.length);
		assertEquals(Arrays.asList(new File("5")), Arrays.asList(groups[2]));

		File gbk = new File(src, "gbk.txt");
		FileUtils.writeStringToFile(gbk, "\u4e2d\u6587", "GBK");
		File utf = new File(src, "utf.txt");
		com.garneza.tsm.util.io.FileUtils.changeFileCharset(gbk.getPath(), utf.getPath(), "GBK", "UTF-8");
		// The converted text ends with "\n" although the source had none.
		assertEquals("\u4e2d\u6587\n", read(utf));

		// deleteDir removes a folder that still holds files and subfolders.
		assertTrue(com.garneza.tsm.util.io.FileUtils.deleteDir(src));
		assertFalse(src.exists());
	}

	@Test
	public void monitorNotifiesOncePerChange() throws Exception {
		File f = new File(src, "a.txt");
		final List<String> changes = new ArrayList<String>();
		ResourceChangeMonitor monitor = new ResourceChangeMonitor();
		monitor.addResourceChangeListener(f.getPath(), new ResourceChangeListener() {
			public void onChange(String name) {
				changes.add(name);
			}
		});
		// The first check reports the file once, and a second check with no change in between
		// reports nothing.
		monitor.check();
		monitor.check();
		assertEquals(1, changes.size());
		// Moving the time 5 seconds ahead makes the change visible even on file systems that store
		// coarse timestamps.
		assertTrue(f.setLastModified(f.lastModified() + 5000));
		monitor.check();
		assertEquals(Arrays.asList(f.getPath(), f.getPath()), changes);
		assertEquals(f.lastModified(), monitor.getLastModifiedTime(f.getPath()));
		try {
			// A classpath resource that does not exist must give TsmException.
			monitor.addResource("classpath:no/such/resource");
			fail();
		} catch (TsmException expected) {
		}
	}
}
