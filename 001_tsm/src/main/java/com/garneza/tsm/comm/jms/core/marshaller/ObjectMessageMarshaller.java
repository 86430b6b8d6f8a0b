/*
 * Carries payloads in JMS ObjectMessages, either as the object itself or, when compression is
 * requested, as its compressed bytes with MCmp set. unmarshall works in two steps. The first reads
 * properties and the MCmp flag, and its failures become MessageException. The second reads the
 * body, and its failures are caught rather than thrown. One lazily created instance is shared
 * through getMarshaller.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.io.ObjectCompressor;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

public class ObjectMessageMarshaller extends BaseMessageMarshaller {
    
    private static ObjectMessageMarshaller marshaller = null;
    
    protected ObjectMessageMarshaller() {
    }
    
    public static synchronized ObjectMessageMarshaller getMarshaller() {
        if (marshaller == null) {
            marshaller = new ObjectMessageMarshaller();
        }
        return marshaller;
    }
    
    /**
     * Sets only the body, with no properties and no MCmp, so unmarshall treats it as uncompressed.
     */
    public Message marshall(Session session, Serializable object)
            throws MessageException {
        ObjectMessage message;
        try {
            message = session.createObjectMessage();
        } catch (JMSException e) {
            throw new MessageException("Create object message failed!", e);
        }
        try {
            message.setObject(object);
            return message;
        } catch (JMSException e) {
            throw new MessageException("Fill message failed!", e);
        }
    }

	@Override
	public Message marshall(Session session, MessageObject message)
			throws MessageException {
		ObjectMessage objMsg;
		try {
			objMsg = session.createObjectMessage();
		} catch (JMSException e) {
			throw new MessageException("Create object message failed!", e);
		}
		try {
			setMessageProperties(objMsg, message.getProperties());
			if (!message.isCompression()) {
				objMsg.setObject(message.getObject());
			} else {
				byte[] byteObject = ObjectCompressor.compress(message.getObject());
				objMsg.setBooleanProperty("MCmp", true);
				// A byte[] is Serializable, so the compressed form travels in the same
				// ObjectMessage body.
				objMsg.setObject(byteObject);
			}
			return objMsg;
		} catch (Exception e) {
			throw new MessageException("Fill message failed!", e);
		}
	}

	@Override
	public MessageObject unmarshall(Message message) throws MessageException {
		ObjectMessage objMsg = (ObjectMessage)message;
		MessageObject msgObject = new MessageObject();
		boolean compression = false;
		try {
			msgObject.setProperties(unmarshallProperties(message));
			// getBooleanProperty yields false when MCmp was never set.
			compression = message.getBooleanProperty("MCmp");
		} catch (Exception e) {
			throw new MessageException("Unmarshall message failed!"+e.getMessage());
		}
		// This try is kept separate from the first one, so the properties are already stored on
		// msgObject when reading or decompressing the body fails.
		try {
			if (!compression) {
				msgObject.setObject(objMsg.getObject());
			} else {
				// In the compressed branch, a body that is not a byte[] fails this cast and is
				// handled by the catch below.
				byte[] byteObject = (byte[])objMsg.getObject();
				msgObject.setObject((Serializable)ObjectCompressor.decompress(byteObject));
			}
		}catch(Exception e){
			// the failure itself is delivered as the message body
			msgObject.setObject(e);
		}
		return msgObject;
	}
}
