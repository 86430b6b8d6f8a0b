package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.base.io.DefaultResourceLoader;
import com.garneza.tsm.base.io.Resource;
import com.garneza.tsm.base.io.ResourceLoader;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.comm.ChannelDestination;
import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.jms.core.channel.ChannelFactory;
import com.garneza.tsm.comm.jms.metadata.ClusterType;
import com.garneza.tsm.comm.jms.metadata.MessageChannelGroupMetadata;
import com.garneza.tsm.comm.jms.metadata.MessageChannelMetadata;
import com.garneza.tsm.comm.jms.metadata.MessageClusterMetadata;
import com.garneza.tsm.comm.jms.metadata.MessageConfigurationFormater;
import com.garneza.tsm.comm.jms.metadata.MessageConfigurationMetadata;
import com.garneza.tsm.comm.jms.metadata.MessageConnectorMetadata;
import com.garneza.tsm.comm.jms.metadata.MessageDestinationMetadata;
import com.garneza.tsm.comm.jms.metadata.MessageSessionMetadata;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds connectors, sessions, destinations and channels from the messaging configuration file,
 * and routes listeners and sends by channel name.
 * <p>
 * The file (configurationFile, a "classpath:" location or a file path) is read with the
 * formater, a MessageConfigurationFormater unless another one, such as a
 * PlaceholderConfiguredFormater, is set. Each channel is made by ChannelFactory from the cluster
 * type of its own cluster, or of the channel group when it has none, over the connectors that
 * cluster names; with no cluster at all every connector is used. Connects and reconnects run on a
 * MessageConnectorManager thread.
 */
public class DefaultMessageChannelsManager implements MessageChannelsManager {

	private static final Logger logger = LoggerFactory.getLogger(DefaultMessageChannelsManager.class);

	/** How often connect checks whether the channels are connected, in milliseconds. */
	protected static final long CONNECT_CHECK_INTERVAL = 100L;

	/** Location of the messaging configuration file. */
	protected String configurationFile;
	/** Formater reading the file; a new MessageConfigurationFormater per load when null. */
	protected MessageConfigurationFormater formater;
	/**
	 * Milliseconds connect waits for the usable channels to connect. Channels not connected by
	 * then go on connecting in the background. 0 returns at once.
	 */
	protected long connectTimeout = 10000L;

	protected MessageConfigurationMetadata configuration;
	/** Connectors by name, in configuration order. */
	protected Map<String, MessageConnector> connectors = new LinkedHashMap<String, MessageConnector>();
	/**
	 * Channels by name, in configuration order. Replaced whole, never changed in place, so it is
	 * read without locking: the connect thread calls listeners that may call back into here.
	 */
	protected volatile Map<String, MessageChannel> channels = Collections.emptyMap();
	/** Message listeners by channel name; kept across initialize and destroy. */
	protected Map<String, ChannelMessageListener> messageListeners = new HashMap<String, ChannelMessageListener>();
	/** Connection listeners by channel name; kept across initialize and destroy. */
	protected Map<String, ChannelConnectionListener> connectionListeners = new HashMap<String, ChannelConnectionListener>();

	protected volatile MessageConnectorManager connectorManager;
	protected Thread connectorThread;
	protected volatile boolean initialized = false;

	@Override
	public synchronized void initialize() throws MessageException {
		if (this.initialized) {
			return;
		}

		this.configuration = loadConfiguration();

		List<MessageConnector> connectorList = createConnectors(this.configuration);
		if (connectorList.isEmpty()) {
			throw new MessageException(StringFormater.format("There is no connector in '{}'!",
					new Object[]{this.configurationFile}));
		}
		for (MessageConnector connector : connectorList) {
			this.connectors.put(connector.getMessageConnectorMetadata().getName(), connector);
		}

		this.connectorManager = new MessageConnectorManager();
		this.connectorManager.setMessageConnectors(connectorList);

		try {
			this.channels = Collections.unmodifiableMap(createChannels(this.configuration));
		} catch (RuntimeException e) {
			// A channel with no destination, no connector or an unknown message type.
			this.connectors.clear();
			this.connectorManager = null;
			throw new MessageException(StringFormater.format("Create channels from '{}' failed! {}",
					new Object[]{this.configurationFile, e.getMessage()}), e);
		}

		this.connectorThread = new Thread(this.connectorManager, "MessageConnectorManager");
		this.connectorThread.setDaemon(true);
		this.connectorThread.start();

		this.initialized = true;
	}

	/**
	 * Reads configurationFile through the formater.
	 */
	protected MessageConfigurationMetadata loadConfiguration() throws MessageException {
		Validate.notEmpty(this.configurationFile, "configurationFile is empty!");

		MessageConfigurationFormater elementFormater = this.formater;
		if (elementFormater == null) {
			elementFormater = new MessageConfigurationFormater();
		}
		DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
		documentFormater.setFormater(elementFormater);

		ResourceLoader loader = new DefaultResourceLoader();
		Resource resource = loader.getResource(this.configurationFile);
		InputStream is = null;
		try {
			is = resource.getInputStream();
			documentFormater.importObject(is);
		} catch (IOException e) {
			throw new MessageException(StringFormater.format("Read message configuration '{}' failed!",
					new Object[]{this.configurationFile}), e);
		} catch (XmlAccessException e) {
			throw new MessageException(StringFormater.format("Import message configuration '{}' failed!",
					new Object[]{this.configurationFile}), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}
		return elementFormater.getConfiguration();
	}

	/**
	 * Each connector gets sessions and destinations of its own, even where two connectors name the
	 * same session.
	 */
	protected List<MessageConnector> createConnectors(MessageConfigurationMetadata configuration) {
		List<MessageConnector> connectorList = new LinkedList<MessageConnector>();
		for (MessageConnectorMetadata connectorMetadata : configuration.getConnectors()) {
			List<MessageSession> sessions = new LinkedList<MessageSession>();
			for (String sessionName : connectorMetadata.getSessions()) {
				MessageSessionMetadata sessionMetadata = configuration.findSessionMetadataByName(sessionName);
				if (sessionMetadata == null) {
					logger.warn(StringFormater.format("Session '{}' of connector '{}' doesn't existed!",
							new Object[]{sessionName, connectorMetadata.getName()}));
					continue;
				}
				sessions.add(createSession(sessionMetadata));
			}
			if (sessions.isEmpty()) {
				logger.warn(StringFormater.format("Connector '{}' has no session!",
						new Object[]{connectorMetadata.getName()}));
			}

			MessageConnector connector = new DefaultMessageConnector();
			connector.setMessageConnectorMetadata(connectorMetadata);
			connector.setMessageSessions(sessions);
			connectorList.add(connector);
		}
		return connectorList;
	}

	protected MessageSession createSession(MessageSessionMetadata sessionMetadata) {
		List<MessageDestination> destinations = new LinkedList<MessageDestination>();
		for (MessageDestinationMetadata destinationMetadata : sessionMetadata.getDestinations()) {
			MessageDestination destination = new DefaultMessageDestination();
			destination.setMessageDestinationMetadata(destinationMetadata);
			destinations.add(destination);
		}

		MessageSession session = new DefaultMessageSession();
		session.setMessageSessionMetadata(sessionMetadata);
		session.setMessageDestinations(destinations);
		return session;
	}

	protected Map<String, MessageChannel> createChannels(MessageConfigurationMetadata configuration) {
		Map<String, MessageChannel> channelMap = new LinkedHashMap<String, MessageChannel>();
		MessageChannelGroupMetadata channelGroup = configuration.getChannelGroup();
		for (MessageChannelMetadata channelMetadata : channelGroup.getChannels()) {
			MessageClusterMetadata cluster = channelMetadata.getCluster();
			if (cluster == null) {
				cluster = channelGroup.getCluster();
			}

			ClusterType clusterType = null;
			List<MessageConnector> channelConnectors = new LinkedList<MessageConnector>();
			if (cluster != null) {
				clusterType = cluster.getType();
				for (String connectorName : cluster.getConnectors()) {
					channelConnectors.add(this.connectors.get(connectorName));
				}
			} else {
				channelConnectors.addAll(this.connectors.values());
			}
			if (channelConnectors.isEmpty()) {
				throw new IllegalArgumentException(StringFormater.format("Channel '{}' has no connector!",
						new Object[]{channelMetadata.getName()}));
			}

			MessageChannel channel = ChannelFactory.createChannel(clusterType);
			channel.setMessageChannelMetadata(channelMetadata);
			channel.setMessageConnectors(channelConnectors);
			channel.setMessageConnectService(this.connectorManager);
			channel.initialize();
			channel.setMessageListener(getChannelMessageListener(channelMetadata.getName()));
			channel.setConnectionListener(getChannelConnectionListener(channelMetadata.getName()));
			channelMap.put(channelMetadata.getName(), channel);
		}
		return channelMap;
	}

	@Override
	public synchronized void destroy() throws MessageException {
		if (!this.initialized) {
			return;
		}

		try {
			disconnect();
		} finally {
			for (MessageChannel channel : this.channels.values()) {
				channel.destroy();
			}
			this.connectorManager.stop();
			try {
				this.connectorThread.join(2 * MessageConnectorManager.RUNNING_TICKER);
			} catch (InterruptedException e) {
				logger.warn(e.getMessage());
			}
			this.channels = Collections.emptyMap();
			this.connectors.clear();
			this.connectorManager = null;
			this.connectorThread = null;
			this.initialized = false;
		}
	}

	/**
	 * Starts connecting every usable channel, then waits up to connectTimeout for them.
	 */
	@Override
	public void connect() throws MessageException {
		initialize();

		List<MessageChannel> usableChannels = new LinkedList<MessageChannel>();
		for (MessageChannel channel : this.channels.values()) {
			if (channel.isUsable()) {
				channel.connect();
				usableChannels.add(channel);
			}
		}

		long deadline = System.currentTimeMillis() + this.connectTimeout;
		while (!allConnected(usableChannels) && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(CONNECT_CHECK_INTERVAL);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		for (MessageChannel channel : usableChannels) {
			if (!channel.isConnected()) {
				logger.warn(StringFormater.format("Channel '{}' is not connected yet, still connecting!",
						new Object[]{channel.getMessageChannelMetadata().getName()}));
			}
		}
	}

	protected boolean allConnected(List<MessageChannel> channelList) {
		for (MessageChannel channel : channelList) {
			if (!channel.isConnected()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Disconnects every channel, then closes every connector, since not every channel type
	 * releases its connectors itself.
	 */
	@Override
	public void disconnect() throws MessageException {
		MessageConnectorManager manager = this.connectorManager;
		if (manager == null) {
			return;
		}

		MessageException failure = null;
		for (MessageChannel channel : this.channels.values()) {
			try {
				channel.disconnect();
			} catch (MessageException e) {
				logger.warn(e.getMessage(), e);
				failure = e;
			}
		}
		manager.disconnectAll();
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * True when every usable channel is connected, and there is at least one.
	 */
	@Override
	public boolean isConnected() {
		boolean any = false;
		for (MessageChannel channel : this.channels.values()) {
			if (channel.isUsable()) {
				if (!channel.isConnected()) {
					return false;
				}
				any = true;
			}
		}
		return any;
	}

	@Override
	public String send(String channelName, MessageObject message) throws MessageException {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(message, "message is null!");

		MessageChannel channel = this.channels.get(channelName);
		if (channel == null) {
			throw new MessageException(StringFormater.format("There is no channel named '{}'!",
					new Object[]{channelName}));
		}
		if (!channel.isUsable()) {
			throw new MessageException(StringFormater.format("Channel '{}' is not usable!",
					new Object[]{channelName}));
		}
		return channel.send(message);
	}

	@Override
	public String send(ChannelDestination destination, MessageObject message) throws MessageException {
		Validate.notNull(destination, "destination is null!");
		Validate.notNull(message, "message is null!");

		return destination.send(message);
	}

	/**
	 * A listener may be added before initialize, and to a channel the configuration lacks, which
	 * is only logged. Adding a listener already there does nothing.
	 */
	@Override
	public void addMessageListener(String channelName, MessageObjectListener listener) {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(listener, "listener is null!");

		checkChannel(channelName);
		getChannelMessageListener(channelName).add(listener);
	}

	/**
	 * Returns the listener removed, or null when it was not added to that channel.
	 */
	@Override
	public MessageObjectListener removeMessageListener(String channelName, MessageObjectListener listener) {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(listener, "listener is null!");

		ChannelMessageListener channelListener;
		synchronized (this.messageListeners) {
			channelListener = this.messageListeners.get(channelName);
		}
		if (channelListener != null && channelListener.remove(listener)) {
			return listener;
		}
		return null;
	}

	/**
	 * A listener added while the channel is connected is told so at once.
	 */
	@Override
	public void addConnectionListener(String channelName, ConnectionListener listener) {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(listener, "listener is null!");

		checkChannel(channelName);
		if (getChannelConnectionListener(channelName).add(listener)) {
			MessageChannel channel = this.channels.get(channelName);
			if (channel != null && channel.isConnected()) {
				listener.onConnect(true);
			}
		}
	}

	@Override
	public ConnectionListener removeConnectionListener(String channelName, ConnectionListener listener) {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(listener, "listener is null!");

		ChannelConnectionListener channelListener;
		synchronized (this.connectionListeners) {
			channelListener = this.connectionListeners.get(channelName);
		}
		if (channelListener != null && channelListener.remove(listener)) {
			return listener;
		}
		return null;
	}

	protected void checkChannel(String channelName) {
		if (this.initialized && !this.channels.containsKey(channelName)) {
			logger.warn(StringFormater.format("There is no channel named '{}'!", new Object[]{channelName}));
		}
	}

	protected ChannelMessageListener getChannelMessageListener(String channelName) {
		synchronized (this.messageListeners) {
			ChannelMessageListener listener = this.messageListeners.get(channelName);
			if (listener == null) {
				listener = new ChannelMessageListener(channelName);
				this.messageListeners.put(channelName, listener);
			}
			return listener;
		}
	}

	protected ChannelConnectionListener getChannelConnectionListener(String channelName) {
		synchronized (this.connectionListeners) {
			ChannelConnectionListener listener = this.connectionListeners.get(channelName);
			if (listener == null) {
				listener = new ChannelConnectionListener(channelName);
				this.connectionListeners.put(channelName, listener);
			}
			return listener;
		}
	}

	@Override
	public MessageConfigurationMetadata getConfiguration() {
		return this.configuration;
	}

	public String getConfigurationFile() {
		return configurationFile;
	}

	public void setConfigurationFile(String configurationFile) {
		Validate.notEmpty(configurationFile, "configurationFile is empty!");
		this.configurationFile = configurationFile;
	}

	public MessageConfigurationFormater getFormater() {
		return formater;
	}

	public void setFormater(MessageConfigurationFormater formater) {
		Validate.notNull(formater, "formater is null!");
		this.formater = formater;
	}

	public long getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(long connectTimeout) {
		Validate.isTrue(connectTimeout >= 0, "connectTimeout less than 0!");
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Hands each message of a channel to every listener added for it, in the order added. A
	 * listener that throws is logged and the rest still get the message.
	 */
	protected static class ChannelMessageListener implements MessageObjectListener {

		private final String channelName;
		private final CopyOnWriteArrayList<MessageObjectListener> listeners = new CopyOnWriteArrayList<MessageObjectListener>();

		public ChannelMessageListener(String channelName) {
			this.channelName = channelName;
		}

		public boolean add(MessageObjectListener listener) {
			return listeners.addIfAbsent(listener);
		}

		public boolean remove(MessageObjectListener listener) {
			return listeners.remove(listener);
		}

		@Override
		public void onMessage(MessageObject message) {
			for (MessageObjectListener listener : listeners) {
				try {
					listener.onMessage(message);
				} catch (Exception e) {
					logger.warn(StringFormater.format("Listener on channel '{}' failed! {}",
							new Object[]{channelName, e.getMessage()}), e);
				}
			}
		}
	}

	/**
	 * Tells every listener added for a channel of its connection changes.
	 */
	protected static class ChannelConnectionListener implements ConnectionListener {

		private final String channelName;
		private final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<ConnectionListener>();

		public ChannelConnectionListener(String channelName) {
			this.channelName = channelName;
		}

		public boolean add(ConnectionListener listener) {
			return listeners.addIfAbsent(listener);
		}

		public boolean remove(ConnectionListener listener) {
			return listeners.remove(listener);
		}

		@Override
		public void onConnect(boolean success) {
			if (logger.isInfoEnabled()) {
				logger.info(StringFormater.format("Channel '{}' {}!",
						new Object[]{channelName, success ? "connected" : "disconnected"}));
			}
			for (ConnectionListener listener : listeners) {
				try {
					listener.onConnect(success);
				} catch (Exception e) {
					logger.warn(e.getMessage(), e);
				}
			}
		}
	}
}
