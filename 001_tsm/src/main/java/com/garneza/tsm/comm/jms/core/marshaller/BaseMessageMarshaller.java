/*
 * Shared property handling for the JMS marshallers. On send, setMessageProperties copies a map of
 * named values onto a message. Each entry passes through setMessageProperty, which drops names in
 * the reserved set, routes MRId and MRd to JMS headers through setHeader, and otherwise picks a
 * typed property setter. On receive, unmarshallProperties rebuilds a map by reading the headers
 * through getHeader and then every message property. The reserved set is filled once per instance
 * in the constructor and only read after that.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.comm.jms.core.MessageMarshaller;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;

public abstract class BaseMessageMarshaller implements
        MessageMarshaller {
    
    /**
     * The field is declared below, but its initializer still runs before this body, so add()
     * always sees an existing set.
     */
    public BaseMessageMarshaller() {
        unmarshallProperties.add("MExp");
        unmarshallProperties.add("MDst");
        unmarshallProperties.add("MCl");
        unmarshallProperties.add("MTs");
        unmarshallProperties.add("MDM");
    }
    
    /**
     * Names that setMessageProperty skips on send, so entries with these keys never reach the
     * message.
     */
    private Set<String> unmarshallProperties = new HashSet<String>();
    
    protected void setMessageProperties(Message message,
            Map<String, Serializable> msgProps) throws JMSException {
        if (msgProps == null) {
            return;
        }
        // If the map has no MPri, the int Message.DEFAULT_PRIORITY (4) is written. If MPri is
        // present with a null value, the default is written first and the loop then replaces it
        // with a null string property.
        if (msgProps.get("MPri") == null) {
            setMessageProperty(message, "MPri", Message.DEFAULT_PRIORITY);
        }
        for (Map.Entry<String, Serializable> entry : msgProps.entrySet()) {
            setMessageProperty(message, entry.getKey(), entry.getValue());
        }
    }
    
    protected void setMessageProperty(Message message, String name,
            Object value) throws JMSException {
        // Reserved names are checked before the null test, so a null value for one of them also
        // writes nothing.
        if (isUnmarshallProperty(name)) {
            return;
        } else if (value == null) {
            message.setStringProperty(name, null);
            return;
        }
        // Names handled as headers return here and are never also written as properties.
        if (setHeader(message, name, value)) {
            return;
        }
        // Boolean, Integer, Long, Double and String use their typed setters. Anything else, such
        // as Short, Float or Byte, goes to setObjectProperty.
        if (value instanceof Boolean) {
            message.setBooleanProperty(name, (Boolean) value);
        } else if (value instanceof Integer) {
            message.setIntProperty(name, (Integer) value);
        } else if (value instanceof Long) {
            message.setLongProperty(name, (Long) value);
        } else if (value instanceof Double) {
            message.setDoubleProperty(name, (Double) value);
        } else if (value instanceof String) {
            message.setStringProperty(name, value.toString());
        } else {
            message.setObjectProperty(name, value);
        }
    }
    
    protected boolean isUnmarshallProperty(String name) {
        return unmarshallProperties.contains(name);
    }
    
    /**
     * Returns true only for a name it wrote as a header. MRd must hold a Boolean or the cast
     * throws ClassCastException, while MRId accepts any value through toString.
     */
    protected boolean setHeader(Message message, String name,
            Object value) throws JMSException {
        if (name.equals("MRId")) {
            message.setJMSCorrelationID(value.toString());
            return true;
        } else if (name.equals("MRd")) {
            message.setJMSRedelivered((Boolean) value);
            return true;
        }
        return false;
    }
    
    /**
     * Header entries are put first and properties second, so a property whose name matches a
     * header key, such as MId, overwrites that entry.
     */
    protected Map<String, Serializable> unmarshallProperties(Message message)
            throws MessageException {
        Map<String, Serializable> msgProps = new HashMap<String, Serializable>();
        try {
            getHeader(message, msgProps);
            Enumeration<String> names = message.getPropertyNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                // JMS property values are primitive wrappers or String, all of which are
                // Serializable, so this cast holds.
                msgProps.put(name, (Serializable) message.getObjectProperty(name));
            }
            // A missing MPri reads back as 0, not the DEFAULT_PRIORITY that setMessageProperties
            // writes on send.
            if (msgProps.get("MPri") == null) {
                msgProps.put("MPri", 0);
            }
            return msgProps;
        } catch (JMSException e) {
            throw new MessageException("Unmarshall properties failed!", e);
        }
    }
    
    /**
     * MId takes a string property named MId and falls back to the provider's message ID when it is
     * absent. MRId and MTp are added only when non-null. MDM, MRd and MTs are always added,
     * autoboxed from the delivery mode, the redelivered flag and the timestamp.
     */
    protected void getHeader(Message message,
            Map<String, Serializable> msgProps) throws JMSException {
        String messageId = message.getStringProperty("MId");
        if (messageId == null) {
            msgProps.put("MId", message.getJMSMessageID());
        } else {
            msgProps.put("MId", messageId);
        }
        if (message.getJMSCorrelationID() != null) {
            msgProps.put("MRId", message.getJMSCorrelationID());
        }
        msgProps.put("MDM", message.getJMSDeliveryMode());
        msgProps.put("MRd", message.getJMSRedelivered());
        msgProps.put("MTs", message.getJMSTimestamp());
        if (message.getJMSType() != null) {
            msgProps.put("MTp", message.getJMSType());
        }
    }
}
