/*
 * Exception type for remote invocation errors; the three constructors hand a message, a cause, or
 * both straight to the parent exception.
 */
package com.garneza.tsm.node.rmi;

import com.garneza.tsm.base.exception.TsmRuntimeException;

public class NodeRmiException extends TsmRuntimeException {
	private static final long serialVersionUID = 1L;

	public NodeRmiException(String message) {
		super(message);
	}
	
	public NodeRmiException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public NodeRmiException(Throwable cause) {
		super(cause);
	}
}
