/*
 * Checks host readings taken through the Sigar library and the diagnosis tools built on them.
 * Percentages must fall within 0 to 100, and disk figures are compared with what java.io.File
 * reports for the same temporary folder. The snapshot and debug zip are judged by the sections and
 * entries they produce and by what they leave on disk.
 */
package com.garneza.tsm.util;

import static org.junit.Assert.*;

import com.garneza.tsm.util.diagnose.DebugZipUtil;
import com.garneza.tsm.util.diagnose.SnapShot;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.hyperic.sigar.Sigar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * System readings through sigar, and the diagnosis snapshot and zip. Never runs SnapShot.main.
 */
public class SystemInfoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void cpuMemoryLoadAndCores() throws Exception {
		SystemInfo info = new SystemInfo();
		int cpu = info.getCpuPerc();
		// CPU may read 0 at an idle moment, but memory in use must be positive.
		assertTrue(cpu >= 0 && cpu <= 100);
		int mem = info.getMemPerc();
		assertTrue(mem > 0 && mem <= 100);
		double[] load = info.getLoadAverage();
		assertEquals(3, load.length);
		assertTrue(load[0] >= 0);
		// one sigar entry per logical CPU, each telling the machine's total
		int cores = new Sigar().getCpuInfoList()[0].getTotalCores();
		assertTrue(cores > 0);
		// getTotalCores must give the machine total from the first entry, not a sum over the
		// per-CPU entries.
		assertEquals(cores, info.getTotalCores());
	}

	@Test
	public void diskUsage() throws Exception {
		SystemInfo info = new SystemInfo();
		File dir = tmp.getRoot();
		// Setting null after a real path keeps the earlier location, so null is ignored rather
		// than clearing it.
		info.setLocation(dir.getPath());
		info.setLocation(null);
		assertEquals(dir.getPath(), info.getDiskLocation());
		long used = dir.getTotalSpace() - dir.getFreeSpace();
		// Used space is total minus free, and the percent is used over used plus usable space.
		// Free space that is not usable is therefore left out, and a tolerance of one covers
		// rounding and changes between reads.
		long expected = used * 100 / (used + dir.getUsableSpace());
		assertTrue(info.getDiskPerc() + " vs " + expected, Math.abs(info.getDiskPerc() - expected) <= 1);
		assertEquals(info.getDiskPerc(), info.getDiskPerc(dir.getPath()));
		// unknown places count as full
		assertEquals(100, info.getDiskPerc((String) null));
		assertEquals(100, info.getDiskPerc(new File(dir, "missing").getPath()));

		tmp.newFolder("data1");
		tmp.newFile("file1");
		// getDisk lists only subdirectories ("data1", not "file1"). The final count of two entries
		// shows that neither call created anything in the folder.
		assertEquals(Arrays.asList("data1"), info.getDisk(dir.getPath()));
		assertTrue(info.isDiskAvailiable(dir.getPath()));
		assertFalse(info.isDiskAvailiable(new File(dir, "missing").getPath()));
		assertEquals(2, dir.list().length);
	}

	@Test
	public void snapshot() throws Exception {
		String snap = new SnapShot().snapNow();
		// the thread dump is the last section: no step stopped the snapshot early
		for (String section : new String[] {"CPU Info", "Disk Info", "Process Info", "TSM Thread Dump"}) {
			assertTrue(section, snap.contains(section));
		}
		File file = new File(tmp.getRoot(), "snap.log");
		// make writes the snapshot text to the file, and it returns false rather than creating a
		// missing parent directory.
		assertTrue(new SnapShot().make(file));
		assertTrue(FileUtils.readFileToString(file).contains("TSM Thread Dump"));
		assertFalse(new SnapShot().make(new File(tmp.getRoot(), "missing/snap.log")));
	}

	@Test
	public void debugZip() throws Exception {
		File lab = tmp.newFolder("lab");
		FileUtils.writeStringToFile(new File(lab, "a.log"), "a");
		FileUtils.writeStringToFile(new File(lab, "b.txt"), "b");
		FileUtils.writeStringToFile(new File(lab, "sub/c.LOG"), "c");
		// "*.log" matches regardless of case and reaches into subdirectories, so sub/c.LOG is
		// taken and b.txt is not. The zip also gains snapshot.log and hosts.log, entries are named
		// under the folder's own name, and the file name starts with the service name.
		File zip = DebugZipUtil.createDebugZip("svc", lab.getPath(), Arrays.asList("*.log"));
		assertNotNull(zip);
		try {
			assertTrue(zip.getName().startsWith("svc_Debug_"));
			List<String> names = new ArrayList<String>();
			ZipFile zf = new ZipFile(zip);
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				names.add(e.nextElement().getName());
			}
			zf.close();
			assertEquals(4, names.size());
			assertTrue(names.toString(), names.containsAll(Arrays.asList("lab/a.log", "lab/sub/c.LOG", "lab/snapshot.log", "lab/hosts.log")));
			// snapshot and hosts copies are removed from the directory again
			assertEquals(Arrays.asList("a.log", "b.txt", "sub"), sorted(lab.list()));
		} finally {
			// Runs in finally, so a failed assertion still removes the zip.
			zip.delete();
		}
	}

	/**
	 * Sorts in place, because File.list gives no set order.
	 */
	private static List<String> sorted(String[] names) {
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
