package com.garneza.tsm.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File path helpers.
 */
public abstract class PathUtils {
	private static final Logger logger = LoggerFactory.getLogger(PathUtils.class);

	/**
	 * Turns a path into its canonical form: absolute, with "." and ".." resolved and symbolic
	 * links followed. A relative path is resolved against the working directory. When the file
	 * system cannot give the canonical form, the absolute path is returned instead.
	 * 
	 * @param path a file or directory path, which need not exist
	 * @return the canonical path
	 */
	public static String translatePath2CanonicalPath(String path) {
		Validate.notEmpty(path, "path is empty!");
		File file = new File(path);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			logger.warn(StringFormater.format("Get canonical path of '{}' failed!", path), e);
			return file.getAbsolutePath();
		}
	}
}
