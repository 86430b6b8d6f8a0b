package com.garneza.tsm.node.main;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.node.NodesTestSupport;
import com.garneza.tsm.node.TestComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeConfigurationImpl;
import com.garneza.tsm.node.NodeException;
import com.garneza.tsm.node.SegmentConfiguration;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.node.domain.ConnectPermission;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.node.metadata.NodeConfigurationFormater;
import com.garneza.tsm.node.metadata.NodeConfigurationMetadata;
import com.garneza.tsm.node.rmi.NodeRemoteServicesManager;
import com.garneza.tsm.node.rmi.NodeStatus;
import com.garneza.tsm.node.support.GlobalProperty;
import com.garneza.tsm.util.GlobalSwap;
import com.garneza.tsm.util.UUIDUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The manager node and its child nodes, each started the way NodeMain starts it, from its shipped
 * Spring XML: applicationContext.manager.xml (its broker on a free port, the MariaDB database of
 * manager.properties) and applicationContext.child.xml, through child_service.xml, which gives the
 * child a component offering a service (the manager lists only such nodes online), with the
 * configuration child_fast.xml (keep-alive every second, time sync every 3 seconds).
 */
public class ManagerChildTest {

	static final long WAIT = 20000L;
	/** The database keeps the nodes of earlier runs: this run's node ids start with RUN. */
	static final String RUN = "mc" + UUIDUtils.compressedUUID().substring(0, 6);
	static final String MANAGER = RUN + "m", STEADY = RUN + "s";
	static int port;
	static String managerSettings;
	static Started manager, steady;

	public interface Greeter {
		String greet(String name);
	}

	/** A component that offers the Greeter service. */
	public static class ServiceComponent extends TestComponent implements Greeter {
		public String greet(String name) {
			return "hello " + name;
		}

		static final java.util.concurrent.atomic.AtomicInteger initialized = new java.util.concurrent.atomic.AtomicInteger();

		public void initialize() {
			initialized.incrementAndGet();
			nodeContext.registService(Greeter.class, this);
		}
	}

	/** The context of a node's XML with its settings file (as -D{role}.settings), and its run thread. */
	static class Started {
		final ClassPathXmlApplicationContext context;
		final NodeContainer node;
		Thread thread;

		Started(String xml, String role, String settings) {
			System.setProperty(role + ".settings", settings);
			try {
				context = new ClassPathXmlApplicationContext(xml);
			} finally {
				System.clearProperty(role + ".settings");
			}
			node = context.getBean("nodeContainer", NodeContainer.class);
		}

		Started run() throws Exception {
			thread = new Thread(node.getId()) {
				public void run() {
					try {
						node.run();
					} catch (NodeException e) {
						throw new IllegalStateException(e);
					}
				}
			};
			thread.start();
			await(node.getId() + " started", () -> node.isContainerInitialized());
			return this;
		}

		void stop() throws InterruptedException {
			node.shutdown();
			if (thread != null)
				thread.join(WAIT);
			// as the end of its process would: another manager may start in this JVM
			if (node instanceof AutonomyNodeContainer)
				((AutonomyNodeContainer) node).getNodeManager().servicesManager.destroy();
			context.close();
		}
	}

	@BeforeClass
	public static void startManagerAndChild() throws Exception {
		port = CommTestSupport.freePort();
		managerSettings = settings("manager.properties", "node.id", MANAGER, "manager.keepaliveTimeout", "3",
				"manager.configurationCheckInterval", "1");
		// left by a manager of another test class that was not ended as above
		GlobalSwap.remove(NodeRemoteServicesManager.class.getName());
		manager = new Started("classpath:applicationContext.manager.xml", "manager", managerSettings).run();
		steady = child(STEADY);
	}

	@AfterClass
	public static void stopAll() throws InterruptedException {
		if (steady != null)
			steady.stop();
		if (manager != null)
			manager.stop();
	}

	/** A copy of a shipped settings file with this run's broker port and the given keys; its URL. */
	static String settings(String defaults, String... pairs) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("broker.port", String.valueOf(port)));
		all.addAll(Arrays.asList(pairs));
		return NodesTestSupport.settings(defaults, all.toArray(new String[0]));
	}

	/** A running child of this manager with the service component svc; later pairs override. */
	static Started child(String id, String... pairs) throws Exception {
		List<String> all = new ArrayList<String>(Arrays.asList("node.id", id, "manager.id", MANAGER,
				"child.registFile", "classpath:child_fast.xml", "child.component", "svc"));
		all.addAll(Arrays.asList(pairs));
		return new Started("classpath:child_service.xml", "child", settings("child.properties", all.toArray(new String[0]))).run();
	}

	static NodeManager nodeManager() {
		return ((AutonomyNodeContainer) manager.node).getNodeManager();
	}

	/** A command from the steady child to the manager, and its answer. */
	static Serializable ask(String command, Serializable object) throws CommunicationException {
		return steady.node.getBaseCommandChannel().dispatchCommand(new String[] { MANAGER }, command, object, WAIT);
	}

	static NodeConfigurationMetadata system(NodeConfiguration configuration) {
		for (SegmentConfiguration segment : configuration.getSegments())
			if (segment.getName().equals("System"))
				return ((NodeConfigurationFormater) segment.getConfiguration()).getConfiguration();
		throw new AssertionError("no System segment in " + configuration.getId());
	}

	static NodeStatus status(String id) {
		for (NodeStatus status : nodeManager().getAllOnlineNodeStatus())
			if (status.getId().equals(id))
				return status;
		return null;
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		await(what, WAIT, condition);
	}

	static void await(String what, long timeout, Callable<Boolean> condition) throws Exception {
		CommTestSupport.await(what, timeout, condition);
	}

	/** Fails as soon as the condition is false within the period. */
	static void holds(String what, long period, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + period;
		while (System.currentTimeMillis() < end) {
			assertTrue(what, condition.call());
			Thread.sleep(50L);
		}
	}

	@Test
	public void childRegistersThenTakesTheManagersCopyAndRegistersAgainWhenChanged() throws Exception {
		String id = RUN + "a";
		Started child = child(id);
		// node.get.reg found nothing, so node.reg.reg stored the child under the manager
		assertEquals(MANAGER, nodeManager().getNode(id).getParent().getId());
		NodeConfiguration stored = nodeManager().getNodeConfiguration(id, -1, null);
		assertEquals(Collections.singleton("svc"), stored.getComponents().keySet());
		assertEquals(1, system(stored).getKeepAlive());
		// the manager's copy changes: the restarted child takes it (node.get.reg), not its registFile
		system(stored).getProperties().add(new GlobalProperty("site", "lab", false));
		nodeManager().setNodeConfiguration(stored);
		child.stop();
		child = child(id);
		assertEquals("lab", child.node.nodeContext.getGlobalProperty("site"));
		child.stop();
		// another version and component: the child reports its version and registers again
		BlockingQueue<Serializable> reports = new LinkedBlockingQueue<Serializable>();
		CommandListener report = (command, obj, route, handle) -> {
			reports.add(obj);
			return null;
		};
		manager.node.getBaseCommandChannel().regist("#node.upt.ver", report);
		try {
			child = child(id, "node.version", "1.1", "child.component", "svc2");
		} finally {
			manager.node.getBaseCommandChannel().unregist("#node.upt.ver", report);
		}
		Map<?, ?> reported = (Map<?, ?>) reports.poll(WAIT, TimeUnit.MILLISECONDS);
		assertEquals(id + " 1.1", reported.get("id") + " " + reported.get("version"));
		// node.rreg.reg: the stored node follows the child, the component it lost marked deleted
		assertEquals("1.1", nodeManager().getNode(id).getVersion());
		Map<String, Boolean> deleted = new TreeMap<String, Boolean>();
		for (NodeComponent component : nodeManager().getNodeComponents(id))
			deleted.put(component.getComponentId(), component.isDeleted());
		assertEquals("{svc=true, svc2=false}", deleted.toString());
		child.stop();
	}

	@Test
	public void keepAlivesKeepTheChildOnlineUntilItStops() throws Exception {
		String id = RUN + "b";
		Started child = child(id);
		// online once it registered its services; its keep-alives bring its heartbeat data
		await(id + " heartbeat", () -> status(id) != null && status(id).getStatusMap() != null);
		assertEquals(id, status(id).getStatusMap().getNamespace());
		assertTrue(nodeManager().getAllOnlineNodes().contains(id));
		// keep-alives renew it past the keep-alive timeout (3 s) ...
		holds(id + " online", 4000L, () -> nodeManager().isOnline(id));
		child.stop();
		// ... and once they stop, it goes offline
		await(id + " offline", () -> !nodeManager().isOnline(id));
	}

	@Test
	public void timeSyncSetsTheChildClockToTheManagersEveryInterval() throws Exception {
		Started child = child(RUN + "c");
		// an hour off just after the configuration (time sync every 3 s) took effect
		child.node.timeService.revise(System.currentTimeMillis() - 3600000L);
		holds("no time sync before its interval", 1000L,
				() -> Math.abs(child.node.getNodeTime() - System.currentTimeMillis()) > 1800000L);
		await("clock synchronized", () -> Math.abs(child.node.getNodeTime() - System.currentTimeMillis()) < 1000L);
		child.stop();
	}

	@Test
	public void configurationSyncAddsAnUnknownNodeAndMarksWhatItNoLongerHas() throws Exception {
		String id = RUN + "x";
		NodeConfigurationImpl configuration = (NodeConfigurationImpl) steady.node.getConfiguration();
		configuration.setId(id);
		ask("node.syn.cnf", configuration);
		assertEquals(MANAGER, nodeManager().getNode(id).getParent().getId());
		assertEquals(1, nodeManager().getNodeComponents(id).size());
		configuration.setComponents(new HashMap<String, com.garneza.tsm.node.ComponentConfiguration>());
		configuration.setFlows(new LinkedList<com.garneza.tsm.node.FlowConfiguration>());
		ask("node.syn.cnf", configuration);
		for (NodeComponent component : nodeManager().getNodeComponents(id))
			assertTrue(component.getComponentId(), component.isDeleted());
	}

	@Test
	public void managerConfigurationIsReadFromTheDatabaseAndWrittenBackToItAndTheChildren() throws Exception {
		AutonomyNodeContainer container = (AutonomyNodeContainer) manager.node;
		await(STEADY + " online", () -> nodeManager().isOnline(STEADY));
		NodeConfiguration own = container.getRegistConfiguration();
		assertEquals(MANAGER, own.getId());
		NodeConfiguration child = null;
		for (NodeConfiguration node : own.getChildNodes())
			if (node.getId().equals(STEADY))
				child = node;
		system(child).getProperties().add(new GlobalProperty("zone", "z1", false));
		container.setConfiguration(own);
		// stored, and sent to the online child (node.set.cnf)
		List<String> names = new ArrayList<String>();
		for (GlobalProperty property : system(nodeManager().getNodeConfiguration(STEADY, -1, null)).getProperties())
			names.add(property.getName());
		assertTrue(names.toString(), names.contains("zone"));
		await("zone at " + STEADY, () -> "z1".equals(steady.node.nodeContext.getGlobalProperty("zone")));
	}

	@Test
	public void childComesBackOnlineWhenItsManagerRestarts() throws Exception {
		await(STEADY + " online", () -> nodeManager().isOnline(STEADY));
		int cycles = ServiceComponent.initialized.get();
		manager.stop();
		await(STEADY + " lost the broker", () -> !steady.node.getMessageDispatcher().isConnected());
		manager = new Started("classpath:applicationContext.manager.xml", "manager", managerSettings);
		await(STEADY + " reconnected", () -> steady.node.getMessageDispatcher().isConnected());
		manager.run();
		// the new manager knows of no node online until its superior.nty.ol makes the child register
		// its services again
		await(STEADY + " online again", () -> nodeManager().isOnline(STEADY));
		// the reconnect to its manager made the child run its configuration cycle again
		await(STEADY + " configured again", () -> ServiceComponent.initialized.get() > cycles
				&& steady.node.isContainerInitialized());
	}

	@Test
	public void managerWithASuperiorRegistersAgainWhenItsTreeChanges() throws Exception {
		String central = RUN + "z";
		// the central manager above it, a stand-in that lends the command channel of a child's XML
		Started standIn = new Started("classpath:child_service.xml", "child",
				settings("child.properties", "node.id", central, "manager.id", MANAGER, "child.component", "svc"));
		AutonomyNodeContainer container = (AutonomyNodeContainer) manager.node;
		try {
			CommandChannel channel = standIn.context.getBean("baseCommandChannel", CommandChannel.class);
			channel.initialize();
			BlockingQueue<NodeConfiguration> registered = new LinkedBlockingQueue<NodeConfiguration>();
			channel.regist("node.rreg.reg", (command, obj, route, handle) -> {
				registered.add((NodeConfiguration) obj);
				return null;
			});
			container.setTarget(central);
			container.setHasSuperior(true);
			// the tree below the manager changes: a child syncs a new node
			NodeConfigurationImpl added = (NodeConfigurationImpl) steady.node.getConfiguration();
			added.setId(RUN + "y");
			ask("node.syn.cnf", added);
			// within the check interval (1 s) the manager registers its configuration again
			List<String> children = new ArrayList<String>();
			while (!children.contains(added.getId())) {
				NodeConfiguration configuration = registered.poll(WAIT, TimeUnit.MILLISECONDS);
				assertNotNull("no node.rreg.reg with " + added.getId(), configuration);
				assertEquals(MANAGER, configuration.getId());
				children.clear();
				for (NodeConfiguration node : configuration.getChildNodes())
					children.add(node.getId());
			}
			await("re-registration done", () -> !container.getConfigurationHelper().isModified());
		} finally {
			container.setHasSuperior(false);
			standIn.context.close();
		}
	}

	@Test
	public void childAsksItsWorkStatusFromItsConnectPermission() throws Exception {
		assertEquals("node.worksta.grey", ask("#node.get.worksta", null));
		nodeManager().updateNodeConnectPermission(STEADY, ConnectPermission.CP_WORK);
		try {
			assertEquals("node.worksta.white", ask("#node.get.worksta", null));
		} finally {
			nodeManager().updateNodeConnectPermission(STEADY, ConnectPermission.CP_CTRL);
		}
	}

	@Test
	public void droppingTheSegmentForeignKeysClosesItsConnection() throws Exception {
		DataSource dataSource = manager.context.getBean("dataSource", DataSource.class);
		int before = connections(dataSource);
		for (int i = 0; i < 5; i++)
			nodeManager().checkAndDeleteNodeSegmentFk();
		// soon: a leaked connection closes only once collected
		await("connections closed", 2000L, () -> connections(dataSource) < before + 3);
	}

	/** The database connections of its user. */
	static int connections(DataSource dataSource) throws Exception {
		try (Connection connection = dataSource.getConnection();
				ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
