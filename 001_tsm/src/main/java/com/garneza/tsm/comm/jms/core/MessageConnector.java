/*
 * Declares one broker connection that holds a list of message sessions. It has connect and
 * disconnect, lookup of destinations by name returning a list, and named JMS exception listeners.
 * isDisconnected answers for a given MessageException whether the connection counts as lost.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.jms.metadata.MessageConnectorMetadata;

import java.util.List;

import javax.jms.ExceptionListener;

public interface MessageConnector {
	
	public void connect() throws MessageException;
	
	public void disconnect() throws MessageException;
	
	public boolean isConnected();
	
	public boolean isDisconnected(MessageException e);
	
	public List<MessageSession> getMessageSessions();
	
	public void setMessageSessions(List<MessageSession> sessions);
	
	public List<MessageDestination> getMessageDestinationByName(String name);
	
	public MessageConnectorMetadata getMessageConnectorMetadata();
	
	public void setMessageConnectorMetadata(MessageConnectorMetadata metadata);

	public void addExceptionListener(String name, ExceptionListener listener);
	
	public ExceptionListener removeExceptionListener(String name);
	
	public String getUrl();
}
