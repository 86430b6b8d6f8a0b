package com.garneza.tsm.util.net;

import com.garneza.tsm.util.StringFormater;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers for server-side housekeeping.
 */
public abstract class ServerUtil {
	private static final Logger logger = LoggerFactory.getLogger(ServerUtil.class);

	/**
	 * Copies a file into a directory under its own name, creating the directory when missing.
	 * Failures are logged, not thrown.
	 * 
	 * @param srcFile the file to copy
	 * @param destDir the directory to copy into
	 * @param overwrite whether an existing file of the same name in destDir is replaced; when
	 *            false such a file is kept and nothing is copied
	 * @return true if the file was copied
	 */
	public static boolean copyFile(File srcFile, File destDir, boolean overwrite) {
		if (srcFile == null || !srcFile.isFile()) {
			logger.warn(StringFormater.format("'{}' is not a file, not copied!", srcFile));
			return false;
		}
		File destFile = new File(destDir, srcFile.getName());
		if (destFile.exists() && !overwrite) {
			logger.info(StringFormater.format("'{}' exists, '{}' not copied!", destFile, srcFile));
			return false;
		}
		try {
			FileUtils.copyFile(srcFile, destFile);
			return true;
		} catch (IOException e) {
			logger.warn(StringFormater.format("Copy '{}' to '{}' failed!", srcFile, destDir), e);
			return false;
		}
	}
}
