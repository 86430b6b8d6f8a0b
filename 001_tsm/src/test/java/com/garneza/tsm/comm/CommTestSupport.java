/*
 * Base for messaging tests: starts embedded ActiveMQ brokers on free local ports, builds channels
 * managers from comm_two_brokers.xml with placeholders read from a generated properties file,
 * opens plain JMS sessions and consumers, and offers polling helpers. Each broker, manager and
 * connection it creates is recorded, and stopAll, run after each test, destroys the managers,
 * closes the connections and then stops the brokers still running. A broker must be started before
 * a manager, tap or session uses its port.
 */
package com.garneza.tsm.comm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.garneza.tsm.comm.jms.core.DefaultMessageChannelsManager;
import com.garneza.tsm.comm.jms.metadata.PlaceholderConfiguredFormater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.IOUtils;
import org.junit.After;

/**
 * Embedded brokers on free 127.0.0.1 ports, the channels manager of the test configuration
 * comm_two_brokers.xml, and waiting helpers. Everything started is stopped after each test.
 */
public abstract class CommTestSupport {

	protected static final long WAIT = 10000L;

	/**
	 * Keyed by port so stopBroker can find the broker; a LinkedHashMap keeps start order for
	 * stopAll.
	 */
	private final Map<Integer, BrokerService> brokers = new LinkedHashMap<Integer, BrokerService>();
	private final List<DefaultMessageChannelsManager> managers = new LinkedList<DefaultMessageChannelsManager>();
	private final List<Connection> connections = new LinkedList<Connection>();

	@After
	public void stopAll() throws Exception {
		// Clients go first, while their brokers are still up to take the disconnect.
		for (DefaultMessageChannelsManager manager : managers) {
			manager.destroy();
		}
		for (Connection connection : connections) {
			connection.close();
		}
		// Iterates a copy because stopBroker removes each entry from the map; a broker a test
		// already stopped has been removed, so it is not stopped twice.
		for (Integer port : new LinkedList<Integer>(brokers.keySet())) {
			stopBroker(port);
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port; the socket closes on return so the broker can bind
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	protected void startBroker(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("broker" + port);
		// In-memory, without JMX, shutdown hook or advisory topics, so stopping is left to
		// stopBroker.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.setAdvisorySupport(false);
		broker.addConnector("tcp://127.0.0.1:" + port);
		broker.start();
		broker.waitUntilStarted();
		// Recorded only after a successful start, so stopAll never stops a broker that failed to
		// start.
		brokers.put(port, broker);
	}

	protected void stopBroker(int port) throws Exception {
		// The port must be one started and not yet stopped; otherwise broker is null and stop
		// throws.
		BrokerService broker = brokers.remove(port);
		broker.stop();
		broker.waitUntilStopped();
	}

	/** A plain JMS consumer of the test topic on one broker, to see where a channel sends. */
	protected MessageConsumer tap(int port) throws Exception {
		Session session = session(port);
		// A non-durable topic consumer sees only messages sent after it is created, so taps must
		// be made before the sends they check.
		return session.createConsumer(session.createTopic("test.c"));
	}

	/** A plain JMS session on a started connection to one broker, closed after the test. */
	protected Session session(int port) throws Exception {
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + port).createConnection();
		connections.add(connection);
		// Without start the connection delivers nothing to its consumers.
		connection.start();
		return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * A manager of comm_two_brokers.xml, its placeholders filled from name/value pairs through a
	 * PlaceholderConfiguredFormater; destroyed after the test.
	 */
	protected DefaultMessageChannelsManager manager(String... pairs) throws IOException {
		Properties properties = new Properties();
		// Defaults go in first so a pair with the same name overrides them; pairs are read two at
		// a time, so an odd count throws.
		properties.setProperty("compression", "false");
		properties.setProperty("messagetype", "OBJECT_MESSAGE");
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		PlaceholderConfiguredFormater formater = new PlaceholderConfiguredFormater();
		formater.setPlaceholderFiles(propertiesFile(properties).getPath());
		DefaultMessageChannelsManager manager = new DefaultMessageChannelsManager();
		manager.setConfigurationFile("classpath:comm_two_brokers.xml");
		manager.setFormater(formater);
		// Returned unconnected; tests call connect themselves.
		managers.add(manager);
		return manager;
	}

	protected static String resource(String name) throws IOException {
		InputStream is = CommTestSupport.class.getClassLoader().getResourceAsStream(name);
		assertNotNull(name, is);
		try {
			return IOUtils.toString(is, StandardCharsets.UTF_8.name());
		} finally {
			is.close();
		}
	}

	/** properties in a new temporary file, deleted on exit. */
	public static File propertiesFile(Properties properties) throws IOException {
		File file = File.createTempFile("comm", ".properties");
		file.deleteOnExit();
		try (OutputStream os = new FileOutputStream(file)) {
			properties.store(os, null);
		}
		return file;
	}

	protected static File writeTemp(String suffix, String text) throws IOException {
		File file = File.createTempFile("comm", suffix);
		file.deleteOnExit();
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			os.close();
		}
		return file;
	}

	protected static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		// poll returns null once WAIT ms pass, turned here into a test failure.
		T value = queue.poll(WAIT, TimeUnit.MILLISECONDS);
		assertNotNull("nothing arrived in time", value);
		return value;
	}

	protected static void await(String what, Callable<Boolean> condition) throws Exception {
		await(what, WAIT, condition);
	}

	/** Waits until condition holds, failing with what once timeout ms have passed. */
	public static void await(String what, long timeout, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + timeout;
		// Checks every 50 ms; fail throws, ending the loop, and an exception from condition
		// propagates.
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail(what);
			}
			Thread.sleep(50L);
		}
	}
}
