/*
 * Maps a message-type name to the marshaller of that kind. Each call returns the shared singleton
 * for that type, not a new object.
 */
package com.garneza.tsm.comm.jms.core.marshaller;

import com.garneza.tsm.comm.jms.core.MessageMarshaller;
import com.garneza.tsm.util.StringFormater;

/**
 * 提供消息转换模式的工厂类
 */
public class MessageMarshallerFactory {
    
    /**
     * These five constants are the only values createMarshaller accepts.
     */
    public static final String MAP_MESSAGE = "MAP_MESSAGE";
    
    public static final String OBJECT_MESSAGE = "OBJECT_MESSAGE";
    
    public static final String STREAM_MESSAGE = "STREAM_MESSAGE";
    
    public static final String BYTES_MESSAGE = "BYTES_MESSAGE";
    
    public static final String TEXT_MESSAGE = "TEXT_MESSAGE";
    
    /**
     * 根据消息模式创建相应的消息转换器
     *
     * @param messageType 消息模式
     * @return 返回消息转换器
     */
    public static MessageMarshaller createMarshaller(String messageType){
        // Matching is exact and case-sensitive. A null messageType throws NullPointerException
        // here, and an unknown name falls through to the IllegalArgumentException below.
        if (messageType.equals(MAP_MESSAGE)) {
            return MapMessageMarshaller.getMarshaller();
        } else if (messageType.equals(BYTES_MESSAGE)) {
            return BytesMessageMarshaller.getMarshaller();
        } else if (messageType.equals(OBJECT_MESSAGE)) {
            return ObjectMessageMarshaller.getMarshaller();
        } else if (messageType.equals(STREAM_MESSAGE)) {
            return StreamMessageMarshaller.getMarshaller();
        } else if (messageType.equals(TEXT_MESSAGE)) {
            return TextMessageMarshaller.getMarshaller();
        }
        // The {} placeholder is filled with the rejected value, so the error names the type that
        // was passed in.
        throw new IllegalArgumentException(StringFormater.format("Invalid messageType '{}'",
                messageType));
    }
}
