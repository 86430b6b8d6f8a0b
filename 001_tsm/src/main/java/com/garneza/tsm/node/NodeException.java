package com.garneza.tsm.node;

import com.garneza.tsm.base.exception.TsmException;

/**
 * 节点异常<br>
 * Checked failure raised from node code; wraps a message, a cause, or both.
 */
public class NodeException extends TsmException {
	private static final long serialVersionUID = 1L;

	public NodeException(String message, Throwable cause) {
		super(message, cause);
	}

	public NodeException(Throwable cause) {
		super(cause);
	}
}
