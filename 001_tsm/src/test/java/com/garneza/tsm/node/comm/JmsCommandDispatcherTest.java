package com.garneza.tsm.node.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.MessageDispatcher;
import com.garneza.tsm.comm.MessageObject;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Command routing of JmsCommandDispatcher between four nodes, each on its own messaging context of
 * the shipped jms_communication.xml against one embedded broker: T (local channel Up), M (superior
 * Up, local Down), C (superior Down, local Leaf) and G (superior Leaf). A node hears on its local
 * channel what is addressed to "." or to itself, and on its superior channel what is addressed to
 * itself or to "*".
 */
public class JmsCommandDispatcherTest extends CommTestSupport {

	private int port;
	private final List<GenericApplicationContext> contexts = new LinkedList<GenericApplicationContext>();
	private final Map<String, JmsCommandDispatcher> nodes = new HashMap<String, JmsCommandDispatcher>();
	/** "node command payload route" of every command a node's listener took */
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	@Before
	public void startNodes() throws Exception {
		port = freePort();
		startBroker(port);
		node("T", null, "Up");
		node("M", "Up", "Down");
		node("C", "Down", "Leaf");
		node("G", "Leaf", null);
	}

	@After
	public void stopNodes() {
		for (GenericApplicationContext context : contexts) {
			context.close();
		}
	}

	private JmsCommandDispatcher node(final String id, String superior, String local) throws Exception {
		String config = resource("node_routing.xml").replace("${port}", String.valueOf(port));
		for (String channel : new String[] { "Up", "Down", "Leaf" }) {
			String selector = channel.equals(local) ? "MDNd IN ('.','" + id + "')"
					: channel.equals(superior) ? "MDNd IN ('*','" + id + "')" : "MDNd = '-'";
			config = config.replace("${" + channel + "}", selector);
		}
		File file = writeTemp(".xml", config);
		GenericApplicationContext context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:jms_communication.xml");
		context.getBeanDefinition("messageChannelsManager").getPropertyValues().add("configurationFile", file.getPath());
		context.refresh();
		contexts.add(context);
		JmsCommandDispatcher dispatcher = new JmsCommandDispatcher();
		dispatcher.setNodeId(id);
		dispatcher.setMessageDispatcher(context.getBean("messageDispatcher", MessageDispatcher.class));
		if (superior != null) dispatcher.setSuperiorCommandChannel(superior);
		if (local != null) dispatcher.setLocalCommandChannel(local);
		dispatcher.initialize();
		dispatcher.regist(new String[] { "ask", id.toLowerCase() + ".only", "x.monitor" }, new CommandListener() {
			public Serializable onCommand(String command, Serializable obj, String[] route, CommandHandle handle) {
				String seen = id + " " + command + " " + obj + " " + NodeMessageObject.route2String(route);
				heard.add(seen);
				return seen;
			}
		});
		nodes.put(id, dispatcher);
		return dispatcher;
	}

	private Serializable ask(String from, String route, String command) throws Exception {
		return nodes.get(from).dispatchCommand(NodeMessageObject.string2Route(route), command, "p", WAIT);
	}

	@Test
	public void addressesAChildTheParentItselfAndRelaysDown() throws Exception {
		// a node id on the local channel: the child takes it from its superior, route ends with its id
		assertEquals("C ask p M|C", ask("M", "C", "ask"));
		// "..": up to the superior; "." the node itself
		assertEquals("M ask p C|M", ask("C", "..", "ask"));
		assertEquals("M ask p M|M", ask("M", ".", "ask"));
		// a node id path: M relays T's command to C, and C's reply finds its way back to T
		assertEquals("C ask p T|M|C", ask("T", "M|C", "ask"));
		assertEquals("G ask p T|M|C|G", ask("T", "M|C|G", "ask"));
		// a command the addressed node does not take breaks the route: the error comes back
		try {
			ask("M", "C", "t.only");
			fail("an unknown command must come back as a route error");
		} catch (RouteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Reporter is C"));
		}
		// no superior channel: ".." can not be sent
		try {
			ask("T", "..", "ask");
			fail("T has no superior");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Superior command channel is null"));
		}
	}

	@Test
	public void upBroadcastClimbsToTheFirstNodeTakingTheCommand() throws Exception {
		// neither C nor M takes t.only: each relays it up, T answers, the reply walks back down to G
		assertEquals("T t.only p G|C|M|T", ask("G", "...", "t.only"));
		// M takes "ask" itself, the relay stops there
		assertEquals("M ask p C|M", ask("C", "...", "ask"));
	}

	@Test
	public void broadcastsReachChildrenAndDownBroadcastIsRelayedUnlessBroken() throws Exception {
		// "*": every direct child, not relayed further
		nodes.get("T").sendCommand(new String[] { "*" }, "ask", "star");
		assertEquals("M ask star T|M", next(heard));
		// "**": relayed down the whole tree
		nodes.get("T").sendCommand(new String[] { "**" }, "ask", "all");
		List<String> got = new LinkedList<String>();
		for (int i = 0; i < 3; i++) got.add(next(heard));
		assertTrue(got.toString(), got.contains("M ask all T|M") && got.contains("C ask all T|M|C") && got.contains("G ask all T|M|C|G"));
		assertTrue("'*' must not go past M: " + heard, heard.isEmpty());

		nodes.get("C").setBreakBroadcast(true);
		nodes.get("T").sendCommand(new String[] { "**" }, "ask", "cut");
		got.clear();
		got.add(next(heard));
		got.add(next(heard));
		assertTrue(got.toString(), got.contains("M ask cut T|M") && got.contains("C ask cut T|M|C"));
		// a round trip to G after C took the broadcast: G got nothing of it
		assertEquals("G ask p T|M|C|G", ask("T", "M|C|G", "ask"));
		assertEquals("G ask p T|M|C|G", next(heard));
		assertTrue(heard.toString(), heard.isEmpty());
	}

	@Test
	public void rateLimitSparesMonitorCommands() throws Exception {
		JmsCommandDispatcher m = nodes.get("M");
		m.setLocalChannelRate(1);
		int sent = 0;
		try {
			for (; sent < 50; sent++) {
				m.sendCommand(new String[] { "C" }, "ask", "burst");
			}
			fail("50 commands at once passed a rate of 1 per second");
		} catch (RateExceededException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Down") && sent >= 1);
		}
		// the bucket is empty, yet a monitor command still passes
		assertEquals("C x.monitor p M|C", ask("M", "C", "x.monitor"));
	}

	@Test
	public void invalidCommandGoesToTheListener() throws Exception {
		final BlockingQueue<Map<String, Serializable>> invalid = new LinkedBlockingQueue<Map<String, Serializable>>();
		InvalidCommandListener listener = new InvalidCommandListener() {
			public void onCommand(Serializable object, Map<String, Serializable> properties) {
				invalid.add(properties);
			}
		};
		assertEquals(null, nodes.get("C").setInvalidCommandListener(listener));
		// no route (MRt): invalid
		MessageObject mo = new MessageObject();
		mo.setMessageName("ask");
		mo.setProperty("MDNd", "C");
		mo.setObject("bare");
		nodes.get("M").getMessageDispatcher().send("Down", mo);
		assertEquals("C", next(invalid).get("MDNd"));
		assertFalse(heard.toString(), heard.contains("C ask bare C"));
	}
}
