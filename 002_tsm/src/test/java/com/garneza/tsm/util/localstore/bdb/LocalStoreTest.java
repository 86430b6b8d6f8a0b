/*
 * Tests SimpleBDBLocalStore as a first-in, first-out queue kept in a directory: store appends,
 * load takes the oldest record or null, and the read position survives close and reopen. Further
 * tests cover shrink, the offset note file and how a reopen uses it, and the checks on the
 * properties file and setters. The workers helper counts live worker threads by scanning every
 * thread's stack for a run frame of the store class.
 */
package com.garneza.tsm.util.localstore.bdb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each open() starts a worker that shrinks the store when readOffset == writeOffset != 0; it looks
 * when it starts and then every five minutes, and the tests reach that state only just before a
 * close, so the worker cannot race them.
 */
public class LocalStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesLoadsInOrderAndSurvivesAReopen() throws Exception {
		String dir = new File(tmp.getRoot(), "queue").getPath();
		SimpleBDBLocalStore store = new SimpleBDBLocalStore(dir);
		// The name is the last part of the directory path.
		assertEquals("queue", store.getName());
		store.open();
		assertTrue(store.isEmpty());
		assertNull(store.load());
		store.store("a");
		store.store("b");
		store.store(Integer.valueOf(3));
		assertFalse(store.isEmpty());
		assertEquals("a", store.load());
		store.close();
		// close must end the worker; workers polls because the thread may take a moment to finish.
		assertEquals("the worker ends with the store", 0, workers(0));

		// A new object on the same directory resumes after "a", so the load position was saved.
		store = new SimpleBDBLocalStore(dir);
		store.open();
		assertFalse(store.isEmpty());
		assertEquals("b", store.load());
		store.store("d");
		assertEquals(Integer.valueOf(3), store.load());
		store.close();
		// The same object can be opened again after close.
		store.open();
		assertEquals("a new worker after a new open", 1, workers(1));
		store.store("e");
		assertEquals("d", store.load());
		store.close();
	}

	@Test
	public void shrinkDropsUnreadRecordsAndStartsOver() throws Exception {
		SimpleBDBLocalStore store = new SimpleBDBLocalStore(tmp.getRoot().getPath());
		store.open();
		store.store("a");
		store.store("b");
		assertEquals("a", store.load());
		store.shrink();
		assertTrue(store.isEmpty());
		store.store("c");
		store.store("d");
		assertEquals("c", store.load());
		store.close();
	}

	@Test
	public void theOffsetNoteHoldsCommittedRecordsAndReopenSkipsPastLaterOnes() throws Exception {
		File dir = tmp.newFolder("noted");
		SimpleBDBLocalStore store = new SimpleBDBLocalStore(dir.getPath());
		store.open();
		store.store("a");
		store.store("b");
		// a periodic note while the batch is still open: a crash would lose both records
		store.storeOffsetNote();
		// The note written while the batch is open still shows 0, and the close at 384 commits the
		// batch and writes 2.
		assertEquals("0", note(dir).getProperty(SimpleBDBLocalStore.WRITE_OFFSET));
		store.close();
		assertEquals("2", note(dir).getProperty(SimpleBDBLocalStore.WRITE_OFFSET));

		// a note saved before "b" was committed, as a crash after a batch commit leaves it
		Properties older = note(dir);
		// Rewinding the write offset to 1 leaves the note behind the committed record "b".
		older.setProperty(SimpleBDBLocalStore.WRITE_OFFSET, "1");
		try (FileOutputStream os = new FileOutputStream(new File(dir, SimpleBDBLocalStore.DEFAULT_OFFSET_NODE_FILENAME))) {
			older.store(os, null);
		}
		store = new SimpleBDBLocalStore(dir.getPath());
		store.open();
		// The reopen must move past "b" rather than write over it, so the loads give a, b, c in
		// that order.
		store.store("c");
		assertEquals("a", store.load());
		assertEquals("b", store.load());
		assertEquals("c", store.load());
		assertTrue(store.isEmpty());
		store.close();
	}

	private static Properties note(File dir) throws Exception {
		Properties note = new Properties();
		try (FileInputStream is = new FileInputStream(new File(dir, SimpleBDBLocalStore.DEFAULT_OFFSET_NODE_FILENAME))) {
			note.load(is);
		}
		return note;
	}

	/** Live workers of all stores, waiting up to five seconds for the expected count. */
	private static int workers(int expected) throws Exception {
		// Starting at -1 makes the loop run at least once; the first pass does not sleep, and 49
		// more passes of 100 ms give about five seconds.
		int count = -1;
		for (int i = 0; i < 50 && count != expected; i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			count = 0;
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement element : stack) {
					// Each matching frame counts, so one thread with two such frames in its stack
					// would count twice.
					if (element.getClassName().equals(SimpleBDBLocalStore.class.getName())
							&& element.getMethodName().equals("run")) {
						count++;
					}
				}
			}
		}
		return count;
	}

	@Test
	public void propertiesFileAndSettersAreChecked() throws Exception {
		File props = tmp.newFile("bdb.properties");
		FileOutputStream os = new FileOutputStream(props);
		// The file mixes a je. setting of Berkeley DB JE with an ls.bdb. one, and storing and
		// loading must still work with it.
		os.write("je.log.fileMax=1000000\nls.bdb.addbatch=1\n".getBytes());
		os.close();
		SimpleBDBLocalStore store = new SimpleBDBLocalStore(tmp.newFolder("s").getPath(), props.getPath());
		store.open();
		store.store("x");
		store.store("y");
		assertEquals("x", store.load());
		store.close();
		try {
			// The setters check their values even on a closed store: a zero size-check interval
			// and a negative note interval are rejected.
			store.setSizeCheckInterval(0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			store.setOffsetNoteInterval(-1);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A path that names a file rather than a directory must give IllegalArgumentException.
			new SimpleBDBLocalStore(props.getPath());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
