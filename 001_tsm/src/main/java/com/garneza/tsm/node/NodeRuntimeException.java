/*
 * Unchecked exception for node-level failures; each constructor passes its arguments straight on
 * to TsmRuntimeException.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.exception.TsmRuntimeException;

public class NodeRuntimeException extends TsmRuntimeException {
	private static final long serialVersionUID = 1L;
	
	public NodeRuntimeException(String message, Throwable cause){
		super(message, cause);
	}
	public NodeRuntimeException(String message){
		super(message);
	}
	
	public NodeRuntimeException(Throwable cause){
		super(cause);
	}
}
