/*
 * Carries event maps between nodes on top of a JmsCommandDispatcher. Outgoing events are pushed
 * into a local or superior ChannelSender, chosen by route. Incoming MSG_ZIPEVENT or MSG_EVENT
 * commands are unpacked and handed to registered EventListeners. Each EventListener is wrapped in
 * one InnerCommandListener, kept in commandListeners and registered through the dispatcher's
 * String[] regist overload. applyChannelMeta builds and starts the senders, but does nothing while
 * commandDispatcher is null; initialize applies the metadata again and then starts the dispatcher.
 * destroy stops the dispatcher, then stops and drops both senders.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.interfaces.EventListener;
import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.message.MessageDefinition;
import com.garneza.tsm.node.metadata.ChannelSenderMetadata;
import com.garneza.tsm.node.metadata.CommunicationChannelMetadata;
import com.garneza.tsm.util.localstore.LocalStore;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.Validate;

/**
 * 事件的传输通道<br>
 * 
 */
public class EventChannel implements EventDispatcher {
	protected String channelName;
	protected JmsCommandDispatcher commandDispatcher;
	protected ThreadPoolExecutor threadPool;
	protected CommunicationChannelMetadata channelMeta;

	/**
	 * Holds one wrapper per distinct EventListener, matched by equals in findCommandListener; it
	 * is changed only inside the synchronized regist and unregist.
	 */
	protected List<InnerCommandListener> commandListeners = new LinkedList<InnerCommandListener>();
	/**
	 * Built by applyChannelMeta and reset to null by stopChannelSenders, so send throws
	 * CommunicationException until a local command channel has been applied, and again after
	 * destroy.
	 */
	protected ChannelSender localSender;
	protected ChannelSender superiorSender;
	protected LocalStore localLocalStore;
	protected LocalStore superiorLocalStore;

	/**
	 * Copied into each ChannelSender when it is built, so a later change does not reach senders
	 * that already exist.
	 */
	protected boolean compress = true;

	/**
	 * Must be set before setCompress(true), which builds the helper from this path.
	 */
	protected String fieldMap2StringPath = null;

	/**
	 * Stays null until setCompress(true) succeeds; byte[] events cannot be decoded without it.
	 */
	protected EventCompressHelper eventCompressHelper = null;
	
	
	/* (non-Javadoc)
	 * @see com.garneza.tsm.node.comm.EventDispatcher#initialize()
	 */
	public void initialize() throws CommunicationException {
		// Requires channelMeta to be set. Senders built by an earlier setChannelMeta are reused
		// here; they only get their metadata and start() again.
		applyChannelMeta(channelMeta);
		commandDispatcher.initialize();
	}

	/* (non-Javadoc)
	 * @see com.garneza.tsm.node.comm.EventDispatcher#destroy()
	 */
	public void destroy() throws CommunicationException {
		// Stops the dispatcher first, then stops and nulls the senders, so a later initialize
		// builds fresh ones.
		commandDispatcher.destroy();
		stopChannelSenders();
	}

	/* (non-Javadoc)
	 * @see com.garneza.tsm.node.comm.EventDispatcher#regist(com.garneza.tsm.base.interfaces.EventListener)
	 */
	public synchronized void regist(EventListener listener) {
		Validate.notNull(listener, "listener is null!");
		// Registering the same listener again changes nothing, so one EventListener is registered
		// only once.
		InnerCommandListener cmdListener = findCommandListener(listener);
		if (cmdListener == null) {
			cmdListener = new InnerCommandListener();
			cmdListener.setEventListener(listener);
			commandListeners.add(cmdListener);
			commandDispatcher.regist(new String[] { MessageDefinition.MSG_ZIPEVENT, MessageDefinition.MSG_EVENT },
					cmdListener);
		}
	}

	/* (non-Javadoc)
	 * @see com.garneza.tsm.node.comm.EventDispatcher#send(java.lang.String, java.util.Map)
	 */
	public boolean send(final String route, final Map<String, Object> event) throws CommunicationException {

		// Both SUPERIOR_NODE and UP_BROADCAST_NODE go upward; every other route, LOCAL_NODE and
		// DOWN_BROADCAST_NODE included, goes to the local sender. A null route throws
		// NullPointerException here.
		if (route.equals(NodeMessageObject.SUPERIOR_NODE)
				|| route.equals(NodeMessageObject.UP_BROADCAST_NODE)) {
			if (superiorSender == null)
				throw new CommunicationException("There is no superior event channel!");
			return superiorSender.push(event);
		} else {
			if (localSender == null)
				throw new CommunicationException("There is no local event channel!");
			return localSender.push(event);
		}
	}

	/* (non-Javadoc)
	 * @see com.garneza.tsm.node.comm.EventDispatcher#unregist(com.garneza.tsm.base.interfaces.EventListener)
	 */
	public synchronized void unregist(EventListener listener) {
		Validate.notNull(listener, "listener is null!");
		// A listener that was never registered is ignored.
		InnerCommandListener cmdListener = findCommandListener(listener);
		if (cmdListener != null) {
			commandDispatcher
					.unregist(
							new String[] { MessageDefinition.MSG_ZIPEVENT, MessageDefinition.MSG_EVENT },
							cmdListener);
			commandListeners.remove(cmdListener);
		}
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
		// Turning compression off keeps any existing helper. A FieldMetadataException turns
		// compression off, leaves the previous helper in place and is rethrown. An empty path
		// fails Validate inside the constructor.
		if(this.compress) {
			try {
				// A fresh helper is built on each true call, so setCompress(true) must run again
				// after the path changes; senders built earlier keep the helper they were given.
				this.eventCompressHelper = new EventCompressHelper(this.fieldMap2StringPath);
			} catch (FieldMetadataException e) {
				this.compress = false;
				throw new IllegalStateException("Failed to load field metadata from " + this.fieldMap2StringPath, e);
			}
		}
	}

	class InnerCommandListener implements CommandListener {
		private EventListener eventListener;

		@SuppressWarnings("unchecked")
		public Serializable onCommand(String command, Serializable object, String[] route,
				CommandHandle handle) {
			// A List is delivered as a batch, a Map as a single event and a byte[] is decompressed
			// into a batch; any other payload type is dropped, and null is returned for every
			// payload.
			if (object instanceof List) {
				List<Map<String, Object>> events = (List) object;
				eventListener.onEvent(events);
			} else if (object instanceof Map) {
				Map<String, Object> event = (Map) object;
				eventListener.onEvent(event);
			}else if(object instanceof byte[]) {
				try {
					// Requires eventCompressHelper, which exists only after setCompress(true) has
					// succeeded on this channel.
					List<Map<String, Object>> events = eventCompressHelper.unCompress((byte[]) object);
					// A batch with no events, as unCompress yields when decoding fails at the very
					// start, is not delivered.
					if(events.size()>0) {
						eventListener.onEvent(events);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		public EventListener getEventListener() {
			return eventListener;
		}

		public void setEventListener(EventListener eventListener) {
			this.eventListener = eventListener;
		}
	}

	protected InnerCommandListener findCommandListener(EventListener listener) {
		for (InnerCommandListener cmdListener : commandListeners) {
			// Relies on EventListener.equals; each wrapper carries a non-null listener because
			// regist validates it.
			if (cmdListener.getEventListener().equals(listener))
				return cmdListener;
		}
		return null;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		Validate.notEmpty(channelName, "channelName is empty!");
		this.channelName = channelName;
	}

	public JmsCommandDispatcher getCommandDispatcher() {
		return commandDispatcher;
	}

	public void setCommandDispatcher(JmsCommandDispatcher commandDispatcher) {
		Validate.notNull(commandDispatcher, "commandDispatcher is null!");
		this.commandDispatcher = commandDispatcher;
	}

	public ThreadPoolExecutor getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(ThreadPoolExecutor threadPool) {
		Validate.notNull(threadPool, "threadPool is null!");
		this.threadPool = threadPool;
	}

	public LocalStore getLocalLocalStore() {
		return localLocalStore;
	}

	public void setLocalLocalStore(LocalStore localLocalStore) {
		Validate.notNull(localLocalStore, "localLocalStore is null!");
		this.localLocalStore = localLocalStore;
	}

	public LocalStore getSuperiorLocalStore() {
		return superiorLocalStore;
	}

	public void setSuperiorLocalStore(LocalStore superiorLocalStore) {
		Validate.notNull(superiorLocalStore, "superiorLocalStore is null!");
		this.superiorLocalStore = superiorLocalStore;
	}

	public CommunicationChannelMetadata getChannelMeta() {
		return channelMeta;
	}

	public void setChannelMeta(CommunicationChannelMetadata channelMeta) {
		Validate.notNull(channelMeta, "channelMeta is null!");
		this.channelMeta = channelMeta;
		applyChannelMeta(channelMeta);
	}

	protected void applyChannelMeta(CommunicationChannelMetadata channelMeta) {
		// Without a dispatcher nothing happens. Each side is handled only if the dispatcher
		// reports a command channel for it; an existing sender is reused, given the new metadata
		// and started again.
		if (commandDispatcher != null) {
			if (commandDispatcher.getLocalCommandChannel() != null) {
				ChannelSenderMetadata local = channelMeta.getLocal();
				if (localSender == null) {
					// Local senders get route {LOCAL_NODE} and superior ones {SUPERIOR_NODE}. The
					// store passed is whatever is set at this moment, so a LocalStore set later
					// does not reach a sender already built.
					localSender = buildChannelSender(commandDispatcher.getLocalCommandChannel(),
							new String[] { NodeMessageObject.LOCAL_NODE }, localLocalStore);
				}
				localSender.setMetadata(local);
				localSender.start();
			}

			if (commandDispatcher.getSuperiorCommandChannel() != null) {
				ChannelSenderMetadata superior = channelMeta.getSuperior();
				if (superiorSender == null) {
					superiorSender = buildChannelSender(
							commandDispatcher.getSuperiorCommandChannel(),
							new String[] { NodeMessageObject.SUPERIOR_NODE }, superiorLocalStore);
				}
				superiorSender.setMetadata(superior);
				superiorSender.start();
			}
		}
	}

	protected ChannelSender buildChannelSender(String commandChannel, String[] route,
			LocalStore localStore) {
		ChannelSender sender = new ChannelSender();
		sender.setCommandChannel(commandChannel);
		sender.setRoute(route);
		sender.setCommandDispatcher(commandDispatcher);
		// A null store is not set on the sender at all.
		if (localStore != null)
			sender.setLocalStore(localStore);
		sender.setEventCompressHelper(eventCompressHelper);
		sender.setCompress(compress);
		return sender;
	}

	protected void stopChannelSenders() {
		if (localSender != null) {
			localSender.stop();
			localSender = null;
		}
		if (superiorSender != null) {
			superiorSender.stop();
			superiorSender = null;
		}
	}

	public String getFieldMap2StringPath() {
		return fieldMap2StringPath;
	}

	public void setFieldMap2StringPath(String fieldMap2StringPath) {
		// Read only when setCompress(true) runs.
		this.fieldMap2StringPath = fieldMap2StringPath;
	}
	
}
