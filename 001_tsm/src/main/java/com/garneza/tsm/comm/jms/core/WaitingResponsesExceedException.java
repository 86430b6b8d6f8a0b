/*
 * A MessageException subtype with no state of its own, offering constructors that take a message,
 * a cause, or both.
 */
package com.garneza.tsm.comm.jms.core;

public class WaitingResponsesExceedException extends MessageException {

	private static final long serialVersionUID = 1L;
	
	public WaitingResponsesExceedException(String message, Throwable cause) {
		super(message, cause);
	}

	public WaitingResponsesExceedException(String message) {
		super(message);
	}

	public WaitingResponsesExceedException(Throwable cause) {
		super(cause);
	}

}
