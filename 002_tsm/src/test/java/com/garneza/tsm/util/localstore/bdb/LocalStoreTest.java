package com.garneza.tsm.util.localstore.bdb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each open() starts a worker that shrinks the store when readOffset == writeOffset != 0; the
 * tests never reach that state while a store is open, so the worker cannot race them.
 */
public class LocalStoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storesLoadsInOrderAndSurvivesAReopen() throws Exception {
		String dir = new File(tmp.getRoot(), "queue").getPath();
		SimpleBDBLocalStore store = new SimpleBDBLocalStore(dir);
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

		store = new SimpleBDBLocalStore(dir);
		store.open();
		assertFalse(store.isEmpty());
		assertEquals("b", store.load());
		store.store("d");
		assertEquals(Integer.valueOf(3), store.load());
		store.close();
		store.open();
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
	public void propertiesFileAndSettersAreChecked() throws Exception {
		File props = tmp.newFile("bdb.properties");
		FileOutputStream os = new FileOutputStream(props);
		os.write("je.log.fileMax=1000000\n".getBytes());
		os.close();
		SimpleBDBLocalStore store = new SimpleBDBLocalStore(tmp.newFolder("s").getPath(), props.getPath());
		store.open();
		store.store("x");
		store.store("y");
		assertEquals("x", store.load());
		store.close();
		try {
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
			new SimpleBDBLocalStore(props.getPath());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
