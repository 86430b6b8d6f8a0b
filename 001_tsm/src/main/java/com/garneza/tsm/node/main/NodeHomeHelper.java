/*
 * Finds the node home directory from the TNODE_HOME system property, falling back to the
 * TNODE_HOME environment variable, and checks it once when the class loads. As a Spring
 * placeholder configurer it reads node.properties from that directory and adds the home path as
 * garneza.tsm.node.home.
 */
package com.garneza.tsm.node.main;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;

public class NodeHomeHelper extends PropertyPlaceholderConfigurer implements InitializingBean {

	public static final String NODE_HOME_SYS_ENV_KEY = "TNODE_HOME";
	public static final String NODE_HOME_SPRING_PROP_KEY = "garneza.tsm.node.home";
	public static final String NODE_HOME_PROR_FILE_NAME = "node.properties";

	private static final String HOME_PATH;
	private static final String HOME_PROP_PATH;
	static {
		String home = System.getProperty(NODE_HOME_SYS_ENV_KEY);
		if (home == null) {
			home = System.getenv(NODE_HOME_SYS_ENV_KEY);
		}
		if (home == null) {
			throw new IllegalArgumentException("Please set TsmNode's home directory!"
					+ " (sys-env{" + NODE_HOME_SYS_ENV_KEY + "} or"
					+ " jvm-opt{-D" + NODE_HOME_SYS_ENV_KEY + "})");
		}
		File file = new File(home);
		if (!file.exists()) {
			throw new IllegalArgumentException("The home directory is not exists! (" + home + ")");
		}
		if (!file.isDirectory()) {
			throw new IllegalArgumentException("The \"" + home + "\" is not directory!");
		}
		// A relative home is resolved against the working directory and stored absolute.
		home = file.getAbsolutePath();
		HOME_PATH = home;
		HOME_PROP_PATH = HOME_PATH + File.separator + NODE_HOME_PROR_FILE_NAME;
	}

	public static String getHomePath() {
		return HOME_PATH;
	}

	public static String getHomePropPath() {
		return HOME_PROP_PATH;
	}

	/**
	 * 加入节点主目录属性
	 */
	@Override
	protected void loadProperties(Properties props) throws IOException {
		super.loadProperties(props);
		// This is set after the file is loaded, so it overrides any garneza.tsm.node.home entry in
		// node.properties.
		props.setProperty(NODE_HOME_SPRING_PROP_KEY, getHomePath());
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// The single location set here replaces any locations configured on the bean.
		this.setLocation(new FileSystemResource(getHomePropPath()));
	}

}
