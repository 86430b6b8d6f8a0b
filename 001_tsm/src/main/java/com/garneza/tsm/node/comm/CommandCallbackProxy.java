/*
 * Adapts a CommandCallback to the MessageObjectCallback interface. It passes along the message
 * name and payload, together with the route fixed at construction.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectCallback;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandCallbackProxy implements MessageObjectCallback {
	private static final Logger logger = LoggerFactory
			.getLogger(CommandCallbackProxy.class);
	private CommandCallback callback;
	private String[] route;

	public CommandCallbackProxy(CommandCallback callback, String[] route) {
		Validate.notNull(callback, "callback is null!");
		Validate.notNull(route, "route is null!");
		this.callback = callback;
		this.route = route;
	}

	/**
	 * Any exception from the wrapped callback is logged as a warning and swallowed, so it never
	 * reaches the caller of call.
	 */
	public void call(MessageObject messageObject) {
		try {
			callback.call(messageObject.getMessageName(),
					messageObject.getObject(), route);
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}
}
