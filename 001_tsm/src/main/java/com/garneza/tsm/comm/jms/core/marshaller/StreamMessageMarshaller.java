/*
 * Carries payloads in JMS StreamMessages as one written object. Values that isStreamable accepts
 * are written directly. Any other value, or any MessageObject flagged for compression, is
 * compressed to bytes and written with MCmp set. unmarshall reads one object back and decompresses
 * it when MCmp is set. One lazily created instance is shared through getMarshaller.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.io.ObjectCompressor;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.StreamMessage;

public class StreamMessageMarshaller extends BaseMessageMarshaller {
    
    private static StreamMessageMarshaller marshaller = null;
    
    protected StreamMessageMarshaller() {
    }
    
    public static synchronized StreamMessageMarshaller getMarshaller() {
        if (marshaller == null) {
            marshaller = new StreamMessageMarshaller();
        }
        return marshaller;
    }
    
    /**
     * Writes the object as-is, without MCmp. StreamMessage.writeObject accepts only primitive
     * wrappers, String and byte[], so other types raise a JMSException, which is wrapped as
     * MessageException.
     */
    public Message marshall(Session session, Serializable object)
            throws MessageException {
        StreamMessage message;
        try {
            message = session.createStreamMessage();
        } catch (JMSException e) {
            throw new MessageException("Create map message failed!", e);
        }
        try {
            message.writeObject(object);
            return message;
        } catch (JMSException e) {
            throw new MessageException("Fill message failed!", e);
        }
    }
    
    @Override
    public Message marshall(Session session, MessageObject message)
            throws MessageException {
        StreamMessage streamMsg;
        try {
            streamMsg = session.createStreamMessage();
        } catch (JMSException e) {
            throw new MessageException("Create map message failed!", e);
        }
        try {
            setMessageProperties(streamMsg, message.getProperties());
            // Non-streamable types fall back to compression, so writeObject gets a byte[] instead
            // of a type it rejects. For example, a Date payload is compressed even when
            // compression is off.
            if (!message.isCompression() && isStreamable(message.getObject())) {
                streamMsg.writeObject(message.getObject());
            } else {
                byte[] byteObject = ObjectCompressor.compress(
                        message.getObject());
                streamMsg.setBooleanProperty("MCmp", true);
                streamMsg.writeObject(byteObject);
            }
            return streamMsg;
        } catch (Exception e) {
            throw new MessageException("Fill message failed!", e);
        }
    }

    /**
     * Matches the types StreamMessage.writeObject accepts. null is included and is written as a
     * null stream entry.
     */
    private static boolean isStreamable(Object o) {
        return o == null || o instanceof String || o instanceof byte[]
                || o instanceof Boolean || o instanceof Character
                || o instanceof Byte || o instanceof Short
                || o instanceof Integer || o instanceof Long
                || o instanceof Float || o instanceof Double;
    }

	@Override
	public MessageObject unmarshall(Message message) throws MessageException {
		StreamMessage streamMsg = (StreamMessage)message;
		MessageObject msgObject = new MessageObject();
		try {
			msgObject.setProperties(unmarshallProperties(message));
			boolean compression = message.getBooleanProperty("MCmp");
			if (!compression) {
				// Reads only the single object marshall wrote; any further stream items are left
				// unread.
				msgObject.setObject((Serializable)streamMsg.readObject());
			} else {
				// A compressed body must read back as a byte[] to pass this cast. Otherwise the
				// failure surfaces as MessageException.
				byte[] byteObject = (byte[])streamMsg.readObject();
				msgObject.setObject((Serializable)ObjectCompressor.decompress(byteObject));
			}
			return msgObject;
		} catch (Exception e) {
			throw new MessageException("Unmarshall message failed!", e);
		}
	}
}
