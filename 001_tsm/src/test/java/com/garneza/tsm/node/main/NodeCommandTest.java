/*
 * Sends a child node's remote commands the way the console does and checks the results end to end.
 * Class setup starts a manager and a child in this JVM on a broker at a free port, waits until the
 * child's echo component runs, then opens a console channel. Most tests go through send, which
 * splits a "|"-separated route and retries sends the rate limiter refuses. Others have the manager
 * push stored configuration, or start extra children in their own JVMs to see restart, exit and
 * upgrade end the process. Every test sets and then reads back its own values, so tests can run in
 * any order on the shared nodes.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.node.NodesTestSupport;
import com.garneza.tsm.node.TestComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.Counter;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeStatusMap;
import com.garneza.tsm.node.SegmentConfiguration;
import com.garneza.tsm.node.SegmentConfigurationImpl;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.RateExceededException;
import com.garneza.tsm.node.comm.RouteException;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.node.metadata.NodeConfigurationFormater;
import com.garneza.tsm.node.metadata.NodeConfigurationMetadata;
import com.garneza.tsm.node.support.GlobalProperty;
import com.garneza.tsm.resource.SystemDefinition;
import com.garneza.tsm.stub.NodeConsole;
import com.garneza.tsm.util.UUIDUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The remote-control commands of a child node, sent the console's way (NodeConsole: ChannelCenter over
 * jms_communication.xml on the nodes' channels) to a child of the shipped applicationContext.child.xml
 * (its flows given one test component, echo) registered with a manager of the shipped
 * applicationContext.manager.xml (its broker on a free port, the MariaDB store).
 */
public class NodeCommandTest {

	/**
	 * Timeout in ms for dispatches, awaits and process waits.
	 */
	static final long WAIT = 20000L;
	/**
	 * All ids share one random suffix per run. The port is kept as a string because it is only
	 * passed into settings pairs.
	 */
	static String managerId, childId, port, managerSettings;
	static GenericApplicationContext managerContext, childContext, consoleContext;
	static AutonomyNodeContainer manager;
	static NodeContainer child;
	static CommandChannel console;

	/** A remote service: a node shows online to its manager once it offers one. */
	public interface Echo {
		String echo(String text);
	}

	/** Answers "echo" and "gp" (a global property), counts the commands it took. */
	public static class EchoComponent extends TestComponent implements Echo {
		/**
		 * The command names this component answers; a console reaches one by prefixing the
		 * component id, as in "echo:echo".
		 */
		public EchoComponent() {
			commands = new String[] { "echo", "gp" };
		}

		public String echo(String text) {
			return text;
		}

		public void initialize() {
			// Offering a service is what makes the node show online to its manager.
			nodeContext.registService(Echo.class, this);
		}

		/**
		 * Every command adds 1 to the "commands" counter. "gp" returns the global property named
		 * by the payload; any other command returns "command:payload", so "echo" with "hi" gives
		 * "echo:hi".
		 */
		public Serializable onCommand(String command, Serializable obj, String[] route, CommandHandle handle) {
			nodeContext.getComponentStatusMap(id).addCounter("commands", 1);
			return command.equals("gp") ? (Serializable) nodeContext.getGlobalProperty((String) obj) : command + ":" + obj;
		}
	}

	@BeforeClass
	public static void startNodes() throws Exception {
		// An 8-character suffix: ids become "m"+s, "c"+s and "console"+s.
		String s = UUIDUtils.compressedUUID().substring(0, 8);
		managerId = "m" + s;
		childId = "c" + s;
		port = String.valueOf(CommTestSupport.freePort());
		managerSettings = NodesTestSupport.settings("manager.properties", "node.id", managerId, "broker.port", port);
		managerContext = NodesTestSupport.context("manager.settings", managerSettings, "classpath:applicationContext.manager.xml");
		manager = managerContext.getBean("nodeContainer", AutonomyNodeContainer.class);
		NodesTestSupport.run(manager);
		// The manager must be initialized before the child starts so the child can register with
		// it.
		await("manager started", () -> manager.isContainerInitialized());
		childContext = NodesTestSupport.context("child.settings", NodesTestSupport.settings("child.properties", "node.id", childId, "manager.id", managerId, "broker.port", port),
				"classpath:applicationContext.child.xml", "classpath:echo_child_flows.xml");
		child = childContext.getBean("nodeContainer", NodeContainer.class);
		NodesTestSupport.run(child);
		// Also waits for the echo component, so the first test's commands find it started.
		await("child started", () -> child.isContainerInitialized() && child.nodeStatusMap.getComponentStatusMap("echo").isStart());
		// The console connects to the manager's broker under an id of its own.
		consoleContext = NodeConsole.context("classpath:jms_communication.xml", managerSettings, "console" + s);
		console = NodeConsole.channel(NodeConsole.center(consoleContext), "BaseCommandChannel", "console" + s);
	}

	@AfterClass
	public static void stopNodes() {
		// Child first, so it does not lose its manager while still running.
		for (NodeContainer container : new NodeContainer[] { child, manager }) {
			if (container != null) container.shutdown();
		}
		for (GenericApplicationContext context : new GenericApplicationContext[] { consoleContext, childContext, managerContext }) {
			if (context != null) context.close();
		}
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		CommTestSupport.await(what, WAIT, condition);
	}

	/** The console's dispatch; a send the rate limiter refused (it can at a window's first ms) is sent again. */
	static Serializable send(String route, String command, Serializable payload) throws Exception {
		// Attempts 0 to 3: the fourth refusal is rethrown. The 2 ms sleep moves past the start of
		// a rate window. A route "m1|c1" is sent as ["m1", "c1"].
		for (int i = 0;; i++) {
			try {
				return console.dispatchCommand(route.split("\\|"), command, payload, WAIT);
			} catch (RateExceededException e) {
				if (i == 3) throw e;
				Thread.sleep(2L);
			}
		}
	}

	/** A segment whose configuration is a node configuration with this keep-alive and properties. */
	static ArrayList<SegmentConfiguration> segment(String name, int keepAlive, GlobalProperty... properties) {
		// One segment whose configuration carries only this keep-alive and these properties.
		NodeConfigurationFormater formater = new NodeConfigurationFormater();
		formater.setConfiguration(new NodeConfigurationMetadata());
		formater.getConfiguration().setKeepAlive(keepAlive);
		formater.getConfiguration().getProperties().addAll(Arrays.asList(properties));
		return new ArrayList<SegmentConfiguration>(Arrays.asList(new SegmentConfigurationImpl(name, formater)));
	}

	/** The keep-alive of the first segment of a node configuration or of a segment list. */
	@SuppressWarnings("unchecked")
	static int keepAlive(Object configuration) {
		// Accepts a node configuration, a component configuration or a bare segment list, and
		// reads the keep-alive from the first segment of any of them.
		List<SegmentConfiguration> segments = configuration instanceof NodeConfiguration ? ((NodeConfiguration) configuration).getSegments()
				: configuration instanceof ComponentConfiguration ? ((ComponentConfiguration) configuration).getSegments()
						: (List<SegmentConfiguration>) configuration;
		return ((NodeConfigurationFormater) segments.get(0).getConfiguration()).getConfiguration().getKeepAlive();
	}

	static boolean started() throws Exception {
		// Asks the child over the channel, so the answer reflects the remote state.
		return ((NodeStatusMap) send(childId, "node.get.sta", null)).getComponentStatusMap("echo").isStart();
	}

	@Test
	public void startStopStatusAndComponentCommands() throws Exception {
		// a component's own command, prefixed with its id, reaches it through its proxy
		assertEquals("echo:hi", send(childId, "echo:echo", "hi"));
		NodeStatusMap status = (NodeStatusMap) send(childId, "node.get.sta", null);
		assertTrue(status.getComponentStatusMap("echo").isStart());
		// At least 1 from the echo command sent just above.
		assertTrue(((Counter) status.getComponentStatusMap("echo").get("commands")).getCount() >= 1);
		// Stop and start answer null on success; started confirms each through a fresh status
		// query.
		assertNull(send(childId, "node.stop.comp", "echo"));
		assertFalse(started());
		assertNull(send(childId, "node.start.comp", "echo"));
		assertTrue(started());
		// an unknown component is refused, by id and by command prefix
		try {
			// The child's IllegalArgumentException comes back through dispatchCommand to the
			// caller.
			send(childId, "node.start.comp", "nosuch");
			fail("unknown component started");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
		}
		try {
			send(childId, "nosuch:echo", "hi");
			fail("unknown component answered");
		} catch (RouteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuch:echo"));
		}
		// routed through the manager
		assertEquals("echo:via", send(managerId + "|" + childId, "echo:echo", "via"));
		// to every node below the manager (the manager, which hears its own relay, answers with a route break)
		assertTrue(NodeConsole.replies(console, new String[] { managerId, "**" }, "echo:echo", "down", 3000L).contains("echo:down"));
	}

	@Test
	public void configurationCommands() throws Exception {
		NodeConfiguration configuration = (NodeConfiguration) send(childId, "node.get.cnf", null);
		assertEquals(childId, configuration.getId());
		// The flows of echo_child_flows.xml give the child exactly one component.
		assertEquals(Arrays.asList("echo"), new ArrayList<String>(configuration.getComponents().keySet()));
		assertEquals("System", configuration.getSegments().get(0).getName());

		ComponentConfiguration component = (ComponentConfiguration) send(childId, "comp.get.cnf", "echo");
		// The component's segments are replaced with one having keep-alive 11, then read back.
		component.setSegments(segment("S", 11));
		assertNull(send(childId, "comp.set.cnf", component));
		assertEquals(11, keepAlive(send(childId, "comp.get.cnf", "echo")));

		// the node's own configuration: segments only
		NodeConfiguration self = (NodeConfiguration) send(childId, "node.get.scnf", null);
		// The node's own configuration comes without components.
		assertTrue(self.getComponents() == null || self.getComponents().isEmpty());
		self.setSegments(segment("System", 7));
		assertNull(send(childId, "node.set.scnf", self));
		assertEquals(7, keepAlive(send(childId, "node.get.scnf", null)));

		// the whole configuration: node segments and components
		configuration = (NodeConfiguration) send(childId, "node.get.cnf", null);
		// Changes node segments and a component in one node.set.cnf; both values are read back.
		configuration.setSegments(segment("System", 9));
		configuration.getComponents().get("echo").setSegments(segment("S", 13));
		assertNull(send(childId, "node.set.cnf", configuration));
		configuration = (NodeConfiguration) send(childId, "node.get.cnf", null);
		assertEquals(9, keepAlive(configuration));
		assertEquals(13, keepAlive(configuration.getComponents().get("echo")));
	}

	@Test
	public void globalPropertiesKeepLocalPriority() throws Exception {
		NodeConfiguration self = (NodeConfiguration) send(childId, "node.get.scnf", null);
		// "own" is flagged true and "plain" false, which decides below whether a later remote
		// value may replace them.
		self.setSegments(segment("System", 5, new GlobalProperty("own", "local", true), new GlobalProperty("plain", "one", false)));
		assertNull(send(childId, "node.set.scnf", self));
		assertEquals("one", send(childId, "echo:gp", "plain"));
		ArrayList<GlobalProperty> properties = new ArrayList<GlobalProperty>(Arrays.asList(new GlobalProperty("own", "remote", false),
				new GlobalProperty("plain", "two", false), new GlobalProperty("added", "three", false)));
		// After this push "own" stays "local" while "plain" changes from "one" to "two" and
		// "added" is new.
		assertNull(send(childId, "node.set.gp", properties));
		assertEquals("local", send(childId, "echo:gp", "own"));
		assertEquals("two", send(childId, "echo:gp", "plain"));
		assertEquals("three", send(childId, "echo:gp", "added"));
	}

	@Test
	public void managerPushesConfigurationToTheChild() throws Exception {
		final NodeManager nodeManager = manager.getNodeManager();
		NodeFacade facade = managerContext.getBean("nodeFacade", NodeFacade.class);
		// Waits until the manager sees the child online before pushing to it.
		await("child online (keep-alive)", () -> nodeManager.isOnline(childId));

		// The manager's stored copy of the child's configuration; each push below sends that copy
		// after it is changed.
		NodeConfiguration stored = facade.getNodeConfiguration(childId, -1, null);
		stored.setSegments(segment("System", 21));
		facade.setNodeConfiguration(stored);
		nodeManager.setNodeSelfConfigurationToNode(childId);
		// The push takes effect asynchronously, so the value is polled until it reaches 21.
		await("node.set.scnf pushed", () -> keepAlive(send(childId, "node.get.scnf", null)) == 21);

		stored.getComponents().get("echo").setSegments(segment("S", 22));
		facade.setNodeConfiguration(stored);
		for (NodeComponent component : facade.getNodeComponents(childId)) {
			// The push takes the stored component record's id, not the component id "echo", hence
			// the search through the records.
			if (component.getComponentId().equals("echo")) nodeManager.setComponentConfigurationToNode(component.getId());
		}
		await("comp.set.cnf pushed", () -> keepAlive(send(childId, "comp.get.cnf", "echo")) == 22);

		stored.setSegments(segment("System", 23));
		facade.setNodeConfiguration(stored);
		nodeManager.setNodeConfigurationToNode(childId);
		await("node.set.cnf pushed", () -> keepAlive(send(childId, "node.get.cnf", null)) == 23);
	}

	@Test
	public void restartAndExitEndTheChildProcess() throws Exception {
		// Two extra children in their own JVMs, with ids "r"+childId and "x"+childId.
		Process restarted = startChild("r"), exited = startChild("x");
		try {
			// Both must answer before the commands, or the commands could be lost.
			awaitAnswer("r" + childId);
			awaitAnswer("x" + childId);
			// no reply: the node ends (a restart is left to whatever runs it)
			console.sendCommand(new String[] { "r" + childId }, "node.rst.node", null);
			assertTrue(restarted.waitFor(WAIT, TimeUnit.MILLISECONDS));
			// The exit status comes from the payload: 7 here.
			console.sendCommand(new String[] { "x" + childId }, "$node.exit.node", Integer.valueOf(7));
			assertTrue(exited.waitFor(WAIT, TimeUnit.MILLISECONDS));
			// A restart ends the process with status 1.
			assertEquals(1, restarted.exitValue());
			assertEquals(7, exited.exitValue());
		} finally {
			// Kills any process that did not end, so a failed test leaves none running.
			restarted.destroyForcibly();
			exited.destroyForcibly();
		}
	}

	@Test
	public void upgradeTakesThePatchTheCentralManagerNamesAndEndsTheChild() throws Throwable {
		// Driven by hand because the resource is needed by this test only.
		FtpTestServer ftp = new FtpTestServer();
		ftp.before();
		GenericApplicationContext centralContext = null;
		Process upgraded = null;
		try {
			// A known file content, so the copy found later can be compared.
			FileUtils.writeByteArrayToFile(new File(ftp.home, "patches/node-1.1.zip"), "patch".getBytes("UTF-8"));
			// the central manager above the nodes, the console's stand-in, names the patch
			String central = "central" + childId;
			centralContext = NodeConsole.context("classpath:jms_communication.xml",
					NodesTestSupport.settings("child.properties", "broker.port", port), central);
			// The central node answers with a comma-separated description of where to fetch the
			// patch: FTP host, port, user, password, folder, file name and encoding.
			NodeConsole.serve(NodeConsole.channel(NodeConsole.center(centralContext), "BaseCommandChannel", central),
					"host=127.0.0.1,port=" + ftp.port + ",user=" + FtpTestServer.USER + ",password=" + FtpTestServer.PASSWORD
							+ ",home=patches,patch=node-1.1.zip,encoding=UTF-8");
			File installDir = ftp.folder.newFolder("install");
			// The child's manager id is the central node, and its install folder is passed as a
			// JVM system property.
			upgraded = startChild("u", central, "-D" + SystemDefinition.INSTALL_DIR_PROPERTY + "=" + installDir);
			awaitAnswer("u" + childId);
			console.sendCommand(new String[] { "u" + childId }, "node.upg.node", null);
			assertTrue(upgraded.waitFor(WAIT, TimeUnit.MILLISECONDS));
			assertEquals(1, upgraded.exitValue());
			// The upgrade copies the named patch into nodepatch under the install folder before
			// the process ends with status 1.
			assertEquals("patch", FileUtils.readFileToString(new File(installDir, "nodepatch/node-1.1.zip"), "UTF-8"));
		} finally {
			if (upgraded != null) upgraded.destroyForcibly();
			if (centralContext != null) centralContext.close();
			ftp.after();
		}
	}

	/** A child of the shipped XML in a JVM of its own, started as NodeMain starts it. */
	static Process startChild(String prefix) throws Exception {
		return startChild(prefix, managerId);
	}

	static Process startChild(String prefix, String target, String... options) throws Exception {
		// The child's id is the prefix plus childId, and its manager is the given target.
		String settings = NodesTestSupport.settings("child.properties", "node.id", prefix + childId, "manager.id", target, "broker.port", port);
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Dchild.settings=" + settings, "-cp", System.getProperty("java.class.path")));
		// Extra options come before the main class, so they reach the JVM as its own options.
		command.addAll(Arrays.asList(options));
		command.addAll(Arrays.asList(NodeMain.class.getName(), "classpath:applicationContext.child.xml"));
		// Each child logs to its own file in the temp dir, named after its id.
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "child-" + prefix + childId + ".log")).start();
	}

	static void awaitAnswer(String nodeId) throws Exception {
		// The deadline is 2 * WAIT, 40 s. Each attempt waits up to 1 s, any failure is retried at
		// once, and the last exception is rethrown once time runs out.
		long deadline = System.currentTimeMillis() + 2 * WAIT;
		while (true) {
			try {
				console.dispatchCommand(new String[] { nodeId }, "node.get.sta", null, 1000L);
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > deadline) throw e;
			}
		}
	}
}
