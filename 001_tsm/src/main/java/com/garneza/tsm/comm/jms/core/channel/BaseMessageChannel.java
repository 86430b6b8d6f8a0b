/*
 * Holds the shared state of a message channel: its metadata, its connectors and the destinations
 * drawn from them, plus hooks that subclasses fill with their own connect, disconnect and
 * initialize steps. Callers set the metadata and connectors first, then call initialize. That call
 * collects each destination a connector returns for the channel's name, wires every one of them to
 * one shared listener proxy and one marshaller, and then runs innerInitialize. The invokedConnect
 * flag guards connect and disconnect, so innerConnect and innerDisconnect run at most once per
 * connect and disconnect pair. Subclasses choose which destination sends and report connection
 * changes through connectNotify.
 */
package com.garneza.tsm.comm.jms.core.channel;

import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.jms.core.MessageChannel;
import com.garneza.tsm.comm.jms.core.MessageConnectService;
import com.garneza.tsm.comm.jms.core.MessageConnector;
import com.garneza.tsm.comm.jms.core.MessageDestination;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.comm.jms.core.MessageMarshaller;
import com.garneza.tsm.comm.jms.core.marshaller.MessageMarshallerFactory;
import com.garneza.tsm.comm.jms.metadata.MessageChannelMetadata;
import com.garneza.tsm.util.StringFormater;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public abstract class BaseMessageChannel implements MessageChannel {

	protected MessageChannelMetadata metadata;
	protected MessageMarshaller marshaller;
	/**
	 * Every destination is given this same proxy in initialize, so a listener set later with
	 * setMessageListener reaches all destinations without wiring them again.
	 */
	protected MessageListenerProxy listenerProxy = new MessageListenerProxy();
	protected List<MessageConnector> connectors = new LinkedList<MessageConnector>();
	/**
	 * Filled by initialize in connector order and null until then, so getMessageDestinations and
	 * the subclasses' cursor logic need initialize to have run.
	 */
	protected DestinationBean[] destinations;
	protected MessageConnectService connectService;
	protected ConnectionListener connectionListener;
	/**
	 * True from a connect call until the next disconnect call; both methods are synchronized on
	 * the channel.
	 */
	protected boolean invokedConnect = false;
	protected boolean initialized = false;

	protected static class MessageListenerProxy implements MessageObjectListener {
		private MessageObjectListener listener;

		public void onMessage(MessageObject message) {
			if (listener != null) {
				listener.onMessage(message);
			}
		}

		public MessageObjectListener getListener() {
			return listener;
		}

		public void setListener(MessageObjectListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Pairs a destination with the connector that returned it, so subclasses can ask that
	 * connector about disconnect errors and register exception listeners on it.
	 */
	protected static class DestinationBean {
		private MessageDestination destination;
		private MessageConnector connector;

		public MessageDestination getDestination() {
			return destination;
		}

		public void setDestination(MessageDestination destination) {
			this.destination = destination;
		}

		public MessageConnector getConnector() {
			return connector;
		}

		public void setConnector(MessageConnector connector) {
			this.connector = connector;
		}
	}

	@Override
	public MessageChannelMetadata getMessageChannelMetadata() {
		return metadata;
	}

	@Override
	public synchronized MessageObjectListener getMessageListener() {
		return listenerProxy.getListener();
	}

	@Override
	public synchronized MessageObjectListener setMessageListener(MessageObjectListener listener) {
		MessageObjectListener oldListener = listenerProxy.getListener();
		listenerProxy.setListener(listener);
		return oldListener;
	}

	@Override
	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	@Override
	public ConnectionListener setConnectionListener(ConnectionListener listener) {
		ConnectionListener oldListener = connectionListener;
		connectionListener = listener;
		return oldListener;
	}

	/**
	 * Forwards a connection state change to the listener set with setConnectionListener; with no
	 * listener set it does nothing.
	 */
	protected void connectNotify(boolean success) {
		if (connectionListener != null) {
			connectionListener.onConnect(success);
		}
	}

	@Override
	public void setMessageChannelMetadata(MessageChannelMetadata metadata) {
		Validate.notNull(metadata, "metadata is null!");
		this.metadata = metadata;
	}

	@Override
	public synchronized List<MessageConnector> getMessageConnectors() {
		return connectors;
	}

	@Override
	public synchronized void setMessageConnectors(List<MessageConnector> connectors) {
		// Rejects a list with a null element. The list is kept by reference, and a change to it
		// reaches destinations only at the next initialize that is not skipped by the initialized
		// flag.
		Validate.noNullElements(connectors, "connectors has null element!");
		this.connectors = connectors;
	}

	@Override
	public synchronized void connect() throws MessageException {
		if (invokedConnect) {
			// 已经连接过了
			return;
		}
		try {
			innerConnect();
		} finally {
			// Set even when innerConnect throws, so after a failed connect, further connect calls
			// return at once until disconnect clears the flag.
			invokedConnect = true;
		}
	}

	@Override
	public synchronized void disconnect() throws MessageException {
		if (!invokedConnect) {
			// 本类不具备连接
			return;
		}
		try {
			innerDisconnect();
		} finally {
			// Cleared even when innerDisconnect throws, so a later connect runs innerConnect
			// again.
			invokedConnect = false;
		}
	}

	@Override
	public boolean isUsable() {
		// Needs the metadata to be set first.
		return metadata.isUsable();
	}

	@Override
	public MessageConnectService getMessageConnectService() {
		return connectService;
	}

	@Override
	public void setMessageConnectService(MessageConnectService connectService) {
		this.connectService = connectService;
	}

	@Override
	public void initialize() {
		if (initialized) {
			// 已经初始化过了
			return;
		}
		// 初始化序列化工具
		marshaller = MessageMarshallerFactory.createMarshaller(metadata.getMessageType());
		// count goes up together with beanList, so it equals the list size and sizes the array
		// passed to toArray.
		int count = 0;
		List<DestinationBean> beanList = new LinkedList<DestinationBean>();
		for (MessageConnector connector : connectors) {
			// Example: if two connectors return two destinations and one destination for this
			// name, destinations holds three beans, and the first two share the first connector.
			List<MessageDestination> destList = connector.getMessageDestinationByName(metadata.getName());
			for (MessageDestination dest : destList) {
				DestinationBean bean = new DestinationBean();
				dest.setListener(listenerProxy);
				dest.setMessageMarshaller(marshaller);
				bean.setDestination(dest);
				bean.setConnector(connector);
				beanList.add(bean);
				count++;
			}
		}
		if (count == 0) {
			// Thrown before initialized is set, so a later initialize call tries again.
			throw new IllegalArgumentException(StringFormater.format("Channel '{}' has no destination!", new Object[]{metadata.getName()}));
		}
		destinations = new DestinationBean[count];
		beanList.toArray(destinations);
		// Runs after destinations is filled, because the subclasses index into it.
		innerInitialize();
		initialized = true;
	}

	protected void innerInitialize() {
	}

	@Override
	public void destroy() {
		// Only clears the flag. Destinations, the marshaller and any connections stay as they are,
		// and the next initialize rebuilds the destinations.
		initialized = false;
	}

	@Override
	public List<MessageDestination> getMessageDestinations() {
		List<MessageDestination> msgDestinations = new LinkedList<MessageDestination>();
		for (int i = 0; i < destinations.length; i++) {
			msgDestinations.add(destinations[i].getDestination());
		}
		return msgDestinations;
	}

	protected void innerConnect() throws MessageException {

	}

	protected void innerDisconnect() throws MessageException {
	}
}
