/*
 * Requests and cancels the connection of a named connector; MessageConnectorManager implements it.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.ConnectionListener;

public interface MessageConnectService {
	
	public void connect(String name, ConnectionListener listener, boolean untilSuccess);
	
	public void disconnect(String name);
}
