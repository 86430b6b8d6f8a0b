/*
 * Boots a node from its home directory. A static block extends java.library.path with the home's
 * nativelib folder. init() loads the Spring XML there, works out which kind of node it describes,
 * starts any NodeContainer on its own thread and waits for it, then loads the node properties
 * bundle. The identity getters read from that bundle, so they need init() first. destroy() stops
 * the container thread and then closes the Spring context.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.NodeException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class NodeSpringContainer {

	public enum NodeConfigType {
		Autonomy, Normal, Lite
	}

	private static Logger logger = LoggerFactory.getLogger(NodeSpringContainer.class);

	public static final String SPRING_XML_PATH = File.separator + "spring" + File.separator + "node.xml";
	
	public static final String GARNEZA_TSM_NODE_ID = "garneza.tsm.node.id";
	public static final String GARNEZA_TSM_NODE_NAME = "garneza.tsm.node.name";
	public static final String GARNEZA_TSM_NODE_TYPE = "garneza.tsm.node.type";
	public static final String GARNEZA_TSM_NODE_VERSION = "garneza.tsm.node.version";

	private FileSystemXmlApplicationContext appContext;
	private NodeContainerThread nodeContainerThread;
	private NodeConfigType configType;
	private ResourceBundle bundle;
	
	static {
		// Runs once at class load, before any instance exists. An existing path is kept, and the
		// home's nativelib folder is appended after a path separator.
		String key = "java.library.path";
		StringBuilder stringBuilder = new StringBuilder();
		if (System.getProperty("java.library.path") != null) {
			stringBuilder.append(System.getProperty("java.library.path"));
			stringBuilder.append(File.pathSeparator);
		}
		String nativelibPath = NodeHomeHelper.getHomePath() + File.separator + "nativelib";
		stringBuilder.append(nativelibPath);
		System.setProperty(key, stringBuilder.toString());
		if (logger.isDebugEnabled())
			logger.debug("append " + nativelibPath + " to java.library.path");
	}

	public NodeConfigType getConfigType() {
		return configType;
	}
	
	/**
	 * Its interrupt also shuts the container down, so destroy() stops the container even if run()
	 * never checks the interrupt flag.
	 */
	private class NodeContainerThread extends Thread {
		
		private NodeContainer nodeContainer;
		
		private NodeContainerThread(NodeContainer nodeContainer) {
			this.nodeContainer = nodeContainer;
		}
		
		@Override
		public void run() {
			try {
				nodeContainer.run();
			} catch (NodeException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void interrupt() {
			super.interrupt();
			nodeContainer.shutdown();
		}
		
	}
	
	/**
	 * Type detection runs in order and the last match wins: Autonomy for an AutonomyNodeContainer,
	 * Normal for any other container, then Lite whenever a channelCenter bean exists, even
	 * alongside a container. A missing bean is ignored, and when neither bean exists configType
	 * stays null.
	 */
	public void init() {
		appContext = new FileSystemXmlApplicationContext("file:" + NodeHomeHelper.getHomePath() + SPRING_XML_PATH);
	
		NodeContainer nodeContainer = null;
		try {
			nodeContainer = (NodeContainer) getBean("nodeContainer");
			if (nodeContainer instanceof AutonomyNodeContainer) {
				configType = NodeConfigType.Autonomy;
			}
			else if (nodeContainer instanceof NodeContainer) {
				configType = NodeConfigType.Normal;
			}
		}
		catch(NoSuchBeanDefinitionException e) {
			
		}
		
		try {
			ChannelCenter channelCenter = (ChannelCenter) getBean("channelCenter");
			configType = NodeConfigType.Lite;
		}
		catch(NoSuchBeanDefinitionException e) {
			
		}
		
		if (nodeContainer != null) {
			nodeContainerThread = new NodeContainerThread(nodeContainer);
			nodeContainerThread.start();
			// init() blocks here with no time limit, checking every 500 ms until the container
			// reports it is initialized or its thread ends. An interrupt is printed and polling continues.
			while (true) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (nodeContainer.isContainerInitialized() || !nodeContainerThread.isAlive()) {
					break;
				}
			}
		}
		
		// The bundle with base name node is searched in the home directory itself, through a class
		// loader rooted there, so its default-locale variants are found there rather than on the
		// application classpath.
		File file = new File(NodeHomeHelper.getHomePath());
	    URLClassLoader loader = null;
	    URL[] urls = null;
	    try {
            urls = new URL[] { file.toURI().toURL() };
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        loader = new URLClassLoader(urls);
		bundle = ResourceBundle.getBundle("node", Locale.getDefault(), loader);
	}
	
	public String getNodeId() {
		return bundle.getString(GARNEZA_TSM_NODE_ID);
	}
	
	public String getNodeName() {
		return bundle.getString(GARNEZA_TSM_NODE_NAME);
	}
	
	public String getNodeType() {
		return bundle.getString(GARNEZA_TSM_NODE_TYPE);
	}

	public String getNodeVersion() {
		return bundle.getString(GARNEZA_TSM_NODE_VERSION);
	}
	
	public void destroy() {
		if (nodeContainerThread != null) {
			nodeContainerThread.interrupt();
		}
		if (appContext != null) {
			appContext.destroy();
		}
	}
	
	/**
	 * Before init() this throws instead of returning null, and getBean relies on that.
	 */
	public ApplicationContext getAppContext() {
		if (appContext == null) {
			throw new IllegalArgumentException("The container not init!");
		}
		return appContext;
	}
	
	public Object getBean(String name) {
		return getAppContext().getBean(name);
	}

}
