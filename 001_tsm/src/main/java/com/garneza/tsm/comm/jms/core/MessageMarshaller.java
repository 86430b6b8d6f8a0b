/*
 * Converts between MessageObject and JMS Message both ways; marshall takes the session because JMS
 * messages are created from one.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.MessageObject;

import javax.jms.Message;
import javax.jms.Session;

public interface MessageMarshaller {
	
	public Message marshall(Session session, MessageObject object) throws MessageException;
	
	public MessageObject unmarshall(Message message) throws MessageException;
}
