/*
 * Holds a channel group: an optional cluster that applies to the group as a whole, and the list of
 * channels it contains. The cluster may stay null. The channel list starts empty, and its setter
 * rejects null with Validate.notNull, which throws IllegalArgumentException.
 */
package com.garneza.tsm.comm.jms.metadata;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class MessageChannelGroupMetadata implements Serializable{

	private static final long serialVersionUID = 1L;
	private MessageClusterMetadata cluster;
	private List<MessageChannelMetadata> channels = new LinkedList<MessageChannelMetadata>();
	
	public MessageClusterMetadata getCluster() {
		return cluster;
	}

	public void setCluster(MessageClusterMetadata cluster) {
		this.cluster = cluster;
	}

	/**
	 * Returns the held list itself, so adding or removing through it changes the group.
	 */
	public List<MessageChannelMetadata> getChannels() {
		return channels;
	}

	public void setChannels(List<MessageChannelMetadata> channels) {
		Validate.notNull(channels, "channels is null!");
		this.channels = channels;
	}

}
