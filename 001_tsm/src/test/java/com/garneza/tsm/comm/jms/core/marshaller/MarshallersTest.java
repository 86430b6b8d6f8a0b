/*
 * Sends one message for each pair of the five message types in MessageMarshallerFactory and
 * compression off or on, through a channels manager on an embedded broker. For each pair it checks
 * that the listener gets back the payload, message id, name, a property and the compression flag.
 * Each pair builds, connects and destroys its own manager, so ten managers use one broker in turn.
 * A second test marshals a Date with the map marshaller directly on a broker session and checks
 * that it unmarshalls to an equal object.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.DefaultMessageChannelsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A message through a channel of each message type, with and without compression of its
 * destination, against an embedded broker.
 */
public class MarshallersTest extends CommTestSupport {

	@Test
	public void everyMessageTypeWithAndWithoutCompression() throws Exception {
		int port = freePort();
		startBroker(port);
		for (String type : new String[] { MessageMarshallerFactory.MAP_MESSAGE, MessageMarshallerFactory.OBJECT_MESSAGE,
				MessageMarshallerFactory.STREAM_MESSAGE, MessageMarshallerFactory.BYTES_MESSAGE,
				MessageMarshallerFactory.TEXT_MESSAGE }) {
			for (boolean compression : new boolean[] { false, true }) {
				String what = type + " compression=" + compression;
				// Only the message type and the compression flag change between iterations; the
				// other settings stay the same for every pair.
				DefaultMessageChannelsManager manager = manager("portA", String.valueOf(port), "cluster",
						"SEQUENCE_EQUALIZER_BACKUP", "first", "A", "second", "A", "messagetype", type, "compression",
						String.valueOf(compression));
				// The listener feeds a queue so the test thread can wait for delivery with a
				// timeout.
				BlockingQueue<MessageObject> received = new LinkedBlockingQueue<MessageObject>();
				manager.addMessageListener("C", received::add);
				manager.connect();

				// uncompressed JMS bodies of the map, stream, bytes and text types take plain values;
				// compressed ones any serializable object
				Serializable payload = compression ? new ArrayList<Object>(Arrays.asList("é", 7)) : "payload é";
				MessageObject message = new MessageObject();
				message.setObject(payload);
				message.setMessageName("report");
				message.setProperty("count", 42);
				String id = manager.send("C", message);

				// poll gives null after WAIT ms, and the assertNotNull below then reports which
				// type and flag failed.
				MessageObject got = received.poll(WAIT, TimeUnit.MILLISECONDS);
				assertNotNull(what, got);
				assertEquals(what, payload, got.getObject());
				// The id returned by send must be the id the receiving side sees.
				assertEquals(what, id, got.getMessageId());
				assertEquals(what, "report", got.getMessageName());
				assertEquals(what, 42, got.getProperty("count"));
				// On the receiving side the flag follows the destination setting, so it is true
				// only in the compressed runs.
				assertEquals(what, compression, got.isCompression());
				// Destroying each manager before the next iteration leaves one manager on the
				// broker at a time.
				manager.destroy();
			}
		}
	}

	@Test
	public void aMapMessageTakesAnyObject() throws Exception {
		int port = freePort();
		startBroker(port);
		// getMarshaller is cast to the map marshaller, and a Date is passed to it directly, so
		// this covers a value other than the plain map types.
		MapMessageMarshaller marshaller = (MapMessageMarshaller) MapMessageMarshaller.getMarshaller();
		Serializable date = new java.util.Date(5);
		assertEquals(date, marshaller.unmarshall(marshaller.marshall(session(port), date)).getObject());
	}
}
