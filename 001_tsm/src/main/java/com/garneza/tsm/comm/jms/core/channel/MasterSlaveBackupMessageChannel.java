/*
 * Treats destination 0 as the master and the others as backups. One destination is active at a
 * time, and a failure moves the cursor to the next one in order. When the cursor steps onto index
 * 1, adjustCursor also starts a connect to the master with masterListener. When that connect
 * succeeds, the channel drops the backup and returns to index 0. Backup connects use
 * slaveListener, which advances the cursor on failure and registers the exception listener on
 * success. A JMS exception, or a send that fails with a disconnect error, runs reConnect, and
 * listenMaster keeps the master watch from starting twice.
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

public class MasterSlaveBackupMessageChannel extends BaseMessageChannel {

	private static final Logger logger = LoggerFactory.getLogger(MasterSlaveBackupMessageChannel.class);
	
	protected int destinationCursor = 0;
	protected MessageDestination currentDestination;
	protected ConnectionListener masterListener = new MasterConnectorListener();
	/**
	 * True from the moment a master watch starts until masterListener reports success.
	 */
	protected boolean listenMaster = false;
	protected ConnectionListener slaveListener = new SlaveConnectorListener();
	protected ConnectorExceptionListener exceptionListener = new ConnectorExceptionListener();

	class ConnectorExceptionListener implements ExceptionListener {

		@Override
		public void onException(JMSException e) {
			synchronized (MasterSlaveBackupMessageChannel.this) {
				reConnect();
				logger.error(e.getMessage());
			}
		}
	}

	class MasterConnectorListener implements ConnectionListener {
		@Override
		public void onConnect(boolean success) {
			if (success) {
				connectNotify(true);
				synchronized (MasterSlaveBackupMessageChannel.this) {
					// The watch has ended, even when the channel already wrapped round to the master,
					// so clearing listenMaster lets the next failover start a new watch.
					listenMaster = false;
					// When the cursor is already 0 the channel is on the master, so nothing else
					// changes.
					if (destinationCursor != 0) {
						// The backup is released before the cursor moves, because innerDisconnect
						// reads the current cursor.
						innerDisconnect();
						destinationCursor = 0;
						currentDestination = destinations[destinationCursor].getDestination();
						destinations[destinationCursor].getConnector().addExceptionListener(metadata.getName(), exceptionListener);
					}
				}
			} else {
				// A failure from the master watch is only logged; the cursor and listenMaster stay
				// as they are.
				logger.error(StringFormater.format("Impossible error! Master connection of connector '{}' connect failed!", new Object[]{metadata.getName()}));
			}
		}
	}

	class SlaveConnectorListener implements ConnectionListener {

		@Override
		public void onConnect(boolean success) {
			if (!success) {
				synchronized (MasterSlaveBackupMessageChannel.this) {
					adjustCursor();
					innerConnect();
				}
			} else {
				connectNotify(true);
				synchronized (MasterSlaveBackupMessageChannel.this) {
					destinations[destinationCursor].getConnector().addExceptionListener(metadata.getName(), exceptionListener);
				}
			}
		}
	}

	protected void innerConnect() {
		String connectorName = destinations[destinationCursor].getConnector().getMessageConnectorMetadata().getName();
		connectService.connect(connectorName, slaveListener, false);
	}

	protected void innerDisconnect() {
		destinations[destinationCursor].getConnector().removeExceptionListener(metadata.getName());
		String connectorName = destinations[destinationCursor].getConnector().getMessageConnectorMetadata().getName();
		connectService.disconnect(connectorName);
	}

	protected void innerInitialize() {
		currentDestination = destinations[destinationCursor].getDestination();
	}

	/**
	 * Its callers already hold the channel's lock, and Java locks let the same thread take it
	 * again. Example: with three destinations the cursor goes from 0 to 1 and starts the master
	 * watch, then from 1 to 2 and from 2 to 0 without one. With a single destination the cursor
	 * stays at 0 and no watch starts.
	 */
	protected synchronized void adjustCursor() {
		destinationCursor++;
		destinationCursor %= destinations.length;
		currentDestination = destinations[destinationCursor].getDestination();
		if (destinationCursor == 1 && !listenMaster) {
			// 监听Master
			String connectorName = destinations[0].getConnector().getMessageConnectorMetadata().getName();
			// Passes true here, unlike the false used for backup connects; masterListener handles
			// the result.
			connectService.connect(connectorName, masterListener, true);
			listenMaster = true;
		}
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
				// The message is not sent again; the caller gets a DisconnectException while the
				// next destination connects.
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
