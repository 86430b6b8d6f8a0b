package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.jms.metadata.MessageConnectorMetadata;
import com.garneza.tsm.util.StringFormater;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ConnectionClosedException;
import org.apache.activemq.ConnectionFailedException;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens one ActiveMQ connection from the connector metadata and connects its sessions onto it.
 * <p>
 * The broker url is the metadata's url pattern with "{}" filled by its ip. The optional context
 * holds name=value lines that are applied to the connection factory. ObjectMessage bodies are
 * accepted from the packages in TRUSTED_PACKAGES only.
 */
public class DefaultMessageConnector implements MessageConnector {

	private static final Logger logger = LoggerFactory.getLogger(DefaultMessageConnector.class);

	/** The only connector type this implementation connects to. */
	public static final String ACTIVEMQ_TYPE = "ACTIVEMQ";

	/** Packages whose classes may travel as ObjectMessage bodies: this project's and the JDK's. */
	public static final List<String> TRUSTED_PACKAGES = Collections.unmodifiableList(Arrays.asList("com.garneza", "java"));

	private MessageConnectorMetadata metadata;
	private List<MessageSession> sessions = new LinkedList<MessageSession>();
	/** Listeners told of connection failures, keyed by the name they were added with. */
	private Map<String, ExceptionListener> exceptionListeners = new LinkedHashMap<String, ExceptionListener>();
	private Connection connection;
	private boolean connected = false;

	@Override
	public synchronized void connect() throws MessageException {

		// A second connect does nothing; disconnect first to reconnect.
		if (this.connected)
			return;

		Validate.notNull(this.metadata, "metadata is null!");

		ActiveMQConnectionFactory factory = createConnectionFactory();
		String url = factory.getBrokerURL();
		try {
			if (this.metadata.getUsername() != null) {
				this.connection = factory.createConnection(this.metadata.getUsername(), this.metadata.getPassword());
			} else {
				this.connection = factory.createConnection();
			}
			this.connection.setExceptionListener(new ConnectionExceptionListener());
			this.connection.start();
		} catch (JMSException e) {
			closeConnection();
			throw new MessageException(StringFormater.format("Connect '{}' to {} failed!",
					new Object[]{this.metadata.getName(), url}), e);
		}

		// Unlike a destination, a session that fails to connect fails the whole connector, so
		// the retry loop tries again.
		List<MessageSession> connectedSessions = new LinkedList<MessageSession>();
		try {
			for (MessageSession session : this.sessions) {
				session.connect(this.connection);
				connectedSessions.add(session);
			}
		} catch (MessageException e) {
			disconnectSessions(connectedSessions);
			closeConnection();
			throw e;
		}

		this.connected = true;
		logger.info(StringFormater.format("Connector '{}' connected to {}!",
				new Object[]{this.metadata.getName(), url}));
	}

	/**
	 * Builds the factory for the connector type. Only ACTIVEMQ is known; any other type is a
	 * configuration error.
	 */
	protected ActiveMQConnectionFactory createConnectionFactory() throws MessageException {
		String type = this.metadata.getType();
		if (type == null || !type.equalsIgnoreCase(ACTIVEMQ_TYPE)) {
			throw new MessageException(StringFormater.format("Connector '{}' has unsupported type '{}'!",
					new Object[]{this.metadata.getName(), type}));
		}

		ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(getUrl());
		factory.setTrustedPackages(new ArrayList<String>(TRUSTED_PACKAGES));
		if (this.metadata.getCloseTimeout() > 0) {
			factory.setCloseTimeout(this.metadata.getCloseTimeout());
		}
		if (this.metadata.getSendTimeout() > 0) {
			factory.setSendTimeout(this.metadata.getSendTimeout());
		}
		// The context is read as a properties text and set on the factory last, so it may
		// override the values above.
		if (this.metadata.getContext() != null && this.metadata.getContext().length() > 0) {
			Properties properties = new Properties();
			try {
				properties.load(new StringReader(this.metadata.getContext()));
			} catch (IOException e) {
				throw new MessageException(StringFormater.format("Read context of connector '{}' failed!",
						new Object[]{this.metadata.getName()}), e);
			}
			factory.buildFromProperties(properties);
		}
		return factory;
	}

	@Override
	public synchronized void disconnect() throws MessageException {

		if (!this.connected)
			return;

		try {
			disconnectSessions(this.sessions);
			this.connection.close();
		} catch (JMSException e) {
			throw new MessageException(StringFormater.format("Close connector '{}' failed!",
					new Object[]{this.metadata.getName()}), e);
		} finally {
			this.connection = null;
			this.connected = false;
			logger.info(StringFormater.format("Connector '{}' disconnected from {}!",
					new Object[]{this.metadata.getName(), getUrl()}));
		}
	}

	protected void disconnectSessions(List<MessageSession> sessionList) {
		for (MessageSession session : sessionList) {
			try {
				session.disconnect();
			} catch (MessageException e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * Closes a connection that failed half way, ignoring errors.
	 */
	protected void closeConnection() {
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (Exception e) {
				logger.debug(e.getMessage(), e);
			}
			this.connection = null;
		}
	}

	@Override
	public synchronized boolean isConnected() {
		return this.connected;
	}

	/**
	 * True when the failure means the connection is gone rather than that one message was bad: a
	 * DisconnectException, this connector no longer connected, or a closed or failed connection,
	 * JMS illegal state or transport IOException anywhere in the cause chain.
	 */
	@Override
	public boolean isDisconnected(MessageException e) {
		if (e instanceof DisconnectException) {
			return true;
		}
		if (!isConnected()) {
			return true;
		}
		Throwable cause = e.getCause();
		while (cause != null) {
			if (cause instanceof ConnectionClosedException || cause instanceof ConnectionFailedException
					|| cause instanceof javax.jms.IllegalStateException || cause instanceof IOException) {
				return true;
			}
			if (cause.getCause() == cause) {
				break;
			}
			cause = cause.getCause();
		}
		return false;
	}

	@Override
	public synchronized List<MessageSession> getMessageSessions() {
		return this.sessions;
	}

	@Override
	public synchronized void setMessageSessions(List<MessageSession> sessions) {
		Validate.notNull(sessions, "sessions is null!");
		Validate.noNullElements(sessions, "sessions has null element!");
		this.sessions = sessions;
	}

	/**
	 * Collects the destination of that name from every session, in session order. The list is
	 * empty when no session has one.
	 */
	@Override
	public synchronized List<MessageDestination> getMessageDestinationByName(String name) {
		List<MessageDestination> destinations = new LinkedList<MessageDestination>();
		for (MessageSession session : this.sessions) {
			MessageDestination destination = session.getMessageDestinationByName(name);
			if (destination != null) {
				destinations.add(destination);
			}
		}
		return destinations;
	}

	@Override
	public MessageConnectorMetadata getMessageConnectorMetadata() {
		return this.metadata;
	}

	@Override
	public void setMessageConnectorMetadata(MessageConnectorMetadata metadata) {
		Validate.notNull(metadata, "metadata is null!");
		this.metadata = metadata;
	}

	/**
	 * A listener added under a name already in use replaces the earlier one.
	 */
	@Override
	public void addExceptionListener(String name, ExceptionListener listener) {
		Validate.notNull(name, "name is null!");
		Validate.notNull(listener, "listener is null!");
		synchronized (this.exceptionListeners) {
			this.exceptionListeners.put(name, listener);
		}
	}

	@Override
	public ExceptionListener removeExceptionListener(String name) {
		synchronized (this.exceptionListeners) {
			return this.exceptionListeners.remove(name);
		}
	}

	@Override
	public String getUrl() {
		if (this.metadata == null || this.metadata.getUrlPattern() == null) {
			return null;
		}
		return StringFormater.format(this.metadata.getUrlPattern(), new Object[]{this.metadata.getIp()});
	}

	/**
	 * Passes a connection failure on to every listener. They run on a copy, because a listener
	 * usually reconnects and so removes itself while being called.
	 */
	protected class ConnectionExceptionListener implements ExceptionListener {

		@Override
		public void onException(JMSException e) {
			logger.warn(StringFormater.format("Connector '{}' to {} failed! {}",
					new Object[]{metadata.getName(), getUrl(), e.getMessage()}));

			List<ExceptionListener> listeners;
			synchronized (exceptionListeners) {
				listeners = new ArrayList<ExceptionListener>(exceptionListeners.values());
			}
			for (ExceptionListener listener : listeners) {
				try {
					listener.onException(e);
				} catch (Exception ex) {
					logger.warn(ex.getMessage(), ex);
				}
			}
		}
	}
}
