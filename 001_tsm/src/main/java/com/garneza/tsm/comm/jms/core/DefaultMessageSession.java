/*
 * Owns one JMS session made from a connection, plus the destinations that share it. connect
 * creates the session from the metadata's transacted flag and acknowledge mode, then connects each
 * destination. A destination's failure is logged, not propagated, so one bad destination does not
 * stop the rest. disconnect runs in reverse, destinations first and then the session. Both calls
 * do nothing when the session is already in the requested state.
 */
package com.garneza.tsm.comm.jms.core;

import com.garneza.tsm.comm.jms.metadata.MessageSessionMetadata;
import com.garneza.tsm.util.StringFormater;

import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMessageSession implements MessageSession {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultMessageSession.class);	
	private MessageSessionMetadata metadata;
	/**
	 * Replaced whole by setMessageDestinations; the getter returns this same list, not a copy.
	 */
	private List<MessageDestination> destinations = new LinkedList<MessageDestination>();
	private boolean connected = false;
	private Session session;
	
	@Override
	public synchronized void connect(Connection connection) throws MessageException {
		
		if (this.connected)
			return;
		
		try {
			this.session = connection.createSession(this.metadata.isTranscated(), this.metadata.getAcknowledge());
		} catch (JMSException e) {
			throw new MessageException(StringFormater.format("Create session '{}' faild!",
					new Object[]{this.metadata.getName()}), e);
		}
		
		connectDestinations(session);
		// Set even if some destinations failed; each destination's isConnected tells its own
		// state.
		this.connected = true;
	}
	
	protected void connectDestinations(Session session) {
		for (MessageDestination destination : this.destinations) {
			try {
				destination.connect(session);
			} catch(MessageException e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	@Override
	public synchronized void disconnect() throws MessageException {
		
		if (!this.connected)
			return;
		
		try {
			// Destinations close first because their producers and consumers belong to this
			// session.
			disconnectDestinations();
			session.close();
		} catch(Exception e) {
			throw new MessageException(StringFormater.format("Close session '{}' faild!",
					new Object[]{metadata.getName()}), e);
		} finally {
			this.session = null;
			this.connected = false;
		}
	}
	
	protected void disconnectDestinations() {
		for (MessageDestination destination : this.destinations) {
			try {
				destination.disconnect();
			} catch(MessageException e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	@Override
	public MessageSessionMetadata getMessageSessionMetadata() {
		return this.metadata;
	}

	@Override
	public synchronized boolean isConnected() {
		return this.connected;
	}

	@Override
	public void setMessageSessionMetadata(MessageSessionMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public synchronized List<MessageDestination> getMessageDestinations() {
		return this.destinations;
	}

	@Override
	public synchronized void setMessageDestinations(List<MessageDestination> destinations) {
		// A null or empty list is rejected with IllegalArgumentException.
		Validate.notEmpty(destinations, "destinations is empty!");
		this.destinations = destinations;
	}

	@Override
	public synchronized MessageDestination getMessageDestinationByName(String name) {
		
		for (MessageDestination destination : this.destinations) {
			// Linear scan by logical name; with duplicate names the first wins, and null is
			// returned when none match.
			if (destination.getMessageDestinationMetadata().getName().equals(name)) {
				return destination;
			}
		}
		
		return null;
	}
}
