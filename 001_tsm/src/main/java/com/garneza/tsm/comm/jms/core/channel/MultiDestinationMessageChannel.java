/*
 * Connects every destination in the background and sends each message through the first connected
 * one in array order, so earlier destinations take precedence. availableCount counts successful
 * connects minus reconnects, and isConnected only checks that it is positive. Each connector gets
 * its own exception listener that carries its index. A JMS exception, or a send that fails with a
 * disconnect error, runs reConnect for that index, which drops and reconnects only that connector.
 */
package com.garneza.tsm.comm.jms.core.channel;

import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.DisconnectException;
import com.garneza.tsm.comm.jms.core.MessageConnector;
import com.garneza.tsm.comm.jms.core.MessageDestination;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.StringFormater;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiDestinationMessageChannel extends BaseMessageChannel {

	private static final Logger logger = LoggerFactory.getLogger(MultiDestinationMessageChannel.class);
	
	protected int availableCount = 0;

	class ConnectorExceptionListener implements ExceptionListener {

		private int index;

		public ConnectorExceptionListener(int index) {
			this.index = index;
		}

		@Override
		public void onException(JMSException e) {
			synchronized (MultiDestinationMessageChannel.this) {
				reConnect(index);
				logger.error(e.getMessage());
			}
		}
	}

	class ConnectorListener implements ConnectionListener {

		private int index;

		public ConnectorListener(int index) {
			this.index = index;
		}

		@Override
		public void onConnect(boolean success) {
			if (success) {
				connectNotify(true);
				synchronized (MultiDestinationMessageChannel.this) {
					availableCount++;
					destinations[index].getConnector().addExceptionListener(metadata.getName(), new ConnectorExceptionListener(index));
				}
			}
		}
	}

	protected void innerConnect() throws MessageException {
		for (int i = 0; i < destinations.length; i++) {
			if (!destinations[i].getDestination().isConnected()) {
				connectService.connect(destinations[i].getConnector().getMessageConnectorMetadata().getName(), new ConnectorListener(i), true);
			}
		}
	}

	protected void reConnect(int index) {
		// When this index holds the last counted connection, the listener is told the channel is
		// down before the connector disconnects.
		if (availableCount == 1) {
			// 通知连接状态改变
			connectNotify(false);
		}
		MessageConnector connector = destinations[index].getConnector();
		// 立刻断开当前连接
		connectService.disconnect(connector.getMessageConnectorMetadata().getName());
		// Kept from going below zero. Example: with a count of 2, a reconnect leaves 1 until the
		// new connect reports success and brings it back to 2.
		if (availableCount > 0) {
			availableCount--;
		}
		connectService.connect(connector.getMessageConnectorMetadata().getName(), new ConnectorListener(index), true);
	}

	@Override
	public synchronized String send(MessageObject message) throws MessageException {
		if (!isConnected()) {
			throw new DisconnectException(StringFormater.format("Message channel '{}' has not connected!", new Object[]{metadata.getName()}));
		}
		MessageDestination destination = null;
		int i = 0;
		for (; i < destinations.length; i++) {
			destination = destinations[i].getDestination();
			if (destination.isConnected()) {
				break;
			}
		}
		// Reached when availableCount is positive but no destination reports itself connected; the
		// caller gets null instead of an exception.
		if (i >= destinations.length) {
			// 没有已连接的目标
			return null;
		}
		try {
			return destination.send(message);
		} catch (MessageException e) {
			if (destinations[i].getConnector().isDisconnected(e)) {
				reConnect(i);
				throw new DisconnectException(e.getMessage(), e.getCause());
			} else {
				throw e;
			}
		}
	}

	@Override
	public boolean isConnected() {
		if (availableCount > 0) {
			return true;
		} else {
			return false;
		}
	}
}
