package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.CommunicationException;

/**
 * 消息中继路由异常<br>
 * 
 */
public class RelayRouteException extends CommunicationException {
	/**
	 * Extends CommunicationException, while RateExceededException and UnregistedMessageException
	 * extend MessageException. A catch clause must name the matching base type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 构造消息中继路由异常
	 * 
	 * @param message
	 *            异常消息
	 * @param cause
	 *            异常原因
	 */
	public RelayRouteException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * 构造消息中继路由异常
	 * 
	 * @param message
	 *            异常消息
	 */
	public RelayRouteException(String message) {
		super(message);
	}

	/**
	 * 构造消息中继路由异常
	 * 
	 * @param cause
	 *            异常原因
	 */
	public RelayRouteException(Throwable cause) {
		super(cause);
	}
}
