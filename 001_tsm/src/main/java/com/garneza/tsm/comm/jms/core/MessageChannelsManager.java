/*
 * Declares a facade over several channels addressed by name. Message and connection listeners are
 * added and removed per channel name, and messages go either to a named channel or straight to a
 * ChannelDestination. It also carries the shared lifecycle and exposes the configuration metadata.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.ChannelDestination;
import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.jms.metadata.MessageConfigurationMetadata;

public interface MessageChannelsManager {
	
	public void addMessageListener(String channel, MessageObjectListener listener);
	
	public MessageObjectListener removeMessageListener(String channel, MessageObjectListener listener);
	
	public void addConnectionListener(String channel, ConnectionListener listener);
	
	public ConnectionListener removeConnectionListener(String channel, ConnectionListener listener);
	
	public void initialize() throws MessageException;
	
	public void destroy() throws MessageException;
	
	public void connect() throws MessageException;
	
	public void disconnect() throws MessageException;
	
	public boolean isConnected();
	
	public String send(String channel, MessageObject message) throws MessageException;
	
	/**
	 * Since MessageDestination extends ChannelDestination, this overload can take a destination
	 * attached to a received backtrack message.
	 */
	public String send(ChannelDestination destination, MessageObject message) throws MessageException;
	
	public MessageConfigurationMetadata getConfiguration(); 
}
