/*
 * Carries payloads in JMS TextMessages. Without compression the body is the payload's toString, so
 * only a String payload comes back unchanged. With compression the object is compressed,
 * Base64-encoded to text and marked with MCmp, and unmarshall decodes and decompresses it. One
 * lazily created instance is shared through getMarshaller.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.io.ObjectCompressor;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.codec.binary.Base64;

public class TextMessageMarshaller extends BaseMessageMarshaller {
    
    private static TextMessageMarshaller marshaller = null;
    
    protected TextMessageMarshaller() {
    }
    
    public static synchronized TextMessageMarshaller getMarshaller() {
        if (marshaller == null) {
            marshaller = new TextMessageMarshaller();
        }
        return marshaller;
    }

	@Override
	public Message marshall(Session session, MessageObject message)
			throws MessageException {
		TextMessage textMsg;
		try {
			textMsg = session.createTextMessage();
		} catch (JMSException e) {
			throw new MessageException("Create map message failed!", e);
		}
		try {
			setMessageProperties(textMsg, message.getProperties());
			if (!message.isCompression()) {
				// A null payload throws NullPointerException here, which surfaces as
				// MessageException.
				textMsg.setText(message.getObject().toString());
			} else {
				byte[] byteObject = ObjectCompressor.compress(message.getObject());
				// Base64 turns the compressed bytes into characters a TextMessage can carry, at
				// about 4/3 of the byte length. For example, 30 bytes become 40 characters.
				String text = Base64.encodeBase64String(byteObject);
				textMsg.setBooleanProperty("MCmp", true);
				textMsg.setText(text);
			}
			return textMsg;
		} catch (Exception e) {
			throw new MessageException("Fill message failed!", e);
		}
	}

	@Override
	public MessageObject unmarshall(Message message) throws MessageException {
		TextMessage textMsg = (TextMessage)message;
		MessageObject msgObject = new MessageObject();
		try {
			msgObject.setProperties(unmarshallProperties(message));
			boolean compression = message.getBooleanProperty("MCmp");
			if (!compression) {
				// Returns the text itself, so an uncompressed payload arrives in its string form,
				// not as its original type.
				msgObject.setObject(textMsg.getText());
			} else {
				String text = textMsg.getText();
				// The Base64 step is undone before decompressing, which reverses the order used in
				// marshall.
				byte[] byteObject = Base64.decodeBase64(text);
				msgObject.setObject((Serializable)ObjectCompressor.decompress(byteObject));
			}
			return msgObject;
		} catch (Exception e) {
			throw new MessageException("Unmarshall message failed!", e);
		}
	}
}
