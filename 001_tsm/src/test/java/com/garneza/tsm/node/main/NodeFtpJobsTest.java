package com.garneza.tsm.node.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garneza.tsm.resource.SystemDefinition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;

/**
 * The FTP jobs of a node: node.get.syslog uploads a zip of the logs and a system snapshot, an
 * upgrade downloads its patch into the install directory's nodepatch folder.
 */
public class NodeFtpJobsTest {

	@Rule
	public FtpTestServer ftp = new FtpTestServer();

	private NodeContainer node() {
		NodeContainer node = new NodeContainer();
		node.setId("n9");
		return node;
	}

	private HashMap<String, Object> ftpArgs(String password, String home) {
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("host", "127.0.0.1");
		args.put("port", String.valueOf(ftp.port));
		args.put("user", FtpTestServer.USER);
		args.put("password", password);
		args.put("encoding", "UTF-8");
		args.put("home", home);
		return args;
	}

	@Test
	public void syslogCommandUploadsLogsAndSnapshotZip() throws Exception {
		File logs = ftp.folder.newFolder("logs");
		FileUtils.writeStringToFile(new File(logs, "node.log"), "started", "UTF-8");
		FileUtils.writeStringToFile(new File(logs, "notes.txt"), "not a log", "UTF-8");
		HashMap<String, Object> args = ftpArgs(FtpTestServer.PASSWORD, logs.getPath());
		args.put("exts", new ArrayList<String>(Arrays.asList("*.log")));
		NodeContainer node = node();

		String name = (String) node.listener.onCommand("node.get.syslog", args, null, null);
		assertTrue(name, name.startsWith("n9_Debug_") && name.endsWith(".zip"));
		List<String> entries = new ArrayList<String>();
		ZipFile zip = new ZipFile(new File(ftp.home, name));
		try {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				entries.add(entry.getName());
				if (entry.getName().endsWith("snapshot.log")) {
					assertTrue("empty snapshot", entry.getSize() > 0);
				}
			}
		} finally {
			zip.close();
		}
		Collections.sort(entries);
		assertEquals(Arrays.asList("logs/hosts.log", "logs/node.log", "logs/snapshot.log"), entries);
		// the snapshot, the hosts copy and the local zip are cleaned up
		assertEquals(Arrays.asList("node.log", "notes.txt"), sorted(logs.list()));
		assertFalse(new File(System.getProperty("java.io.tmpdir"), name).exists());

		// a refused login uploads nothing and answers null
		args.put("password", "wrong");
		assertNull(node.listener.onCommand("node.get.syslog", args, null, null));
		assertEquals(Arrays.asList(name), sorted(ftp.home.list()));
	}

	@Test
	public void upgradeDownloadsPatchIntoInstallDir() throws Exception {
		// read once, when SystemDefinition loads; the clean-up below holds whatever it read
		boolean set = System.getProperty(SystemDefinition.INSTALL_DIR_PROPERTY) == null;
		if (set) {
			System.setProperty(SystemDefinition.INSTALL_DIR_PROPERTY, ftp.folder.getRoot().getPath());
		}
		File patchDir = new File(SystemDefinition.DEFAULT_INSTALL_DIR, "nodepatch");
		boolean existed = patchDir.exists();
		byte[] patch = "PK\r\n\u0000 patch \r\n\n".getBytes(StandardCharsets.ISO_8859_1);
		File remote = new File(ftp.home, "patches/node-1.1.zip");
		FileUtils.writeByteArrayToFile(remote, patch);
		HashMap<String, Object> args = ftpArgs(FtpTestServer.PASSWORD, "patches");
		args.put("patch", "node-1.1.zip");
		HashMap<String, String> strings = new HashMap<String, String>();
		for (String key : args.keySet()) {
			strings.put(key, (String) args.get(key));
		}
		try {
			assertTrue(node().downloadPatch(strings));
			assertArrayEquals(patch, Files.readAllBytes(new File(patchDir, "node-1.1.zip").toPath()));

			// a patch the server does not have is reported and leaves no file behind
			strings.put("patch", "node-1.2.zip");
			assertFalse(node().downloadPatch(strings));
			assertFalse(new File(patchDir, "node-1.2.zip").exists());
		} finally {
			FileUtils.deleteQuietly(existed ? new File(patchDir, "node-1.1.zip") : patchDir);
			if (set) {
				System.clearProperty(SystemDefinition.INSTALL_DIR_PROPERTY);
			}
		}
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}
}
