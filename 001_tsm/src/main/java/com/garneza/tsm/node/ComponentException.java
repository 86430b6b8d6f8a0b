package com.garneza.tsm.node;

/**
 * 组件异常<br>
 * A NodeException raised by a component, so handlers for NodeException also catch it.
 */
public class ComponentException extends NodeException {
	private static final long serialVersionUID = 1L;

	public ComponentException(Throwable cause) {
		super(cause);
	}
}
