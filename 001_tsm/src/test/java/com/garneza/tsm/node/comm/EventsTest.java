package com.garneza.tsm.node.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garneza.tsm.base.audit.AuditConstants;
import com.garneza.tsm.base.interfaces.EventListener;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.MessageDispatcher;
import com.garneza.tsm.message.MessageDefinition;
import com.garneza.tsm.node.NodesTestSupport;
import com.garneza.tsm.node.RemoteServicesTest;
import com.garneza.tsm.node.metadata.CommunicationChannelMetadata;
import com.garneza.tsm.node.metadata.NodeConfigurationFormater;
import com.garneza.tsm.stub.NodeConsole;
import com.garneza.tsm.util.localstore.LocalStore;
import com.garneza.tsm.util.localstore.bdb.SimpleBDBLocalStore;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Events from a child's EventChannel (superior sender) to the manager's EventChannel listener over
 * the messaging of the shipped jms_communication.xml / message_configuration.xml and an embedded
 * broker, the senders set from a node configuration's communicationchannels; then audit
 * records and a component's events between a manager and a child of the shipped XMLs.
 */
public class EventsTest extends CommTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private int port;
	private final List<GenericApplicationContext> contexts = new LinkedList<GenericApplicationContext>();
	private final List<EventChannel> channels = new LinkedList<EventChannel>();
	private final List<Map<String, Object>> received = new CopyOnWriteArrayList<Map<String, Object>>();
	private final List<Integer> batches = new CopyOnWriteArrayList<Integer>();
	private EventChannel manager;
	private LocalStore store;

	@Before
	public void broker() throws Exception {
		port = freePort();
		startBroker(port);
	}

	@After
	public void close() throws Exception {
		for (EventChannel channel : channels)
			channel.destroy();
		for (GenericApplicationContext context : contexts)
			context.close();
		if (store != null)
			store.close();
	}

	private MessageDispatcher messaging() throws Exception {
		File config = writeTemp(".xml", resource("message_configuration.xml").replace("61616", String.valueOf(port))
				.replace("testinterval=\"5\"", "testinterval=\"1\""));
		GenericApplicationContext context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:jms_communication.xml");
		context.getBeanDefinition("messageChannelsManager").getPropertyValues().add("configurationFile", config.getPath());
		context.refresh();
		contexts.add(context);
		return context.getBean("messageDispatcher", MessageDispatcher.class);
	}

	/** communicationchannels of a node configuration: "cachesize rate granularity interval" for the superior sender. */
	private static CommunicationChannelMetadata meta(String sender) throws XmlAccessException {
		String[] v = sender.split(" ");
		String s = "cachesize='" + v[0] + "' rate='" + v[1] + "' granularity='" + v[2] + "' interval='" + v[3]
				+ "' workmode='DISCARD_WORKMODE' localstoresize='100'";
		NodeConfigurationFormater formater = new NodeConfigurationFormater();
		DefaultDocumentFormater doc = new DefaultDocumentFormater();
		doc.setFormater(formater);
		doc.importObjectFromString("<nodeconfiguration><node keepalive='5' coutercycle='60' timesync='false' timesyncinterval='60'"
				+ " upgradecycle='0 0 3 * * ?' autoupgrade='false'/><communicationchannels><communicationchannel name='RawEventChannel'>"
				+ "<channelsender name='local' " + s + "/><channelsender name='superior' " + s + "/></communicationchannel>"
				+ "</communicationchannels></nodeconfiguration>");
		return formater.getConfiguration().getChannelsMeta().get(0);
	}

	/**
	 * The manager's channel (local command channel) with a listener, and the child's (superior command
	 * channel), on one messaging: a topic keeps nothing for a subscriber that is still reconnecting.
	 */
	private EventChannel childChannel(String sender, boolean compress, LocalStore store) throws Exception {
		MessageDispatcher messaging = messaging();
		manager = channel("manager", false, compress, sender, null, messaging);
		manager.regist(new EventListener() {
			public void onEvent(Map<String, Object> event) {
				received.add(event);
			}

			public void onEvent(List<Map<String, Object>> events) {
				batches.add(events.size());
				received.addAll(events);
			}
		});
		return channel("child", true, compress, sender, store, messaging);
	}

	private EventChannel channel(String nodeId, boolean superior, boolean compress, String sender, LocalStore store,
			MessageDispatcher messaging) throws Exception {
		JmsCommandDispatcher dispatcher = new JmsCommandDispatcher();
		dispatcher.setNodeId(nodeId);
		dispatcher.setMessageDispatcher(messaging);
		if (superior)
			dispatcher.setSuperiorCommandChannel("RawEventChannel");
		else
			dispatcher.setLocalCommandChannel("RawEventChannel");
		EventChannel channel = new EventChannel();
		channel.setChannelName("RawEventChannel");
		channel.setFieldMap2StringPath(new File(getClass().getResource("/eventfields").toURI()).getPath());
		channel.setCompress(compress);
		if (store != null)
			channel.setSuperiorLocalStore(store);
		channel.setCommandDispatcher(dispatcher);
		channel.setChannelMeta(meta(sender));
		channel.initialize();
		channels.add(channel);
		return channel;
	}

	private static Map<String, Object> event(int n) {
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("DEF_NAME", "TYPEDEF");
		event.put("n", n);
		event.put("msg", "event, " + n);
		return event;
	}

	/** Sends events from..to-1 and waits for all sent so far, in any order (listeners run in a pool). */
	private void sendAndReceive(EventChannel child, int from, int to) throws Exception {
		for (int i = from; i < to; i++)
			assertTrue(child.send("..", event(i)));
		await("events arrive", () -> received.size() >= to);
		List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(received);
		sorted.sort((a, b) -> (Integer) a.get("n") - (Integer) b.get("n"));
		assertEquals(to, sorted.size());
		for (int i = 0; i < to; i++)
			assertEquals(event(i), sorted.get(i));
	}

	@Test
	public void plainEventsGoInBucketsOfTheGranularity() throws Exception {
		sendAndReceive(childChannel("1000 1000 10 1", false, null), 0, 25);
		for (int size : batches)
			assertTrue(batches.toString(), size <= 10);
	}

	@Test
	public void compressedEvents() throws Exception {
		sendAndReceive(childChannel("1000 1000 10 1", true, null), 0, 25);
	}

	@Test
	public void rateLimitedEventsAreHeldBackAndSentLaterAcrossABrokerFailure() throws Exception {
		// 10 events a second in buckets of 10: one send a second, after the limiter's 5 start tokens
		store = new SimpleBDBLocalStore(tmp.newFolder("store").getPath());
		EventChannel child = childChannel("1000 10 10 1", false, store);
		for (int i = 0; i < 70; i++)
			child.send("..", event(i));
		await("the first 5 buckets", () -> received.size() >= 50);
		assertEquals(50, received.size());
		// the sixth is held back; while the broker is down it fails and goes to the store, once
		stopBroker(port);
		await("held back events stored", () -> !store.isEmpty());
		startBroker(port);
		sendAndReceive(child, 70, 70);
		sendAndReceive(child, 70, 75);
	}

	@Test
	public void eventsKeptInTheLocalStoreWhileTheBrokerIsDownGoWhenItIsBack() throws Exception {
		store = new SimpleBDBLocalStore(tmp.newFolder("store").getPath());
		EventChannel child = childChannel("1000 1000 10 1", false, store);
		final List<Serializable> payloads = new CopyOnWriteArrayList<Serializable>();
		manager.getCommandDispatcher().regist(MessageDefinition.MSG_EVENT, (command, object, route, handle) -> {
			payloads.add(object == null ? "null" : object);
			return null;
		});
		sendAndReceive(child, 0, 5);
		stopBroker(port);
		// one bucket: it fails, goes to the store and leaves the cache empty
		for (int i = 5; i < 15; i++)
			child.send("..", event(i));
		await("events stored", () -> !store.isEmpty());
		startBroker(port);
		sendAndReceive(child, 15, 15);
		sendAndReceive(child, 15, 20);
		assertFalse("an empty event message was sent", payloads.contains("null"));
	}

	/**
	 * The nodes' audit records reach a program that watches them the console's way (ChannelCenter over
	 * jms_communication.xml, its AuditChannel); one made while the broker is down is kept in the
	 * child's local store and arrives once the broker is back.
	 */
	@Test(timeout = 90000)
	public void auditRecordsAndAComponentsEventsReachAWatcherAlsoAfterTheBrokerWasDown() throws Exception {
		NodesTestSupport nodes = new NodesTestSupport("classpath:greeter_child.xml", "child.registFile",
				"classpath:greeter_child_configuration.xml") {
			protected void beforeChild() throws Exception {
				GenericApplicationContext watcher = NodeConsole.context("classpath:jms_communication.xml", managerSettings, "w" + childId);
				contexts.add(watcher);
				NodeConsole.center(watcher).getEventChannel("AuditChannel").regist(new EventListener() {
					public void onEvent(Map<String, Object> event) {
						received.add(event);
					}

					public void onEvent(List<Map<String, Object>> events) {
						received.addAll(events);
					}
				});
			}
		};
		try {
			String child = nodes.childId;
			await("the child's start audit record", () -> find(received, AuditConstants.SECURITY_OBJECT_ID, child) != null);
			Map<String, Object> record = find(received, AuditConstants.SECURITY_OBJECT_ID, child);
			assertEquals("start", record.get(AuditConstants.BEHAVIOR));
			assertEquals(Boolean.TRUE, record.get(AuditConstants.SUCCESS));
			RemoteServicesTest.GreeterComponent greeter = (RemoteServicesTest.GreeterComponent) nodes.childContext.getBean("greeter");
			greeter.sendEvent(event(7));
			await("the component's event", () -> received.contains(event(7)));

			BrokerService broker = nodes.managerContext.getBean("broker", BrokerService.class);
			ChannelSender sender = nodes.childContext.getBean("auditChannel", EventChannel.class).localSender;
			int brokerPort = broker.getTransportConnectors().get(0).getUri().getPort();
			broker.stop();
			broker.waitUntilStopped();
			greeter.sendEvent(event(8));
			await("the event kept in the child's store", () -> !sender.getLocalStore().isEmpty());
			// the child sends it again only once the watcher is back: a topic keeps nothing for a subscriber away
			synchronized (sender.sender) {
				startBroker(brokerPort);
				await("the watcher back", () -> contexts.get(contexts.size() - 1).getBean(MessageDispatcher.class).isConnected());
			}
			await("the event made while the broker was down", () -> received.contains(event(8)));
		} finally {
			nodes.stop();
		}
	}

	private static Map<String, Object> find(List<Map<String, Object>> events, String key, Object value) {
		for (Map<String, Object> event : events)
			if (value.equals(event.get(key)))
				return event;
		return null;
	}

	@Test
	public void stopEndsAnIdleSenderAtOnce() throws Exception {
		ChannelSender sender = new ChannelSender(); // interval 0: waits until notified
		Thread worker = new Thread(sender);
		worker.start();
		await("the sender waiting", () -> worker.getState() == Thread.State.WAITING);
		sender.stop();
		worker.join(1000);
		assertFalse(worker.isAlive());
	}
}
