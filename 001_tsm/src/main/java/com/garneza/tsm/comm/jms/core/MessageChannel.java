/*
 * Declares a channel that groups message connectors and their destinations. It covers the
 * lifecycle calls initialize, destroy, connect and disconnect, and sending MessageObjects with a
 * String result. It holds one message listener and one connection listener, whose setters return a
 * listener of the same type. It is also wired to a MessageConnectService for making connections.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.jms.metadata.MessageChannelMetadata;

import java.util.List;

public interface MessageChannel {
	
	public void initialize();
	
	public void destroy();

	public void connect() throws MessageException;
	
	public void disconnect() throws MessageException;
	
	public boolean isConnected();
	
	public boolean isUsable();
	
	public String send(MessageObject message) throws MessageException;

	public MessageObjectListener setMessageListener(MessageObjectListener listener);
	
	public MessageObjectListener getMessageListener();
	
	public void setMessageChannelMetadata(MessageChannelMetadata metadata);
	
	public MessageChannelMetadata getMessageChannelMetadata();
	
	public List<MessageConnector> getMessageConnectors();
	
	public void setMessageConnectors(List<MessageConnector> connectors);
	
	public List<MessageDestination> getMessageDestinations();
	
	public ConnectionListener setConnectionListener(ConnectionListener listener);
	
	public ConnectionListener getConnectionListener();
	
	public MessageConnectService getMessageConnectService();
	
	public void setMessageConnectService(MessageConnectService connectService);
}
