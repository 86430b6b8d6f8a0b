package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.CommunicationException;

/**
 * 消息路由异常<br>
 * Raised when a message cannot be routed to its target.
 */
public class RouteException extends CommunicationException {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造消息路由异常
	 * 
	 * @param message
	 *            异常消息
	 * @param cause
	 *            异常原因
	 */
	public RouteException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 构造消息路由异常
	 * 
	 * @param message
	 *            异常消息
	 */
	public RouteException(String message) {
		super(message);
	}
}
