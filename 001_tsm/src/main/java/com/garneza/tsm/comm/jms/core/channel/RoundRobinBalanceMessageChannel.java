/*
 * Spreads messages over the connected destinations in turn. Each successful send moves
 * nextDestinationCursor one step on, and a send whose destination is down first skips ahead to the
 * next connected one. Every destination is connected in the background with its own
 * ConnectorListener, which adds the connection to availableCount and registers an exception
 * listener bound to its index. A JMS exception, or a send that fails with a disconnect error, runs
 * reConnect for that index, which drops and reconnects just that connector.
 */
package com.garneza.tsm.comm.jms.core.channel;

import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.DisconnectException;
import com.garneza.tsm.comm.jms.core.MessageConnector;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.util.StringFormater;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoundRobinBalanceMessageChannel extends BaseMessageChannel {

	private static final Logger logger = LoggerFactory.getLogger(RoundRobinBalanceMessageChannel.class);
	
	protected int nextDestinationCursor = 0;
	protected int availableCount = 0;
	/** Set while a destination's reconnect is pending, so send and the exception listener start it once. */
	protected boolean[] reconnecting;

	class ConnectorExceptionListener implements ExceptionListener {

		private int index;

		public ConnectorExceptionListener(int index) {
			this.index = index;
		}

		@Override
		public void onException(JMSException e) {
			synchronized (RoundRobinBalanceMessageChannel.this) {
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
				synchronized (RoundRobinBalanceMessageChannel.this) {
					reconnecting[index] = false;
					availableCount++;
					destinations[index].getConnector().addExceptionListener(metadata.getName(), new ConnectorExceptionListener(index));
				}
			}
		}
	}

	protected void innerConnect() throws MessageException {
		for (int i = 0; i < destinations.length; i++) {
			// 如果当前目标没有连接
			if (!destinations[i].getDestination().isConnected()) {
				// 进行后台重连
				connectService.connect(destinations[i].getConnector().getMessageConnectorMetadata().getName(), new ConnectorListener(i), true);
			}
		}
	}

	protected void innerInitialize() {
		// Sized after initialize has filled destinations, so each index has one flag, all starting
		// false.
		reconnecting = new boolean[destinations.length];
	}

	protected void reConnect(int index) {
		if (reconnecting[index]) {
			return;
		}
		reconnecting[index] = true;
		// Fires when the connection being dropped is the last one counted.
		if (availableCount == 1) {
			// 通知连接状态改变
			connectNotify(false);
		}
		MessageConnector connector = destinations[index].getConnector();
		// 立刻断开当前连接
		connectService.disconnect(connector.getMessageConnectorMetadata().getName());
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
		if (!destinations[nextDestinationCursor].getDestination().isConnected()) {
			int i = getNextDestinationCursor();
			if (i == nextDestinationCursor) {
				// No connected destination was found; the caller gets null and the cursor stays
				// where it was.
				return null;
			}
			nextDestinationCursor = i;
		}
		try {
			String messageId = destinations[nextDestinationCursor].getDestination().send(message);
			// 轮询：下次从下一个目标发送
			nextDestinationCursor = (nextDestinationCursor + 1) % destinations.length;
			return messageId;
		} catch (MessageException e) {
			if (destinations[nextDestinationCursor].getConnector().isDisconnected(e)) {
				// Disconnects this connector and starts a new connect for it in the background.
				reConnect(nextDestinationCursor);
				throw new DisconnectException(e.getMessage(), e.getCause());
			} else {
				throw e;
			}
		}
	}

	/**
	 * Scans from the slot after the cursor round to the cursor itself and returns the first
	 * connected destination, or the cursor when none is connected. Example: with four
	 * destinations, the cursor at 3 and only index 1 connected, it checks 0 and then returns 1.
	 */
	protected int getNextDestinationCursor() {
		// 首次会跳过自身
		int i = (nextDestinationCursor + 1) % destinations.length;
		while (i != nextDestinationCursor) {
			if (destinations[i].getDestination().isConnected()) {
				return i;
			}
			i = (i + 1) % destinations.length;
		}
		return i;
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
