/*
 * Carries payloads in JMS BytesMessage bodies, either as Java-serialized bytes or, with MCmp set,
 * as the output of ObjectCompressor.compress, and reverses this on receive. The MessageObject
 * overload writes properties through the base class before the body. unmarshall reads the
 * properties, then the whole body, and chooses deserialization or decompression based on MCmp. One
 * lazily created instance is shared through getMarshaller.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.io.ObjectCompressor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.lang.SerializationUtils;

public class BytesMessageMarshaller extends BaseMessageMarshaller {
    
    /**
     * Created on the first getMarshaller call. Because that method is synchronized, two threads
     * cannot each create an instance.
     */
    private static BytesMessageMarshaller marshaller = null;
    
    protected BytesMessageMarshaller() {
    }
    
    public static synchronized BytesMessageMarshaller getMarshaller() {
        if (marshaller == null) {
            marshaller = new BytesMessageMarshaller();
        }
        return marshaller;
    }
    
    /**
     * Writes only the serialized body, with no properties and no MCmp, so unmarshall treats the
     * result as an uncompressed object.
     */
    public Message marshall(Session session, Serializable object)
            throws MessageException {
        BytesMessage message;
        try {
            message = session.createBytesMessage();
        } catch (JMSException e) {
            throw new MessageException("Create map message failed!", e);
        }
        try {
            message.writeBytes(SerializationUtils.serialize(object));
            return message;
        } catch (JMSException e) {
            throw new MessageException("Fill message failed!", e);
        }
    }
    
    @Override
    public Message marshall(Session session, MessageObject message)
            throws MessageException {
        BytesMessage bytesMsg;
        try {
            bytesMsg = session.createBytesMessage();
        } catch (JMSException e) {
            throw new MessageException("Create map message failed!", e);
        }
        try {
            setMessageProperties(bytesMsg, message.getProperties());
            // Both branches fill the whole body. Only the compressed branch sets MCmp, which tells
            // unmarshall to decompress instead of deserializing.
            if (!message.isCompression()) {
                // 序列化为字节，与unmarshall中的ObjectInputStream对应
                bytesMsg.writeBytes(SerializationUtils.serialize(message.getObject()));
            } else {
                byte[] byteObject = ObjectCompressor.compress(
                        message.getObject());
                bytesMsg.setBooleanProperty("MCmp", true);
                // On a BytesMessage, writeObject with a byte[] writes the array's contents, the
                // same as writeBytes.
                bytesMsg.writeObject(byteObject);
            }
            return bytesMsg;
        } catch (Exception e) {
            throw new MessageException("Fill message failed!", e);
        }
    }
    
    @Override
    public MessageObject unmarshall(Message message)
            throws MessageException {
        BytesMessage bytesMsg = (BytesMessage) message;
        MessageObject msgObject = new MessageObject();
        ObjectInputStream ois = null;
        try {
            msgObject.setProperties(unmarshallProperties(message));
            // A received BytesMessage is read-only, so getBodyLength is allowed here. The cast to
            // int caps the buffer at Integer.MAX_VALUE bytes.
            byte[] byteBuf = new byte[(int) bytesMsg.getBodyLength()];
            bytesMsg.readBytes(byteBuf);
            // getBooleanProperty returns false when MCmp was never set, so bodies from the
            // Serializable overload take the deserialization path.
            boolean compression = message.getBooleanProperty("MCmp");
            if (!compression) {
                ois = new ObjectInputStream(new ByteArrayInputStream(byteBuf));
                msgObject.setObject((Serializable)ois.readObject());
            } else {
                msgObject.setObject((Serializable)ObjectCompressor.decompress(byteBuf));
            }
            return msgObject;
        } catch (Exception e) {
            throw new MessageException("Unmarshall message failed!", e);
        } finally {
            // The stream wraps an in-memory array. A close failure is only printed and does not
            // replace the result or the thrown exception.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
