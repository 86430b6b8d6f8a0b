/*
 * Gives Spring-managed code access to the node's command and event channels and its audit route.
 * Each public method is synchronized and needs nodeContainer or channelCenter to be set; it throws
 * RuntimeCommunicationException when both are null. When both are set, nodeContainer takes
 * precedence and channelCenter is ignored.
 */
package com.garneza.tsm.node.spring;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.RuntimeCommunicationException;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.EventChannel;
import com.garneza.tsm.node.main.ChannelCenter;
import com.garneza.tsm.node.main.NodeContainer;

import java.util.Iterator;

/*
 * 节点间交互的spring 辅助类
 * */
public class SpringChannelGate {

	protected NodeContainer nodeContainer;
	protected ChannelCenter channelCenter;

	public synchronized CommandChannel getCommandChannel(final String channelName) throws CommunicationException {
		if (nodeContainer == null && channelCenter == null) {
			throw new RuntimeCommunicationException(
					"Communication has not initialized!");
		}
		if (nodeContainer != null) {
			return getCommandChannelFromContainer(channelName, nodeContainer);
		}
		return channelCenter.getCommandChannel(channelName);
	}

	/**
	 * Linear scan by exact channel name. When no channel matches, it returns null rather than
	 * throwing, and getCommandChannel passes that null back to its caller.
	 */
	protected CommandChannel getCommandChannelFromContainer(String channelName,	NodeContainer nodeContainer) {
		for (Iterator it = nodeContainer	.getCommandChannels().iterator(); it.hasNext();) {
			CommandChannel channel = (CommandChannel) it.next();
			if (channel.getChannelName().equals(channelName)) {
				return channel;
			}
		}
		return null;
	}

	public synchronized EventChannel getEventChannel(final String channelName) throws CommunicationException {
		if (nodeContainer == null && channelCenter == null) {
			throw new RuntimeCommunicationException("Communication has not initialized!");
		}
		if (nodeContainer != null) {
			return getEventChannelFromContainer(channelName, nodeContainer);
		}
		return channelCenter.getEventChannel(channelName);
	}

	/**
	 * Same scan as the command variant, over the event channels; it also returns null when nothing
	 * matches.
	 */
	protected static EventChannel getEventChannelFromContainer(String channelName,NodeContainer nodeContainer) {
		for (Iterator it = nodeContainer.getEventChannels().iterator(); it.hasNext();) {
			EventChannel channel = (EventChannel) it.next();
			if (channel.getChannelName().equals(channelName)) {
				return channel;
			}
		}
		return null;
	}
	
	/**
	 * A container of type "Agent" or "Service" yields "..", and any other container type yields
	 * ".". With only channelCenter set, the route is ".".
	 */
	public synchronized String getAuditRoute() throws CommunicationException {
		if (nodeContainer == null && channelCenter == null) {
			throw new RuntimeCommunicationException("Communication has not initialized!");
		}
		if(nodeContainer != null) {
			if(nodeContainer.getType().equals("Agent") || nodeContainer.getType().equals("Service")) {
				return  "..";
			} else {
				return ".";
			}
		}
		return ".";
	}
}
