package com.garneza.tsm.util.net;

import com.garneza.tsm.util.StringFormater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads a file to, or downloads a file from, an FTP server in binary passive mode. Each call
 * opens its own connection and closes it before returning; failures are logged and reported by a
 * false result.
 */
public abstract class FtpUploadUtil {
	private static final Logger logger = LoggerFactory.getLogger(FtpUploadUtil.class);

	/** Milliseconds allowed for opening the connection and for each socket read. */
	public static final int TIMEOUT = 30000;

	/**
	 * Stores the stream as dir/fileName on the server. Missing directories of dir are created;
	 * dir "." or empty means the login directory. The stream is closed in every case.
	 * 
	 * @param host server host
	 * @param port server port, 0 or less for the standard port 21
	 * @param user user name
	 * @param pwd password
	 * @param encoding charset of file and directory names on the server (e.g. "UTF-8" or
	 *            "GBK"), null for the FTP default
	 * @param dir remote directory, relative to the login directory unless it starts with '/'
	 * @param fileName remote file name
	 * @param input the content
	 * @return true if the server stored the file
	 */
	public static boolean uploadFile(String host, int port, String user, String pwd, String encoding,
			String dir, String fileName, InputStream input) {
		FTPClient ftp = null;
		try {
			ftp = connect(host, port, user, pwd, encoding);
			if (ftp == null) {
				return false;
			}
			if (!enterDirectory(ftp, dir, true)) {
				logger.warn(StringFormater.format("Can't enter or create directory '{}' on ftp server {}:{}!", dir, host, port));
				return false;
			}
			if (!ftp.storeFile(fileName, input)) {
				logger.warn(StringFormater.format("Upload '{}' to ftp server {}:{} failed: {}", fileName, host, port, ftp.getReplyString()));
				return false;
			}
			return true;
		} catch (IOException e) {
			logger.warn(StringFormater.format("Upload '{}' to ftp server {}:{} failed!", fileName, host, port), e);
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.debug("Close upload stream failed!", e);
				}
			}
			disconnect(ftp);
		}
	}

	/**
	 * Retrieves remoteDir/fileName into localDir/fileName, replacing an existing local file.
	 * localDir is created when missing; a partly written local file is deleted on failure.
	 * 
	 * @param host server host
	 * @param port server port, 0 or less for the standard port 21
	 * @param user user name
	 * @param pwd password
	 * @param encoding charset of file and directory names on the server, null for the FTP default
	 * @param remoteDir remote directory, relative to the login directory unless it starts with
	 *            '/'; "." or empty for the login directory
	 * @param fileName the file name, both remote and local
	 * @param localDir local directory
	 * @return true if the file was downloaded
	 */
	public static boolean downFile(String host, int port, String user, String pwd, String encoding,
			String remoteDir, String fileName, String localDir) {
		FTPClient ftp = null;
		File localFile = new File(localDir, fileName);
		boolean opened = false;
		boolean result = false;
		try {
			ftp = connect(host, port, user, pwd, encoding);
			if (ftp == null) {
				return false;
			}
			if (!enterDirectory(ftp, remoteDir, false)) {
				logger.warn(StringFormater.format("Can't enter directory '{}' on ftp server {}:{}!", remoteDir, host, port));
				return false;
			}
			File dir = localFile.getParentFile();
			if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
				logger.warn(StringFormater.format("Can't create local directory '{}'!", dir));
				return false;
			}
			OutputStream output = new FileOutputStream(localFile);
			opened = true;
			try {
				result = ftp.retrieveFile(fileName, output);
			} finally {
				output.close();
			}
			if (!result) {
				logger.warn(StringFormater.format("Download '{}' from ftp server {}:{} failed: {}", fileName, host, port, ftp.getReplyString()));
			}
			return result;
		} catch (IOException e) {
			logger.warn(StringFormater.format("Download '{}' from ftp server {}:{} failed!", fileName, host, port), e);
			return false;
		} finally {
			if (opened && !result) {
				localFile.delete();
			}
			disconnect(ftp);
		}
	}

	/**
	 * Connects and logs in, with binary transfers in passive mode. Returns null, after logging,
	 * when the server refuses the connection or the login.
	 */
	protected static FTPClient connect(String host, int port, String user, String pwd, String encoding)
			throws IOException {
		FTPClient ftp = new FTPClient();
		if (encoding != null && encoding.length() > 0) {
			ftp.setControlEncoding(encoding);
		}
		ftp.setConnectTimeout(TIMEOUT);
		ftp.setDefaultTimeout(TIMEOUT);
		try {
			ftp.connect(host, port > 0 ? port : FTP.DEFAULT_PORT);
			ftp.setSoTimeout(TIMEOUT);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				logger.warn(StringFormater.format("Ftp server {}:{} refused connection: {}", host, port, ftp.getReplyString()));
				disconnect(ftp);
				return null;
			}
			if (!ftp.login(user, pwd)) {
				logger.warn(StringFormater.format("Login to ftp server {}:{} as '{}' failed: {}", host, port, user, ftp.getReplyString()));
				disconnect(ftp);
				return null;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			return ftp;
		} catch (IOException e) {
			disconnect(ftp);
			throw e;
		}
	}

	/**
	 * Walks into dir one segment at a time, from the root when dir starts with '/', otherwise
	 * from the current directory. With create, a missing segment is made before entering it.
	 */
	protected static boolean enterDirectory(FTPClient ftp, String dir, boolean create) throws IOException {
		if (dir == null || dir.trim().length() == 0) {
			return true;
		}
		if (dir.startsWith("/") && !ftp.changeWorkingDirectory("/")) {
			return false;
		}
		for (String segment : dir.split("/")) {
			if (segment.length() == 0 || segment.equals(".")) {
				continue;
			}
			if (ftp.changeWorkingDirectory(segment)) {
				continue;
			}
			if (!create || !ftp.makeDirectory(segment) || !ftp.changeWorkingDirectory(segment)) {
				return false;
			}
		}
		return true;
	}

	private static void disconnect(FTPClient ftp) {
		if (ftp == null || !ftp.isConnected()) {
			return;
		}
		try {
			ftp.logout();
		} catch (IOException e) {
			logger.debug("Ftp logout failed!", e);
		}
		try {
			ftp.disconnect();
		} catch (IOException e) {
			logger.debug("Ftp disconnect failed!", e);
		}
	}
}
