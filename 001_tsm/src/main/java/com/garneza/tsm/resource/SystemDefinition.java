package com.garneza.tsm.resource;

import java.io.File;

/**
 * 系统定义<br>
 * Installation settings of the node program.
 */
public abstract class SystemDefinition {
	/**
	 * System property naming the installation directory.
	 */
	public static final String INSTALL_DIR_PROPERTY = "garneza.tsm.install.dir";
	/**
	 * Node home setting (system property, then environment variable), as read by NodeHomeHelper.
	 */
	private static final String NODE_HOME_KEY = "TNODE_HOME";

	/**
	 * 系统安装目录 (patches are downloaded below it). Read once at class load from the system
	 * property garneza.tsm.install.dir; when unset, the node home (-DTNODE_HOME, then the TNODE_HOME
	 * environment variable); when neither is set, the working directory.
	 */
	public static final String DEFAULT_INSTALL_DIR = installDir();

	private static String installDir() {
		String dir = System.getProperty(INSTALL_DIR_PROPERTY);
		if (dir == null) {
			dir = System.getProperty(NODE_HOME_KEY);
		}
		if (dir == null) {
			dir = System.getenv(NODE_HOME_KEY);
		}
		if (dir == null) {
			dir = System.getProperty("user.dir");
		}
		return new File(dir).getAbsolutePath();
	}
}
