/*
 * MessageException subtype with three constructors: message with cause, message alone, or cause
 * alone.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.jms.core.MessageException;

public class RateExceededException extends MessageException {

	private static final long serialVersionUID = 1L;

	public RateExceededException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public RateExceededException(final String message) {
		super(message);
	}

	public RateExceededException(final Throwable cause) {
		super(cause);
	}
}
