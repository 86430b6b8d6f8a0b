/*
 * Contract for sending event maps along a route and delivering incoming events to registered
 * EventListeners, with initialize and destroy bracketing its use.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.base.interfaces.EventListener;
import com.garneza.tsm.comm.CommunicationException;

import java.util.Map;

public interface EventDispatcher {

	void initialize() throws CommunicationException;

	void destroy() throws CommunicationException;

	void regist(EventListener listener);

	void unregist(EventListener listener);

	boolean send(final String route, final Map<String, Object> event) throws CommunicationException;

}
