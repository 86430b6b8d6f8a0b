/*
 * Tests how a channel's cluster type picks between two embedded brokers: each test starts both on
 * fresh ports, builds a manager whose placeholders set the cluster type and which connector comes
 * first and second, sends on channel C, and checks the outcome through message listeners, a queue
 * of connection states, or plain topic consumers on one broker. Dispatchers built here are
 * recorded and, after each test, destroyed with their thread pools shut down; JUnit runs this
 * @After before the inherited stopAll, which then stops managers and brokers.
 */
package com.garneza.tsm.comm.jms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MsgListener;
import com.garneza.tsm.comm.main.JmsMessageDispatcher;
import com.garneza.tsm.comm.support.BaseMsgSpeedThreadPool;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each ClusterType over two connectors, A and B, on two embedded brokers. Plain JMS consumers on
 * each broker show which one a channel sends through.
 */
public class ClusterChannelsTest extends CommTestSupport {

	private int portA;
	private int portB;
	private final List<JmsMessageDispatcher> dispatchers = new LinkedList<JmsMessageDispatcher>();

	@Before
	public void startBrokers() throws Exception {
		portA = freePort();
		portB = freePort();
		startBroker(portA);
		startBroker(portB);
	}

	@After
	public void destroyDispatchers() throws Exception {
		for (JmsMessageDispatcher dispatcher : dispatchers) {
			dispatcher.destroy();
			((BaseMsgSpeedThreadPool) dispatcher.getMsgThreadPool()).getNormalThreadPool().shutdown();
		}
	}

	private DefaultMessageChannelsManager cluster(String type, String first, String second) throws Exception {
		// Placeholders of comm_two_brokers.xml: the brokers' ports, the cluster type, and the
		// connector, A or B, named first and second.
		return manager("portA", String.valueOf(portA), "portB", String.valueOf(portB), "cluster", type, "first", first,
				"second", second);
	}

	private JmsMessageDispatcher dispatcher(DefaultMessageChannelsManager manager) throws Exception {
		BaseMsgSpeedThreadPool pool = new BaseMsgSpeedThreadPool();
		// Two fixed threads on an unbounded queue, shut down in destroyDispatchers.
		pool.setNormalThreadPool(new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
		JmsMessageDispatcher dispatcher = new JmsMessageDispatcher();
		dispatcher.setChannelsManager(manager);
		dispatcher.setMsgThreadPool(pool);
		// Recorded before initialize and connect, so it is destroyed even if either throws.
		dispatchers.add(dispatcher);
		dispatcher.initialize();
		dispatcher.connect();
		return dispatcher;
	}

	private static MessageObject message(Serializable object) {
		MessageObject message = new MessageObject();
		message.setObject(object);
		return message;
	}

	/** Connects and waits until the channel has connected every destination. */
	private static void connectAll(final DefaultMessageChannelsManager manager) throws Exception {
		manager.connect();
		await("all destinations connected", () -> {
			// Reads the manager's channels map directly, from the same package.
			for (MessageDestination destination : manager.channels.get("C").getMessageDestinations()) {
				if (!destination.isConnected()) {
					return false;
				}
			}
			return true;
		});
	}

	/** Sends until one message reaches the broker of the consumer. */
	private static void landsOn(DefaultMessageChannelsManager manager, MessageConsumer tap, String broker)
			throws Exception {
		long deadline = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < deadline) {
			try {
				manager.send("C", message("probe"));
			} catch (MessageException e) {
				// not connected yet
			}
			// Waits up to 200 ms per probe, so sending repeats until a probe arrives or WAIT ms
			// pass.
			if (tap.receive(200L) != null) {
				return;
			}
		}
		fail("the channel does not send through broker " + broker);
	}

	@Test
	public void sequenceEqualizerFailsOverToBackup() throws Exception {
		DefaultMessageChannelsManager manager = cluster("SEQUENCE_EQUALIZER_BACKUP", "A", "B");
		BlockingQueue<MessageObject> received = new LinkedBlockingQueue<MessageObject>();
		manager.addMessageListener("C", received::add);
		BlockingQueue<Boolean> states = new LinkedBlockingQueue<Boolean>();
		manager.addConnectionListener("C", states::add);
		manager.connect();
		// The first state is true, so the channel is connected before the first send.
		assertTrue(next(states));
		manager.send("C", message("one"));
		assertEquals("one", next(received).getObject());

		// Subscribed before A stops, so the message sent after failover is seen on B.
		MessageConsumer onB = tap(portB);
		stopBroker(portA);
		// Losing A is reported as false, then the switch to B as true.
		assertEquals(Boolean.FALSE, next(states));
		assertEquals(Boolean.TRUE, next(states));
		manager.send("C", message("two"));
		assertEquals("two", next(received).getObject());
		assertNotNull(onB.receive(WAIT));
	}

	/** Waits for the channel to report a loss, so no send meets the lost connection first. */
	private static void lost(BlockingQueue<Boolean> states) throws InterruptedException {
		// next unboxes each state; connects (true) are skipped, the first false ends the loop, and
		// no loss within WAIT ms fails the test.
		while (next(states)) {
			// skips connects
		}
	}

	@Test
	public void masterSlaveFailsBackToMaster() throws Exception {
		DefaultMessageChannelsManager manager = cluster("MASTER_SLAVE_BACKUP", "A", "B");
		BlockingQueue<Boolean> states = new LinkedBlockingQueue<Boolean>();
		manager.addConnectionListener("C", states::add);
		manager.connect();
		// The tap is created as an argument, before landsOn starts sending.
		landsOn(manager, tap(portA), "A");
		stopBroker(portA);
		lost(states);
		landsOn(manager, tap(portB), "B");

		// both down: the channel wraps round to the master and gets it back when it returns
		stopBroker(portB);
		lost(states);
		// Same port, so the channel can reconnect to A's address.
		startBroker(portA);
		landsOn(manager, tap(portA), "A");

		// a second failover still fails back
		startBroker(portB);
		// Tapped while B is up and before A stops.
		MessageConsumer onB = tap(portB);
		stopBroker(portA);
		lost(states);
		landsOn(manager, onB, "B");
		startBroker(portA);
		landsOn(manager, tap(portA), "A");
	}

	@Test
	public void roundRobinBalancesBothBrokers() throws Exception {
		DefaultMessageChannelsManager manager = cluster("ROUND_ROBIN_BALANCE", "A", "B");
		connectAll(manager);
		MessageConsumer onA = tap(portA);
		MessageConsumer onB = tap(portB);
		// Four sends alternating A, B, A, B put two messages on each broker, which the four
		// receives below consume.
		for (int i = 0; i < 4; i++) {
			manager.send("C", message(i));
		}
		for (MessageConsumer tap : new MessageConsumer[] { onA, onA, onB, onB }) {
			assertNotNull(tap.receive(WAIT));
		}
	}

	@Test
	public void multiDestinationRepliesThroughArrivalAndKeepsSending() throws Exception {
		final DefaultMessageChannelsManager both = cluster("MULTI_DESTINATION_MODE", "A", "B");
		JmsMessageDispatcher server = dispatcher(both);
		// The cast picks the MsgListener overload; its return value, here "re:" plus the request,
		// is the reply.
		server.addMessageListener("C", (MsgListener) arg -> "re:" + arg);
		connectAll(both);
		// a node on broker B only: the reply must come back through B, not through A where the
		// server's channel sends
		JmsMessageDispatcher client = dispatcher(cluster("SEQUENCE_EQUALIZER_BACKUP", "B", "B"));
		// A request that needs a response, with backtrack set; the reply must come back through B,
		// the only broker the client uses.
		MessageObject request = message("ping");
		request.setNeedResponse(true);
		request.setBacktrack(true);
		request.setExpiration(5000);
		assertEquals("re:ping", client.dispatch("C", request).getObject());

		BlockingQueue<Serializable> received = new LinkedBlockingQueue<Serializable>();
		// Collects what arrives on C at the client.
		client.addMessageListener("C", (MsgListener) arg -> {
			received.add(arg);
			return null;
		});
		stopBroker(portA);
		// Index 0 is the first destination, A; waits until the server's channel marks it
		// disconnected before sending.
		await("A lost", () -> !both.channels.get("C").getMessageDestinations().get(0).isConnected());
		server.send("C", "after A");
		// The client, on B only, gets it, so the server kept sending through B.
		assertEquals("after A", next(received));
	}
}
