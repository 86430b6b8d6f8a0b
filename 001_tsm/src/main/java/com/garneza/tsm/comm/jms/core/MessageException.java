package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.CommunicationException;

/**
 * Failure of a JMS connector, session, destination, channel or marshaller.
 */
public class MessageException extends CommunicationException {

	private static final long serialVersionUID = 1L;

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

}
