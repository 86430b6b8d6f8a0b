/*
 * Integration tests for the node store, driven through the NodeFacade bean of a Spring context
 * built from node_facade.xml. Hibernate messages at ERROR level are captured while that context
 * starts, and one test checks them. Before each test a fresh root node with a random
 * eight-character prefix is set up through NodeInitializer, so node ids never collide with data
 * left by earlier runs. The static builders config and system produce configuration trees in which
 * each component carries its own segment and one flow chains the components. The static readers
 * property, steps and ids turn the stored results into values that can be compared directly.
 */
package com.garneza.tsm.node.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.ComponentConfigurationImpl;
import com.garneza.tsm.node.ComponentStepEntry;
import com.garneza.tsm.node.ComponentStepEntryImpl;
import com.garneza.tsm.node.FlowConfiguration;
import com.garneza.tsm.node.FlowConfigurationImpl;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeConfigurationImpl;
import com.garneza.tsm.node.SegmentConfiguration;
import com.garneza.tsm.node.SegmentConfigurationImpl;
import com.garneza.tsm.node.dao.NodeInitializer;
import com.garneza.tsm.node.domain.ConnectPermission;
import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.node.domain.NodeFlow;
import com.garneza.tsm.node.domain.NodeSegment;
import com.garneza.tsm.node.metadata.NodeConfigurationFormater;
import com.garneza.tsm.node.metadata.NodeConfigurationMetadata;
import com.garneza.tsm.node.support.GlobalProperty;
import com.garneza.tsm.ui.page.PageBean;
import com.garneza.tsm.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The manager's node store through NodeFacade (NodeFacadeImpl, the JPA DAOs, NodeHelper) on the
 * MariaDB database. Every test works under a root node of its own.
 */
public class NodeFacadeTest {

	/**
	 * Shared by every test: built once in open and closed once in close.
	 */
	private static ClassPathXmlApplicationContext context;
	/**
	 * Looked up by type, so the context must define exactly one NodeFacade bean, or getBean
	 * throws.
	 */
	private static NodeFacade facade;
	/** What Hibernate logged at ERROR while the store started (its tables made or updated from the entities) */
	private static final List<String> startErrors = new ArrayList<String>();
	/**
	 * The per-test prefix; every node id a test creates starts with it.
	 */
	private String p;
	private String root;

	@BeforeClass
	public static void open() {
		// Only the rendered message text is kept, since the test compares messages and needs no
		// layout or other event data.
		AppenderSkeleton errors = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// Keeps ERROR and FATAL events and drops WARN and below.
				if (event.getLevel().isGreaterOrEqual(Level.ERROR))
					startErrors.add(event.getRenderedMessage());
			}

			public boolean requiresLayout() {
				return false;
			}

			public void close() {
			}
		};
		// The appender is attached to the org.hibernate parent logger before the context is built,
		// so events from its child loggers reach it through log4j additivity during schema
		// creation.
		Logger.getLogger("org.hibernate").addAppender(errors);
		try {
			context = new ClassPathXmlApplicationContext("node_facade.xml");
		} finally {
			// Detached in finally, so later logging is not collected even when the context fails
			// to start.
			Logger.getLogger("org.hibernate").removeAppender(errors);
		}
		facade = context.getBean(NodeFacade.class);
	}

	@Test
	public void theStoreStartsWithoutSchemaErrors() {
		// Comparing the list's string form with "[]" makes a failure print the captured messages.
		assertEquals("[]", startErrors.toString());
	}

	@AfterClass
	public static void close() {
		context.close();
	}

	@Before
	public void addRoot() throws Exception {
		p = UUIDUtils.compressedUUID().substring(0, 8);
		root = p + "R";
		Node node = new Node();
		node.setId(root);
		node.setName("root");
		node.setIp(new IpAddress("127.0.0.1"));
		node.setNodeType("Manager");
		node.setUri("/" + root);
		// as the manager starts: its own node, and no foreign key on a segment's owner (a node or a component)
		NodeInitializer initializer = new NodeInitializer();
		initializer.setNode(node);
		initializer.setNodeFacade(facade);
		// Must run after both setters, since it stores the given node through the given facade.
		initializer.initialize();
	}

	/** A configuration; components "id" or "id=name", flow f over the components in order. */
	static NodeConfigurationImpl config(String id, String type, String... components) {
		NodeConfigurationImpl c = new NodeConfigurationImpl();
		c.setId(id);
		c.setName(id + " node");
		c.setType(type);
		c.setVersion("1.0");
		Map<String, ComponentConfiguration> map = new HashMap<String, ComponentConfiguration>();
		List<ComponentStepEntry> steps = new LinkedList<ComponentStepEntry>();
		// level walks down the chain: each step goes into the previous step's next list, so "c1",
		// "c2" gives the single path c1>c2, not two siblings. With no components the flow has no
		// steps.
		List<ComponentStepEntry> level = steps;
		for (String component : components) {
			// Appending a default name before splitting makes the name optional. "c1" becomes
			// "c1=c1 name", giving ["c1", "c1 name"]. "c1=first" becomes "c1=first=c1=first name",
			// whose second part is "first".
			String[] idName = (component + "=" + component + " name").split("=");
			ComponentConfigurationImpl cc = new ComponentConfigurationImpl();
			cc.setId(idName[0]);
			cc.setName(idName[1]);
			cc.setType("Collector");
			cc.setStartup(true);
			cc.getSegments().add(new SegmentConfigurationImpl("S", system(idName[1], false)));
			// Keyed by component id, so a repeated id replaces the earlier component while both
			// steps stay in the flow.
			map.put(cc.getId(), cc);
			ComponentStepEntryImpl step = new ComponentStepEntryImpl();
			step.setName("step " + idName[0]);
			step.setComponentId(idName[0]);
			step.setNextComponentSteps(new LinkedList<ComponentStepEntry>());
			level.add(step);
			level = step.getNextComponentSteps();
		}
		c.setComponents(map);
		FlowConfigurationImpl flow = new FlowConfigurationImpl();
		flow.setName("f");
		flow.setNextComponentSteps(steps);
		c.setFlows(new ArrayList<FlowConfiguration>(Arrays.asList(flow)));
		// The node's own System segment: gp is "v1" with local priority set.
		c.setSegments(new ArrayList<SegmentConfiguration>(Arrays.asList(new SegmentConfigurationImpl("System", system("v1", true)))));
		c.setChildNodes(new ArrayList<NodeConfiguration>());
		return c;
	}

	/** A "System" segment holding one global property "gp". */
	static NodeConfigurationFormater system(String value, boolean localPriority) {
		NodeConfigurationMetadata metadata = new NodeConfigurationMetadata();
		metadata.getProperties().add(new GlobalProperty("gp", value, localPriority));
		NodeConfigurationFormater formater = new NodeConfigurationFormater();
		formater.setConfiguration(metadata);
		return formater;
	}

	static GlobalProperty property(List<SegmentConfiguration> segments) {
		// Reads the first property of the first segment, assuming that segment's configuration is
		// a NodeConfigurationFormater.
		return ((NodeConfigurationFormater) segments.get(0).getConfiguration()).getConfiguration().getProperties().get(0);
	}

	static String steps(FlowConfiguration flow) {
		StringBuilder sb = new StringBuilder(flow.getName());
		// Follows only the first entry of each level until a level is empty; config's chains give
		// strings such as "f>c1>c2".
		for (List<ComponentStepEntry> level = flow.getNextComponentSteps(); !level.isEmpty(); level = level.get(0).getNextComponentSteps()) {
			sb.append('>').append(level.get(0).getComponentId());
		}
		return sb.toString();
	}

	static Set<String> set(String... ids) {
		// A TreeSet makes the comparison ignore order and duplicates.
		return new TreeSet<String>(Arrays.asList(ids));
	}

	static Set<String> ids(List<? extends NodeConfiguration> nodes) {
		Set<String> ids = new TreeSet<String>();
		for (NodeConfiguration node : nodes) ids.add(node.getId());
		return ids;
	}

	@Test
	public void addsATreeAndReadsItBackAsConfiguration() {
		// Both A and B declare a component "c1", so component ids only need to be unique within a
		// node.
		NodeConfigurationImpl a = config(p + "A", "Collector", "c1", "c2");
		a.getChildNodes().add(config(p + "A1", "Collector", "c9"));
		facade.addNode(root, a);
		NodeConfigurationImpl b = config(p + "B", "Collector", "c1");
		b.getChildNodes().add(config(p + "B1", "Collector"));
		facade.addNode(root, b);

		// Depth -1 with a null type filter returns the whole subtree.
		NodeConfiguration got = facade.getNodeConfiguration(p + "A", -1, null);
		assertEquals(p + "A node", got.getName());
		assertEquals(set("c1", "c2"), got.getComponents().keySet());
		assertEquals("c2 name", got.getComponents().get("c2").getName());
		assertEquals("v1", property(got.getSegments()).getValue());
		// the local priority of a global property survives the store (the System segment's XML)
		assertTrue(property(got.getSegments()).isLocalPriority());
		assertEquals("c1 name", property(got.getComponents().get("c1").getSegments()).getValue());
		assertEquals("f>c1>c2", steps(got.getFlows().get(0)));
		// A's subtree holds A1 only, not B's child
		assertEquals(set(p + "A1"), ids(got.getChildNodes()));
		assertEquals(set("c9"), got.getChildNodes().get(0).getComponents().keySet());
		// depth counts from the node asked for: 1 takes its children, 0 none; a type filter applies
		assertEquals(1, facade.getNodeConfiguration(p + "A", 1, null).getChildNodes().size());
		assertEquals(0, facade.getNodeConfiguration(p + "A", 0, null).getChildNodes().size());
		assertEquals(0, facade.getNodeConfiguration(p + "A", -1, new String[] { "Auditor" }).getChildNodes().size());
		assertEquals(set(p + "A", p + "B"), ids(facade.getNodeConfiguration(root, 1, null).getChildNodes()));
		assertEquals(4, facade.getNodes(root, -1, null).size());
		assertEquals(2, facade.getNodes(root, 1, null).size());
		assertNull(facade.getNodeConfiguration(p + "X", -1, null));
		assertTrue(facade.getNodes(p + "X", -1, null).isEmpty());

		// self configuration: segments, no components
		NodeConfiguration self = facade.getNodeSelfConfiguration(p + "A");
		assertEquals("v1", property(self.getSegments()).getValue());
		assertTrue(self.getComponents() == null || self.getComponents().isEmpty());

		// components, flows and their segments by id
		List<NodeComponent> components = facade.getNodeComponents(p + "A");
		assertEquals(2, components.size());
		// The order of getNodeComponents is not relied on.
		NodeComponent c1 = components.get(0).getComponentId().equals("c1") ? components.get(0) : components.get(1);
		// Takes the stored row id, not the configured id "c1".
		assertEquals("c1", facade.getComponentConfiguration(c1.getId()).getId());
		assertEquals(1, facade.getSegments(c1.getId()).size());
		List<NodeFlow> flows = facade.getNodeFlows(p + "A");
		assertEquals(1, flows.size());
		assertEquals(2, facade.getNodeComponentsFromFlow(flows.get(0).getId()).size());
	}

	@Test
	public void pagesChildrenFiltersByPermissionAndDeletesSubtrees() {
		facade.addNode(root, config(p + "A", "Collector"));
		facade.addNode(root, config(p + "B", "Collector"));
		NodeConfigurationImpl d = config(p + "D", "Auditor", "c1");
		d.getChildNodes().add(config(p + "D1", "Collector"));
		facade.addNode(root, d);

		// The call fills in the total of matching direct children: A and B, since D is an Auditor
		// and D1 sits below D.
		PageBean page = new PageBean(1, 1);
		List<Node> first = facade.getChildNodes(root, new String[] { "Collector" }, page);
		assertEquals(2, page.getTotal());
		List<Node> second = facade.getChildNodes(root, new String[] { "Collector" }, new PageBean(2, 1));
		assertEquals(1, first.size());
		assertEquals(1, second.size());
		// The two pages of size one return different nodes.
		assertFalse(first.get(0).getId().equals(second.get(0).getId()));
		// With no filter the direct children are A, B and D.
		assertEquals(3, facade.getChildNodes(root, null, new PageBean(1, 10)).size());
		// D1 is a Collector under the Auditor D, which the filter leaves out
		assertEquals(set(p + "A", p + "B"), ids(facade.getNodeConfiguration(root, -1, new String[] { "Collector" }).getChildNodes()));

		// new nodes may control; one set to work is found by that permission only
		assertEquals(ConnectPermission.CP_CTRL, facade.getNode(p + "B").getConnectPermission());
		facade.updateNodeConnectPermission(p + "B", ConnectPermission.CP_WORK);
		page = new PageBean(1, 10);
		List<Node> working = facade.getNodes(root, ConnectPermission.CP_WORK, page);
		assertEquals(1, page.getTotal());
		assertEquals(p + "B", working.get(0).getId());
		// A null page returns the matches unpaged; after B moved to CP_WORK, two are still found
		// at CP_CTRL.
		assertEquals(2, facade.getNodes(root, ConnectPermission.CP_CTRL, null).size());

		// deleting a node takes its components, flows, segments and children along
		String component = facade.getNodeComponents(p + "D").get(0).getId();
		facade.removeNode(p + "D");
		assertNull(facade.getNode(p + "D"));
		assertNull(facade.getNode(p + "D1"));
		assertNull(facade.getNodeComponent(component));
		assertTrue(facade.getSegments(component).isEmpty());
		// Only A and B remain under root.
		assertEquals(2, facade.getChildNodes(root, null, null).size());
	}

	@Test
	public void syncSetAndUpdateKeepTheStoreInStep() {
		facade.addNode(root, config(p + "A", "Collector", "c1", "c2"));

		// full sync: c1 renamed, c2 marked deleted, c3 new, the flow follows, unknown nodes are added
		facade.syncNode(root, config(p + "A", "Collector", "c1=first", "c3"));
		NodeConfiguration got = facade.getNodeConfiguration(p + "A", -1, null);
		assertEquals("first", got.getComponents().get("c1").getName());
		Set<String> live = new TreeSet<String>();
		for (NodeComponent component : facade.getNodeComponents(p + "A")) {
			// Components missing from a sync stay stored but are flagged deleted, so only rows not
			// flagged count as live.
			if (!component.isDeleted()) live.add(component.getComponentId());
		}
		assertEquals(set("c1", "c3"), live);
		assertEquals("f>c1>c3", steps(got.getFlows().get(0)));
		assertFalse(facade.getNodeFlows(p + "A").get(0).isDeleted());
		facade.syncNode(root, config(p + "B", "Collector"));
		// A sync of an unknown node B adds it under the given parent.
		assertEquals(root, facade.getNode(p + "B").getParent().getId());

		// setting a configuration moves the old segment XML to the last one
		NodeConfigurationImpl changed = config(p + "A", "Collector", "c1=first", "c3");
		// Replaces the System segment so gp moves from "v1" to "v2".
		changed.getSegments().set(0, new SegmentConfigurationImpl("System", system("v2", true)));
		facade.setNodeConfiguration(changed);
		assertEquals("v2", property(facade.getNodeSelfConfiguration(p + "A").getSegments()).getValue());
		NodeSegment segment = facade.getSegments(p + "A").get(0);
		// The XML is passed as the message so a failure shows what was stored.
		assertTrue(segment.getLastXmlContent(), segment.getLastXmlContent().contains("v1"));

		// updating a segment keeps what it replaced
		String before = segment.getXmlContent();
		segment.setXmlContent(before.replace("v2", "v3"));
		segment.setLastXmlContent(null);
		facade.updateSegment(segment);
		NodeSegment updated = facade.getSegment(segment.getId());
		assertEquals(before.replace("v2", "v3"), updated.getXmlContent());
		assertEquals(before, updated.getLastXmlContent());

		// a new flow over the stored components is stored with them
		FlowConfigurationImpl g = new FlowConfigurationImpl();
		g.setName("g");
		// g shares f's step list, so both flows cover c1 and c3.
		g.setNextComponentSteps(changed.getFlows().get(0).getNextComponentSteps());
		changed.getFlows().add(g);
		facade.syncNode(root, changed);
		List<NodeFlow> flows = facade.getNodeFlows(p + "A");
		assertEquals(2, flows.size());
		for (NodeFlow flow : flows)
			assertEquals(2, facade.getNodeComponentsFromFlow(flow.getId()).size());
		// Three rows: c1, c3 and c2, which is still stored while flagged deleted.
		assertEquals(3, facade.getNodeComponents(p + "A").size());
	}
}
