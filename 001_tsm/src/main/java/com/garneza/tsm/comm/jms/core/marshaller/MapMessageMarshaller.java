/*
 * Carries payloads in JMS MapMessages. Values that isMapValue accepts (null, primitive wrappers,
 * String, byte[], Map, List) are stored as-is under the MESSAGE_OBJECT key. Any other value, or
 * any MessageObject flagged for compression, is compressed to bytes, stored under the same key,
 * and marked with MCmp. The Serializable overload also spreads a Map payload across individual map
 * entries. unmarshall reads MESSAGE_OBJECT back and decompresses it when MCmp is set. One lazily
 * created instance is shared.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.comm.jms.core.MessageMarshaller;
import com.garneza.tsm.util.io.ObjectCompressor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

public class MapMessageMarshaller extends BaseMessageMarshaller {
    
    /**
     * Typed as the MessageMarshaller interface, unlike the field in the sibling marshallers. It is
     * created once, under getMarshaller's lock.
     */
    private static MessageMarshaller marshaller = null;
    
    protected MapMessageMarshaller() {
    }
    
    public static synchronized MessageMarshaller getMarshaller() {
        if (marshaller == null) {
            marshaller = new MapMessageMarshaller();
        }
        return marshaller;
    }
    
    @SuppressWarnings("unchecked")
    public Message marshall(Session session, Serializable object)
            throws MessageException {
        MapMessage message;
        try {
            message = session.createMapMessage();
        } catch (JMSException e) {
            throw new MessageException("Create map message failed!", e);
        }
        try {
            // A Map payload becomes one map entry per key and gets no MESSAGE_OBJECT entry. The
            // unchecked cast assumes String keys; any other key type throws ClassCastException in
            // the loop, which is wrapped as MessageException.
            if (object instanceof Map<?, ?>) {
                Map<String, Object> map = (Map<String, Object>) object;
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    setField(message, entry.getKey(), entry.getValue());
                }
                return message;
            } else if (isMapValue(object)) {
                message.setObject("MESSAGE_OBJECT", object);
                return message;
            } else {
                // All remaining objects are stored as compressed bytes with MCmp set, which
                // matches the branch unmarshall takes for them.
                message.setBooleanProperty("MCmp", true);
                message.setObject("MESSAGE_OBJECT", ObjectCompressor.compress(object));
                return message;
            }
        } catch (Exception e) {
            throw new MessageException("Fill message failed!", e);
        }
    }
    
    /**
     * Picks a typed setter for Boolean, Integer, Long, Double and String. Short, Float, Byte,
     * Character, byte[] and every other type go to setObject.
     */
    protected void setField(MapMessage message, String name,
            Object value) throws JMSException {
        if (value instanceof Boolean) {
            message.setBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            message.setInt(name, (Integer) value);
        } else if (value instanceof Long) {
            message.setLong(name, (Long) value);
        } else if (value instanceof Double) {
            message.setDouble(name, (Double) value);
        } else if (value instanceof String) {
            message.setString(name, value.toString());
        } else {
            message.setObject(name, value);
        }
    }

	@Override
	public Message marshall(Session session, MessageObject message)
			throws MessageException {
		MapMessage mapMsg;
		try {
			mapMsg = session.createMapMessage();
		} catch (JMSException e) {
			throw new MessageException("Create map message failed!", e);
		}
		try {
			setMessageProperties(mapMsg, message.getProperties());
			// Compression is used when requested or when isMapValue rejects the payload. For
			// example, a custom Serializable bean is compressed even with compression turned off.
			if (!message.isCompression() && isMapValue(message.getObject())) {
				mapMsg.setObject("MESSAGE_OBJECT", message.getObject());
			} else {
				byte[] byteObject = ObjectCompressor.compress(message.getObject());
				mapMsg.setBooleanProperty("MCmp", true);
				mapMsg.setObject("MESSAGE_OBJECT", byteObject);
			}
			return mapMsg;
		} catch (Exception e) {
			throw new MessageException("Fill message failed!", e);
		}
	}

	/**
	 * Lists the value types sent uncompressed under MESSAGE_OBJECT. null counts as one of them, so
	 * a null payload is stored as a null entry.
	 */
	private static boolean isMapValue(Object value) {
		return value == null || value instanceof Boolean || value instanceof Byte
				|| value instanceof Short || value instanceof Character
				|| value instanceof Integer || value instanceof Long
				|| value instanceof Float || value instanceof Double
				|| value instanceof String || value instanceof byte[]
				|| value instanceof Map || value instanceof List;
	}

	@Override
	public MessageObject unmarshall(Message message) throws MessageException {
		MapMessage mapMsg = (MapMessage)message;
		MessageObject msgObject = new MessageObject();
		try {
			msgObject.setProperties(unmarshallProperties(message));
			// A missing MCmp reads as false, so payloads written without it, including the
			// Map-spread form, take the direct path.
			boolean compression = message.getBooleanProperty("MCmp");
			if (!compression) {
				msgObject.setObject((Serializable)mapMsg.getObject("MESSAGE_OBJECT"));
			} else {
				// The compressed branch expects a byte[] under MESSAGE_OBJECT. Any other type
				// fails this cast and surfaces as MessageException.
				byte[] byteObject = (byte[])mapMsg.getObject("MESSAGE_OBJECT");
				msgObject.setObject((Serializable)ObjectCompressor.decompress(byteObject));
			}
			return msgObject;
		} catch (Exception e) {
			throw new MessageException("Unmarshall message failed!", e);
		}
	}
}
