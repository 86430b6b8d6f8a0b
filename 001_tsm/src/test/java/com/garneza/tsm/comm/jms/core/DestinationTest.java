/*
 * Checks that a destination still sends after its first producer creation on the session failed. A
 * dynamic proxy wraps a real session of an embedded broker and throws a JMSException from
 * createProducer once, passing every other call through to the real session. The first send
 * through the destination is expected to fail with MessageException. The second must return a
 * non-null result, and a plain consumer on the same queue must receive the message.
 */
package com.garneza.tsm.comm.jms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.marshaller.MessageMarshallerFactory;
import com.garneza.tsm.comm.jms.metadata.MessageDestinationMetadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.junit.Test;

/**
 * A destination on a session of an embedded broker whose first producer creation fails.
 */
public class DestinationTest extends CommTestSupport {

	@Test
	public void aSendAfterAFailedProducerCreationTriesAgain() throws Exception {
		int port = freePort();
		startBroker(port);
		Session real = session(port);
		// The consumer is made on the real session before the proxy exists, so the failing
		// createProducer never touches it.
		MessageConsumer consumer = real.createConsumer(real.createQueue("q"));
		// Counts the createProducer calls still to fail: getAndDecrement returns 1 on the first
		// call and 0 or less afterwards, so only the first call throws.
		AtomicInteger failures = new AtomicInteger(1);
		Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Session.class }, (proxy, method, args) -> {
					if (method.getName().equals("createProducer") && failures.getAndDecrement() > 0) {
						throw new JMSException("broker busy");
					}
					try {
						return method.invoke(real, args);
					} catch (InvocationTargetException e) {
						// Method.invoke wraps what the real session throws, so the cause is
						// rethrown to give the destination the same exception it would get without
						// the proxy.
						throw e.getCause();
					}
				});
		MessageDestinationMetadata metadata = new MessageDestinationMetadata();
		// A queue whose real name is "q" points the destination at the queue the consumer reads.
		metadata.setType("QUEUE");
		metadata.setRealName("q");
		DefaultMessageDestination destination = new DefaultMessageDestination();
		destination.setMessageDestinationMetadata(metadata);
		destination.setMessageMarshaller(
				MessageMarshallerFactory.createMarshaller(MessageMarshallerFactory.OBJECT_MESSAGE));
		destination.connect(session);
		MessageObject message = new MessageObject();
		message.setObject("second");
		try {
			destination.send(message);
			fail();
		} catch (MessageException expected) {
		}
		assertNotNull(destination.send(message));
		// The destination's own marshaller, made for OBJECT_MESSAGE, reads back the body the
		// broker delivered, so this checks the payload of the retried send.
		assertEquals("second", destination.getMessageMarshaller().unmarshall(consumer.receive(WAIT)).getObject());
	}
}
