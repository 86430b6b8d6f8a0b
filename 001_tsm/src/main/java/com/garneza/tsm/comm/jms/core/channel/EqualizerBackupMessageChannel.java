/*
 * Keeps one destination active at a time and moves a cursor through the destinations in order. The
 * cursor moves when a connect fails, when the active connector reports a JMS exception, or when a
 * send fails with a disconnect error. Connects go through the connect service with an internal
 * ConnectorListener: on failure it advances the cursor and tries again, and on success it tells
 * the channel's listener and registers an exception listener on the connector under the channel's
 * name. reConnect drops the current connector before it moves on, so the channel holds only the
 * connector at the cursor.
 */
package com.garneza.tsm.comm.jms.core.channel;

import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.DisconnectException;
import com.garneza.tsm.comm.jms.core.MessageDestination;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.StringFormater;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EqualizerBackupMessageChannel extends BaseMessageChannel {

	private static final Logger logger = LoggerFactory.getLogger(EqualizerBackupMessageChannel.class);
	
	protected int destinationCursor = 0;
	protected MessageDestination currentDestination;
	/**
	 * Hides the base class's connectionListener. innerConnect hands this internal listener to the
	 * connect service, while connectNotify still reports to the listener set with
	 * setConnectionListener.
	 */
	protected ConnectionListener connectionListener = new ConnectorListener();
	protected ConnectorExceptionListener exceptionListener = new ConnectorExceptionListener();

	class ConnectorExceptionListener implements ExceptionListener {

		@Override
		public void onException(JMSException e) {
			synchronized (EqualizerBackupMessageChannel.this) {
				reConnect();
				logger.error("JMS异常:" + e.getMessage() + ",重连。");
			}
		}
	}
	class ConnectorListener implements ConnectionListener {

		@Override
		public void onConnect(boolean success) {
			if (!success) {
				synchronized (EqualizerBackupMessageChannel.this) {
					adjustCursor();
					innerConnect();
				}
			} else {
				connectNotify(true);
				synchronized (EqualizerBackupMessageChannel.this) {
					destinations[destinationCursor].getConnector().addExceptionListener(metadata.getName(), exceptionListener);
				}
			}
		}
	}

	protected void innerInitialize() {
		currentDestination = destinations[destinationCursor].getDestination();
	}

	protected void innerConnect() {
		String connectorName = destinations[destinationCursor].getConnector().getMessageConnectorMetadata().getName();
		connectService.connect(connectorName, connectionListener, false);
	}

	protected void innerDisconnect() {
		destinations[destinationCursor].getConnector().removeExceptionListener(metadata.getName());
		String connectorName = destinations[destinationCursor].getConnector().getMessageConnectorMetadata().getName();
		connectService.disconnect(connectorName);
	}

	/**
	 * Example: with three destinations and the cursor at 2, the cursor becomes 0.
	 */
	protected void adjustCursor() {
		destinationCursor++;
		destinationCursor %= destinations.length;
		currentDestination = destinations[destinationCursor].getDestination();
	}

	protected void reConnect() {
		// 通知连接状态改变
		connectNotify(false);
		// 立刻断开当前连接
		innerDisconnect();
		// 调整游标
		adjustCursor();
		// 重新连接
		innerConnect();
	}

	@Override
	public synchronized String send(MessageObject message) throws MessageException {
		if (!isConnected()) {
			throw new DisconnectException(StringFormater.format("Message channel '{}' has not connected!", new Object[]{metadata.getName()}));
		}
		try {
			return currentDestination.send(message);
		} catch (MessageException e) {
			if (destinations[destinationCursor].getConnector().isDisconnected(e)) {
				// The failed message is not sent again; the caller gets a DisconnectException
				// while the next destination connects.
				reConnect();
				throw new DisconnectException(e.getMessage(), e.getCause());
			} else {
				throw e;
			}
		}
	}

	@Override
	public synchronized boolean isConnected() {
		return currentDestination.isConnected();
	}
}
