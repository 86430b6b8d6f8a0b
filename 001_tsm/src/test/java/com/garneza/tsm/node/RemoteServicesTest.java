/*
 * Starts one manager and one child for the whole class, and every test shares the static nodes and
 * nodeManager. Setup waits until the manager can look up Echo, so each test begins with the
 * child's services already visible there. Tests run in name order. The a and b tests need the
 * child alive with both services. The c test unregisters Echo and shuts the child down, and
 * nothing restarts it, so it must run last. Each greeting carries the child's node id, so an
 * answer that matches shows the call really ran in the child.
 */
package com.garneza.tsm.node;

import static com.garneza.tsm.node.NodesTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garneza.tsm.node.main.NodeManager;
import com.garneza.tsm.node.rmi.NodeRemoteServiceLocator;
import com.garneza.tsm.node.rmi.NodeStatus;
import com.garneza.tsm.node.rmi.ServiceLocator;
import com.garneza.tsm.node.rmi.selector.AbstractServiceSupplierSelector;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Remote services between a manager and a child of the shipped XMLs (NodesTestSupport): the
 * child's component registers services, the child publishes them to the manager, the manager
 * (NodeRemoteServicesManager, ServiceLocator) and the child (its NodeRemoteServicesProxy) look them
 * up and call them, callbacks cross back, services and lapsed nodes drop out of the registry. The
 * services, the callback and the component sit outside com.garneza.tsm.node.rmi, as a user's do.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteServicesTest {

	public interface Greeter {
		String greet(String name);

		void greetLater(String name, Recorder recorder);

		void nullBack(Recorder recorder);
	}

	public interface Echo {
		Object echo(Object o);
	}

	/** A callback handed over with delegate(...); nested, so its canonical name is not its class name. */
	public static class Recorder {
		/**
		 * A thread-safe list, so callbacks added by whichever thread delivers them are seen by the
		 * asserting test thread.
		 */
		public final List<String> texts = new CopyOnWriteArrayList<String>();

		public void done(String text) {
			texts.add(text);
		}
	}

	/** Registers Greeter and Echo through its NodeContext when it is initialized. */
	public static class GreeterComponent extends TestComponent {
		public void initialize() {
			nodeContext.registService(Greeter.class, new Greeter() {
				public String greet(String name) {
					// The node id shows which node served the call. Java string concatenation
					// turns a null name into "null", giving "hello null from <id>", which the
					// null-argument test expects.
					return "hello " + name + " from " + nodeContext.getId();
				}

				public void greetLater(String name, Recorder recorder) {
					recorder.done("hello " + name);
				}

				public void nullBack(Recorder recorder) {
					// Sends a null back through the callback, so a test can check that null
					// survives the return trip.
					recorder.done(null);
				}
			});
			nodeContext.registService(Echo.class, (Echo) o -> o);
		}

		public void sendEvent(Map<String, Object> event) throws Exception {
			// EventsTest uses this to push a component's event, sent to "." on AuditChannel, out
			// to a watcher.
			nodeContext.getEventDispatcher("AuditChannel").send(".", event);
		}

		public void unregistEcho() {
			// Lets the c test watch Echo disappear from the manager's registry while Greeter
			// stays.
			nodeContext.unregistService(Echo.class);
		}
	}

	/** Picks the supplier whose node id is the factor. */
	static class ById extends AbstractServiceSupplierSelector {
		private Object id;

		/**
		 * Returns the first supplier, in list order, whose id equals the factor, and stores it in
		 * selectedNode so getSelectedNode can report it. Returns null when none matches.
		 */
		public NodeStatus select(List<NodeStatus> suppliers) {
			for (NodeStatus supplier : suppliers)
				if (supplier.getId().equals(id))
					return selectedNode = supplier;
			return null;
		}

		public void setFactor(Object factor) {
			id = factor;
		}
	}

	static NodesTestSupport nodes;
	static NodeManager nodeManager;

	@BeforeClass
	public static void startNodes() throws Exception {
		// The key/value pairs after the XML override keys of child.properties. Here
		// child.registFile points the child at its configuration file.
		nodes = new NodesTestSupport("classpath:greeter_child.xml", "child.registFile", "classpath:greeter_child_configuration.xml");
		nodeManager = nodes.managerContext.getBean("nodeManager", NodeManager.class);
		await("services published", () -> nodeManager.lookup(Echo.class) != null);
	}

	@AfterClass
	public static void stopNodes() {
		// nodes is still null if the constructor failed, and then there is nothing to stop.
		if (nodes != null)
			nodes.stop();
	}

	@Test
	public void a_theManagerLooksUpAndCallsTheChildsServices() throws Exception {
		String from = "hello x from " + nodes.childId;
		NodeRemoteServiceLocator locator = ServiceLocator.createInstance();
		assertEquals(from, ((Greeter) locator.lookup(Greeter.class)).greet("x"));
		ById selector = new ById();
		selector.setFactor(nodes.childId);
		assertEquals(from, ((Greeter) locator.lookup(Greeter.class, selector)).greet("x"));
		// The selector remembers its pick, so the test can check that it chose the child.
		assertEquals(nodes.childId, selector.getSelectedNode().getId());
		assertEquals(from, ((Greeter) locator.lookup(Greeter.class, nodes.childId, 5)).greet("x"));
		// An unknown node id yields null rather than a proxy.
		assertNull(locator.lookup(Greeter.class, "nosuch"));
		// The bound proxy is called twice, showing it keeps working after its first call.
		Greeter bound = (Greeter) locator.lookupAndBind(Greeter.class, selector, 5);
		assertEquals(from, bound.greet("x"));
		assertEquals(from, bound.greet("x"));
		assertEquals(nodes.childId, locator.select(Greeter.class, null).getId());
		// Echo hands its argument straight back, so the 3 sent returns as an equal Integer.
		assertEquals(3, ((Echo) locator.lookup(Echo.class)).echo(3));
		assertTrue(nodeManager.isOnline(nodes.childId));

		// a callback goes to the child as a reference and is called back across the nodes
		Recorder recorder = new Recorder();
		((Greeter) locator.lookup(Greeter.class)).greetLater("back", (Recorder) locator.delegate(recorder));
		// The text lands in this JVM's recorder, so the child's greetLater reached it back through
		// the delegate.
		assertEquals("[hello back]", recorder.texts.toString());
	}

	@Test
	public void b_theChildLooksUpAndCallsThroughItsProxy() throws Exception {
		// On the child side, lookups go through the remoteServicesProxy bean instead of
		// ServiceLocator.
		NodeRemoteServiceLocator proxy = nodes.childContext.getBean("remoteServicesProxy", NodeRemoteServiceLocator.class);
		assertEquals("hello y from " + nodes.childId, ((Greeter) proxy.lookup(Greeter.class)).greet("y"));
		assertEquals("hello y from " + nodes.childId, ((Greeter) proxy.lookup(Greeter.class, nodes.childId)).greet("y"));
		// No node registered Runnable, so the lookup answers null.
		assertNull(proxy.lookup(Runnable.class));
		Recorder recorder = new Recorder();
		((Greeter) proxy.lookupAndBind(Greeter.class, null)).greetLater("again", (Recorder) proxy.delegate(recorder));
		assertEquals("[hello again]", recorder.texts.toString());
	}

	@Test
	public void b_nullArgumentsCrossTheNodes() throws Exception {
		NodeRemoteServiceLocator locator = ServiceLocator.createInstance();
		NodeRemoteServiceLocator proxy = nodes.childContext.getBean("remoteServicesProxy", NodeRemoteServiceLocator.class);
		Greeter fromManager = (Greeter) locator.lookup(Greeter.class);
		Greeter fromChild = (Greeter) proxy.lookup(Greeter.class);
		// The anonymous Greeter's class name, GreeterComponent$1, begins with the component's
		// class name, and the assertion expects the proxy's toString to begin with it.
		assertTrue(fromManager.toString().startsWith(GreeterComponent.class.getName()));
		assertEquals("hello null from " + nodes.childId, fromManager.greet(null));
		assertEquals("hello null from " + nodes.childId, fromChild.greet(null));
		Recorder recorder = new Recorder();
		fromManager.nullBack((Recorder) locator.delegate(recorder));
		fromChild.nullBack((Recorder) proxy.delegate(recorder));
		// One recorder takes both callbacks, one through the manager and one through the child's
		// proxy, so it holds two nulls.
		assertEquals("[null, null]", recorder.texts.toString());
	}

	@Test
	public void c_unregistedServicesAndLapsedNodesDropOut() throws Exception {
		((GreeterComponent) nodes.childContext.getBean("greeter")).unregistEcho();
		// The manager's registry is polled, because the removal reaches it only some time later.
		await("Echo unregisted", () -> nodeManager.lookup(Echo.class) == null);
		assertTrue(nodeManager.lookup(Greeter.class) != null);

		nodes.child.shutdown();
		// NodesTestSupport sets manager.keepaliveTimeout to 3, so the shut-down child drops
		// offline shortly afterwards.
		await("child's keep-alive lapsed", () -> !nodeManager.isOnline(nodes.childId));
		// With its only supplier offline, Greeter can no longer be found.
		assertNull(nodeManager.lookup(Greeter.class));
		assertFalse(nodeManager.getAllOnlineNodes().contains(nodes.childId));
	}
}
