import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.node.main.FtpTestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Rule;
import org.junit.Test;

/**
 * FTPUtils and FtpClientTest's main against an Apache FtpServer on 127.0.0.1.
 */
public class FTPUtilsTest {

	private static final String HOST = "127.0.0.1";
	private static final byte[] DATA = "line1\r\nline2\n\u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);

	@Rule
	public FtpTestServer ftp = new FtpTestServer();

	private static ByteArrayInputStream data() {
		return new ByteArrayInputStream(DATA);
	}

	private byte[] remote(String path) throws IOException {
		return Files.readAllBytes(new File(ftp.home, path).toPath());
	}

	@Test
	public void uploadCreatesDirectoriesAndDownloadKeepsBytes() throws Exception {
		FTPUtils.uploadFile(HOST, ftp.port, FtpTestServer.USER, FtpTestServer.PASSWORD, "/up/a", "upload.bin", data());
		assertArrayEquals(DATA, remote("up/a/upload.bin"));

		// downloadFile writes into the working directory, under the remote name
		File local = new File("upload.bin");
		try {
			FTPUtils.downloadFile(HOST, ftp.port, FtpTestServer.USER, FtpTestServer.PASSWORD, "up/a", "upload.bin");
			assertArrayEquals(DATA, Files.readAllBytes(local.toPath()));
		} finally {
			local.delete();
		}
	}

	@Test
	public void absolutePathsStartAtRootWhateverTheWorkingDirectory() throws Exception {
		FTPClient client = FTPUtils.getFTPConnection(HOST, ftp.port, FtpTestServer.USER, FtpTestServer.PASSWORD);
		try {
			FTPUtils.uploadFile(client, "/up/a", "1.bin", data());
			FTPUtils.uploadFile(client, "/up/b", "2.bin", data());
			FTPUtils.makeDirectory(client, "/m/n");
		} finally {
			FTPUtils.releaseFTPConnection(client);
		}
		FTPUtils.makeDirectory(HOST, ftp.port, FtpTestServer.USER, FtpTestServer.PASSWORD, "/m/o");
		assertArrayEquals(DATA, remote("up/a/1.bin"));
		assertArrayEquals(DATA, remote("up/b/2.bin"));
		assertTrue(new File(ftp.home, "m/n").isDirectory() && new File(ftp.home, "m/o").isDirectory());
		assertFalse(new File(ftp.home, "up/a/up").exists());
	}

	@Test
	public void refusedLoginOrStorageThrows() throws Exception {
		try {
			FTPUtils.uploadFile(HOST, ftp.port, FtpTestServer.USER, "wrong", "/up", "x.bin", data());
			fail("login refused");
		} catch (IOException expected) {
		}
		try {
			FTPUtils.uploadFile(HOST, ftp.port, "reader", "reader", "/", "x.bin", data());
			fail("store refused");
		} catch (IOException expected) {
		}
		try {
			FTPUtils.downloadFile(HOST, ftp.port, FtpTestServer.USER, FtpTestServer.PASSWORD, "/nosuch", "x.bin");
			fail("no such remote directory");
		} catch (IOException expected) {
		}
		assertEquals(0, ftp.home.list().length);
	}

	@Test
	public void ftpClientTestMainFetchesTheMovedFile() throws Exception {
		FileUtils.writeStringToFile(new File(ftp.home, "var/www/html/t/t2.txt"), "t2 content", "UTF-8");
		File local = new File(ftp.folder.getRoot(), "t2.txt");
		System.setProperty("ftp.host", HOST);
		System.setProperty("ftp.port", String.valueOf(ftp.port));
		System.setProperty("ftp.local", local.getPath());
		try {
			FtpClientTest.main(new String[0]);
		} finally {
			System.clearProperty("ftp.host");
			System.clearProperty("ftp.port");
			System.clearProperty("ftp.local");
		}
		assertTrue(new File(ftp.home, "var/www/html/t/t2/t2.txt").isFile());
		assertEquals("t2 content", FileUtils.readFileToString(local, "UTF-8"));
	}
}
