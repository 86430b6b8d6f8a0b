/*
 * Declares a destination bound to a JMS session. It has connect and disconnect against that
 * session, a marshaller for MessageObjects, configuration metadata, and access to the JMS
 * Destination. Extending ChannelDestination lets it be passed where a channel-level destination is
 * expected.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.ChannelDestination;
import com.garneza.tsm.comm.jms.metadata.MessageDestinationMetadata;

import javax.jms.Destination;
import javax.jms.Session;

public interface MessageDestination extends ChannelDestination {

	public void connect(Session session) throws MessageException;
	
	public void disconnect() throws MessageException;
	
	public boolean isConnected();
	
	public void setMessageMarshaller(MessageMarshaller marshaller);
	
	public MessageMarshaller getMessageMarshaller();
	
	public void setMessageDestinationMetadata(MessageDestinationMetadata metadata);
	
	public MessageDestinationMetadata getMessageDestinationMetadata();
	
	public Destination getDestination();
}
