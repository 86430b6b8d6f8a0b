package com.garneza.tsm.comm.jms.core;

/**
 * Thrown when a channel has no connection to send through, or lost it while sending.
 */
public class DisconnectException extends MessageException {

	private static final long serialVersionUID = 1L;

	public DisconnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public DisconnectException(String message) {
		super(message);
	}

	public DisconnectException(Throwable cause) {
		super(cause);
	}

}
