package com.garneza.tsm.node;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.node.main.AutonomyNodeContainer;
import com.garneza.tsm.node.main.ChannelCenter;
import com.garneza.tsm.node.main.NodeContainer;
import com.garneza.tsm.node.rmi.NodeRemoteServicesManager;
import com.garneza.tsm.node.rmi.NodeRemoteServicesProxy;
import com.garneza.tsm.util.GlobalSwap;
import com.garneza.tsm.util.UUIDUtils;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A manager of the shipped applicationContext.manager.xml (its broker on a free port, the MariaDB
 * store) and a child of applicationContext.child.xml (its flows and registFile from the test's
 * XML), run in this JVM as NodeMain runs them; the program keeps one node per JVM in GlobalSwap, so
 * the child starts as in its own process (no container published yet).
 */
public class NodesTestSupport {
	public static final long WAIT = 15000L;
	public final String managerId, childId, managerSettings;
	public GenericApplicationContext managerContext, childContext;
	public AutonomyNodeContainer manager;
	public NodeContainer child;

	public NodesTestSupport(String childXml, String... childSettings) throws Exception {
		String s = UUIDUtils.compressedUUID().substring(0, 8);
		managerId = "m" + s;
		childId = "c" + s;
		String port = String.valueOf(CommTestSupport.freePort());
		for (Class<?> c : new Class<?>[] { NodeContainer.class, ChannelCenter.class, NodeRemoteServicesProxy.class })
			GlobalSwap.remove(c.getName());
		destroyServicesManager();
		managerSettings = settings("manager.properties", "node.id", managerId, "broker.port", port, "manager.keepaliveTimeout", "3");
		managerContext = context("manager.settings", managerSettings, "classpath:applicationContext.manager.xml");
		manager = managerContext.getBean("nodeContainer", AutonomyNodeContainer.class);
		run(manager);
		await("manager started", () -> manager.isContainerInitialized());
		beforeChild();
		GlobalSwap.remove(NodeContainer.class.getName());
		String[] pairs = { "node.id", childId, "manager.id", managerId, "broker.port", port };
		String[] all = new String[pairs.length + childSettings.length];
		System.arraycopy(pairs, 0, all, 0, pairs.length);
		System.arraycopy(childSettings, 0, all, pairs.length, childSettings.length);
		childContext = context("child.settings", settings("child.properties", all), "classpath:applicationContext.child.xml", childXml);
		child = childContext.getBean("nodeContainer", NodeContainer.class);
		run(child);
		await("child started", () -> child.isContainerInitialized());
	}

	/** Runs once the manager (and its broker) runs, before the child starts. */
	protected void beforeChild() throws Exception {
	}

	public void stop() {
		for (NodeContainer container : new NodeContainer[] { child, manager })
			if (container != null)
				container.shutdown();
		for (GenericApplicationContext context : new GenericApplicationContext[] { childContext, managerContext })
			if (context != null)
				context.close();
		// nothing in the manager node destroys its NodeRemoteServicesManager
		destroyServicesManager();
	}

	private static void destroyServicesManager() {
		Object servicesManager = GlobalSwap.get(NodeRemoteServicesManager.class.getName());
		if (servicesManager != null)
			((NodeRemoteServicesManager) servicesManager).destroy();
	}

	/** A copy of a shipped settings file with some keys changed; its file: URL. */
	public static String settings(String name, String... pairs) throws Exception {
		Properties properties = new Properties();
		InputStream is = NodesTestSupport.class.getClassLoader().getResourceAsStream(name);
		try {
			properties.load(is);
		} finally {
			is.close();
		}
		for (int i = 0; i < pairs.length; i += 2)
			properties.setProperty(pairs[i], pairs[i + 1]);
		return "file:" + CommTestSupport.propertiesFile(properties).getPath();
	}

	/** A node's context, its settings named by the system property its XML reads. */
	public static GenericApplicationContext context(String property, String settings, String... xmls) {
		System.setProperty(property, settings);
		try {
			GenericApplicationContext context = new GenericApplicationContext();
			new XmlBeanDefinitionReader(context).loadBeanDefinitions(xmls);
			context.refresh();
			return context;
		} finally {
			System.clearProperty(property);
		}
	}

	/** Runs the container on a daemon thread, as NodeMain runs it on its main thread. */
	public static void run(final NodeContainer container) {
		Thread thread = new Thread(() -> {
			try {
				container.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "node-" + container.getId());
		thread.setDaemon(true);
		thread.start();
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		CommTestSupport.await(what, WAIT, condition);
	}
}
