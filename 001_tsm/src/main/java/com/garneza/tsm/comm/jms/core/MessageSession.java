/*
 * Declares one JMS session created from a Connection together with the destinations that share it.
 * It offers connect and disconnect, lookup of a destination by name, and accessors for metadata
 * and the destination list.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.jms.metadata.MessageSessionMetadata;

import java.util.List;

import javax.jms.Connection;

public interface MessageSession {
	
	public void connect(Connection connection) throws MessageException;
	
	public void disconnect() throws MessageException;
	
	public boolean isConnected();
	
	public MessageDestination getMessageDestinationByName(String name);
	
	public void setMessageSessionMetadata(MessageSessionMetadata metadata);
	
	public MessageSessionMetadata getMessageSessionMetadata();
	
	public List<MessageDestination> getMessageDestinations();
	
	public void setMessageDestinations(List<MessageDestination> destinations);
}
