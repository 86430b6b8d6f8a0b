/*
 * Runs the message dispatcher as wired by jms_communication.xml against an embedded broker on a
 * free port. The tests cover listeners, plain sends, synchronous and callback request-reply,
 * cancellation, the limit on waiting responses, connection loss and reconnection, and the request
 * timeout checker. Before each test a copy of message_configuration.xml is written with the port
 * and testinterval replaced. The channels manager bean definition is pointed at that copy before
 * the context is refreshed, and the dispatcher bean must report connected. After each test the
 * context is closed. Channels are reached by their configured names: RawEventChannel, AuditChannel
 * and KeepAliveChannel.
 */
package com.garneza.tsm.comm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.CommunicationExpirationException;
import com.garneza.tsm.comm.MessageDispatcher;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.MsgListener;
import com.garneza.tsm.comm.MsgObjectListener;
import com.garneza.tsm.comm.jms.core.MessageChannelsManager;
import com.garneza.tsm.comm.jms.core.WaitingResponsesExceedException;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The messaging jobs through the shipped jms_communication.xml and message_configuration.xml
 * (only the broker port and the retry interval changed) against an embedded broker.
 */
public class MessagingTest extends CommTestSupport {

	/**
	 * Kept so the connection test can stop and restart the broker on the same port.
	 */
	private int port;
	private GenericApplicationContext context;
	private MessageDispatcher dispatcher;

	@Before
	public void startDispatcher() throws Exception {
		port = freePort();
		startBroker(port);
		// The retry interval drops from 5 to 1, so reconnection after a broker restart fits within
		// the test's waits.
		File config = writeTemp(".xml", resource("message_configuration.xml").replace("61616", String.valueOf(port))
				.replace("testinterval=\"5\"", "testinterval=\"1\""));
		context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:jms_communication.xml");
		// The bean definition is changed before refresh, since refresh is when Spring creates the
		// beans and applies their properties.
		context.getBeanDefinition("messageChannelsManager").getPropertyValues().add("configurationFile", config.getPath());
		context.refresh();
		dispatcher = context.getBean("messageDispatcher", MessageDispatcher.class);
		assertTrue(dispatcher.isConnected());
	}

	@After
	public void closeContext() {
		context.close();
	}

	@Test
	public void sendListenAndRemoveListener() throws Exception {
		final BlockingQueue<Serializable> plain = new LinkedBlockingQueue<Serializable>();
		final BlockingQueue<MessageObject> whole = new LinkedBlockingQueue<MessageObject>();
		// A MsgListener receives only the payload; the MsgObjectListener below receives the whole
		// MessageObject with its id, properties and channel name.
		MsgListener plainListener = arg -> {
			plain.add(arg);
			return null;
		};
		dispatcher.addMessageListener("RawEventChannel", plainListener);
		dispatcher.addMessageListener("RawEventChannel", (MsgObjectListener) mo -> {
			whole.add(mo);
			return null;
		});

		Map<String, Serializable> properties = new HashMap<String, Serializable>();
		properties.put("origin", "messaging");
		// send returns the message id, which the MessageObject listener must see as getMessageId.
		String id = dispatcher.send("RawEventChannel", "event-1", properties);
		assertEquals("event-1", next(plain));
		MessageObject received = next(whole);
		assertEquals(id, received.getMessageId());
		assertEquals("messaging", received.getProperty("origin"));
		assertEquals("RawEventChannel", received.getChannelName());

		// the removed listener is handed back, once
		assertSame(plainListener, dispatcher.removeMessageListener("RawEventChannel", plainListener));
		// The listener is gone after the first removal, so a second removal returns null.
		assertNull(dispatcher.removeMessageListener("RawEventChannel", plainListener));
		dispatcher.send("RawEventChannel", "event-2");
		assertEquals("event-2", next(whole).getObject());
	}

	@Test
	public void synchronousRequestReply() throws Exception {
		// A value returned from a MsgListener answers a dispatch, and an exception it throws is
		// rethrown by dispatch in the caller with the same type and message.
		dispatcher.addMessageListener("RawEventChannel", (MsgListener) arg -> {
			if ("boom".equals(arg)) {
				throw new IllegalStateException("boom");
			}
			return "re:" + arg;
		});
		dispatcher.addMessageListener("AuditChannel", (MsgObjectListener) mo -> {
			if ("silent".equals(mo.getObject())) {
				return null;
			}
			// createResponse builds the reply from the request, which is how the trace property
			// set on the request comes back on the response.
			MessageObject response = MessageObjectSupport.createResponse(mo);
			response.setObject("ok");
			return response;
		});

		assertEquals("re:ping", dispatcher.dispatch("RawEventChannel", "ping", 5000));
		try {
			dispatcher.dispatch("RawEventChannel", "boom", 5000);
			fail("the listener's exception is rethrown");
		} catch (IllegalStateException e) {
			assertEquals("boom", e.getMessage());
		}
		MessageObject request = new MessageObject();
		request.setObject("hi");
		// A MessageObject request must ask for a response and carry its own expiration itself;
		// dispatch then returns the reply MessageObject.
		request.setNeedResponse(true);
		request.setExpiration(5000);
		request.setProperty("trace", "t-1");
		MessageObject response = dispatcher.dispatch("AuditChannel", request);
		assertEquals("ok", response.getObject());
		assertEquals("t-1", response.getProperty("trace"));

		try {
			// The listener returns null for "silent", so nothing answers and the 1000 ms
			// expiration ends in CommunicationExpirationException.
			dispatcher.dispatch("AuditChannel", "silent", 1000);
			fail("no reply within the expiration");
		} catch (CommunicationExpirationException expected) {
		}
	}

	@Test
	public void asynchronousAndMultipleCallbacks() throws Exception {
		// Two listeners on one channel each answer every request, so each dispatch here gets two
		// replies.
		dispatcher.addMessageListener("KeepAliveChannel", (MsgListener) arg -> "one:" + arg);
		dispatcher.addMessageListener("KeepAliveChannel", (MsgListener) arg -> "two:" + arg);

		BlockingQueue<Serializable> single = new LinkedBlockingQueue<Serializable>();
		// A single callback is given one reply, and which listener answers first is not fixed,
		// hence contains.
		dispatcher.dispatch("KeepAliveChannel", "x", 5000, single::add);
		assertTrue(Arrays.asList("one:x", "two:x").contains(next(single)));

		BlockingQueue<Serializable> multi = new LinkedBlockingQueue<Serializable>();
		// The multi-callback is given every reply within the 1500 ms expiration, then a
		// CommunicationExpirationException as its last call.
		dispatcher.dispatchWithMultiCallback("KeepAliveChannel", "y", 1500, multi::add);
		assertEquals(new HashSet<Serializable>(Arrays.asList("one:y", "two:y")),
				new HashSet<Serializable>(Arrays.asList(next(multi), next(multi))));
		assertTrue(next(multi) instanceof CommunicationExpirationException);
		// the single callback was called for the first reply only
		assertTrue(single.isEmpty());
	}

	@Test
	public void cancelAndWaitingResponsesLimit() throws Exception {
		final CountDownLatch hold = new CountDownLatch(1);
		// The listener holds its reply on the latch for up to WAIT ms, so the request is still
		// pending when it is cancelled.
		dispatcher.addMessageListener("RawEventChannel", (MsgListener) arg -> {
			try {
				hold.await(WAIT, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "re:" + arg;
		});
		// after the dispatcher's own listener, so it sees a reply once the dispatcher has handled it
		final BlockingQueue<String> replied = new LinkedBlockingQueue<String>();
		MessageChannelsManager manager = context.getBean("messageChannelsManager", MessageChannelsManager.class);
		manager.addMessageListener("RawEventChannel", (MessageObjectListener) mo -> {
			// Only replies carry a response id, the id of the request they answer, so the
			// cancelled id appears here once the late reply arrives.
			if (mo.getResponseId() != null) {
				replied.add(mo.getResponseId());
			}
		});
		BlockingQueue<Serializable> answers = new LinkedBlockingQueue<Serializable>();
		String cancelled = dispatcher.dispatch("RawEventChannel", "held", 5000, answers::add);
		dispatcher.cancel(cancelled);
		hold.countDown();
		assertEquals(cancelled, next(replied));
		// The reply arrived after the cancel, yet the callback was never called.
		assertTrue(answers.isEmpty());

		dispatcher.addMessageListener("AuditChannel", (MsgObjectListener) mo -> null);
		((JmsMessageDispatcher) dispatcher).setMaxWaitingResponses(2);
		String first = dispatcher.dispatch("AuditChannel", "q1", 0, answers::add);
		dispatcher.dispatch("AuditChannel", "q2", 0, answers::add);
		try {
			dispatcher.dispatch("AuditChannel", "q3", 0, answers::add);
			fail("a third waiting response exceeds the limit of 2");
		} catch (WaitingResponsesExceedException e) {
			// The exception text lists the waiting messages after this fixed prefix.
			assertTrue(e.getMessage().startsWith("Waiting messages are : "));
		}
		// Cancelling one waiting request frees a slot under the limit of 2, so the third dispatch
		// now goes through.
		dispatcher.cancel(first);
		dispatcher.dispatch("AuditChannel", "q3", 0, answers::add);
	}

	@Test
	public void connectionLossReconnectAndDisconnectConnect() throws Exception {
		BlockingQueue<Boolean> states = new LinkedBlockingQueue<Boolean>();
		// The channel is already connected, so the first state delivered is true.
		dispatcher.addConnectionListener("KeepAliveChannel", states::add);
		assertTrue(next(states));
		final BlockingQueue<Serializable> received = new LinkedBlockingQueue<Serializable>();
		dispatcher.addMessageListener("KeepAliveChannel", (MsgListener) arg -> {
			received.add(arg);
			return null;
		});

		// Stopping the broker must report false, and restarting it on the same port must report
		// true, reconnecting at the 1 s interval set in startDispatcher.
		stopBroker(port);
		assertFalse(next(states));
		startBroker(port);
		assertTrue(next(states));
		// Sending waits for the dispatcher's own isConnected, not only for the listener's true.
		await("reconnected", dispatcher::isConnected);
		dispatcher.send("KeepAliveChannel", "after-restart");
		assertEquals("after-restart", next(received));

		// The dispatcher's own disconnect and connect are tested apart from the broker restart;
		// the send afterwards shows that the listener added earlier still receives.
		dispatcher.disconnect();
		assertFalse(dispatcher.isConnected());
		dispatcher.connect();
		assertTrue(dispatcher.isConnected());
		dispatcher.send("KeepAliveChannel", "after-reconnect");
		assertEquals("after-reconnect", next(received));
	}

	@Test
	public void answerWithinExpirationNeverTimesOut() throws Exception {
		// The 400 ms sleep puts the reply well inside its 1000 ms expiration but past a tick of
		// the checker.
		dispatcher.addMessageListener("AuditChannel", (MsgListener) arg -> {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "re:" + arg;
		});
		// an unanswered request times out on a tick of the 1 s timeout checker
		BlockingQueue<Serializable> tick = new LinkedBlockingQueue<Serializable>();
		// With a 1 ms expiration the request expires on the checker's next tick, so the return of
		// next(tick) lines the test thread up with a tick.
		dispatcher.dispatch("KeepAliveChannel", "unanswered", 1, tick::add);
		next(tick);
		// made 0.2 s before the next tick, answered after 0.4 s of its 1 s
		Thread.sleep(800);
		// A checker that expired any request still waiting at its next tick would fail this
		// dispatch 0.2 s in; the assertion requires the reply at 0.4 s.
		assertEquals("re:late", dispatcher.dispatch("AuditChannel", "late", 1000));
	}
}
