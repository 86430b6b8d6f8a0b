/*
 * Holds one messaging configuration: optional placeholder file locations, the session and
 * connector lists, and the channel group, and can look up a session by name. The list setters for
 * sessions and connectors reject null, while placeholder locations and the channel group may be
 * null.
 */
package com.garneza.tsm.comm.jms.metadata;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class MessageConfigurationMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until set; the formatter sets it only when at least one location was read.
	 */
	private List<String> placeholderLocations;
	private List<MessageSessionMetadata> sessions = new LinkedList<MessageSessionMetadata>();
	private List<MessageConnectorMetadata> connectors = new LinkedList<MessageConnectorMetadata>();
	private MessageChannelGroupMetadata channelGroup;

	public MessageConfigurationMetadata() {

	}

	public List<String> getPlaceholderLocations() {
		return placeholderLocations;
	}

	public void setPlaceholderLocations(List<String> placeholderLocations) {
		this.placeholderLocations = placeholderLocations;
	}

	public List<MessageConnectorMetadata> getConnectors() {
		return connectors;
	}

	public void setConnectors(List<MessageConnectorMetadata> connectors) {
		Validate.notNull(connectors, "connectors is null!");
		this.connectors = connectors;
	}

	public MessageChannelGroupMetadata getChannelGroup() {
		return channelGroup;
	}

	public void setChannelGroup(MessageChannelGroupMetadata channelGroup) {
		this.channelGroup = channelGroup;
	}

	public List<MessageSessionMetadata> getSessions() {
		return sessions;
	}

	public void setSessions(List<MessageSessionMetadata> sessions) {
		Validate.notNull(sessions, "sessions is null!");
		this.sessions = sessions;
	}

	/**
	 * A linear scan that returns the first session whose name equals the argument, or null when
	 * none matches. Names stored by an import are already substituted, so the argument must be the
	 * resolved name.
	 */
	public MessageSessionMetadata findSessionMetadataByName(String name) {
		for (MessageSessionMetadata session : sessions) {
			if (session.getName().equals(name)) {
				return session;
			}
		}
		return null;
	}
}
