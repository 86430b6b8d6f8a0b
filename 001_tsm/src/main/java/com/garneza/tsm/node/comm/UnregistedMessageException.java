/*
 * MessageException subtype with the same three constructors as RateExceededException: message with
 * cause, message alone, or cause alone.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.jms.core.MessageException;

public class UnregistedMessageException extends MessageException {

	private static final long serialVersionUID = 1L;

	public UnregistedMessageException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public UnregistedMessageException(final String message) {
		super(message);
	}

	public UnregistedMessageException(final Throwable cause) {
		super(cause);
	}
}
