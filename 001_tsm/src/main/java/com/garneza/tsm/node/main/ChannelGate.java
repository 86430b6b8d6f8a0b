/*
 * Resolves command and event channels by name from whatever communication setup is stored in
 * GlobalSwap. A NodeContainer takes priority, and a ChannelCenter is used only when no container
 * is stored. Each public method reads both entries on every call and throws
 * RuntimeCommunicationException when neither is present. The public methods are static
 * synchronized, so they serialize on the ChannelGate class lock.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.RuntimeCommunicationException;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.EventChannel;
import com.garneza.tsm.util.GlobalSwap;

import java.util.Iterator;

public abstract class ChannelGate
{

    public synchronized static CommandChannel getCommandChannel(String name) throws CommunicationException
    {
        // GlobalSwap entries are keyed by the fully qualified class name, and an entry holding
        // another type fails the cast with ClassCastException.
        NodeContainer container = (NodeContainer) GlobalSwap.get(NodeContainer.class.getName());
        ChannelCenter center = (ChannelCenter) GlobalSwap.get(ChannelCenter.class.getName());
        if (container == null && center == null)
        {
            throw new RuntimeCommunicationException("Communication has not initialized!");
        }

        return container != null ? getCommandChannelFromContainer(name, container) : center.getCommandChannel(name);
    }

    protected static CommandChannel getCommandChannelFromContainer(String name, NodeContainer container)
    {
        // The linear scan returns the first channel whose name equals the argument, so with
        // duplicate names later channels are never reached, and no match returns null rather than
        // throwing.
        for (Iterator<CommandChannel> it = container.getCommandChannels().iterator(); it.hasNext();)
        {
            CommandChannel channel = it.next();
            if (channel.getChannelName().equals(name))
            {
                return channel;
            }
        }
        return null;
    }

    public synchronized static EventChannel getEventChannel(String name) throws CommunicationException
    {
        NodeContainer container = (NodeContainer) GlobalSwap.get(NodeContainer.class.getName());
        ChannelCenter center = (ChannelCenter) GlobalSwap.get(ChannelCenter.class.getName());
        if (container == null && center == null)
        {
            throw new RuntimeCommunicationException("Communication has not initialized!");
        }

        return container != null ? getEventChannelFromContainer(name, container) : center.getEventChannel(name);
    }

    protected static EventChannel getEventChannelFromContainer(String name, NodeContainer container)
    {
        // Same first-match scan as for command channels, run over the container's event channels.
        for (Iterator<EventChannel> it = container.getEventChannels().iterator(); it.hasNext();)
        {
            EventChannel channel = it.next();
            if (channel.getChannelName().equals(name))
            {
                return channel;
            }
        }
        return null;
    }
    // Agent and Service nodes route audits to the parent (".."); all others use the local route (".").
    public synchronized static String getAuditRoute() throws CommunicationException
    {
        NodeContainer container = (NodeContainer) GlobalSwap.get(NodeContainer.class.getName());
        ChannelCenter center = (ChannelCenter) GlobalSwap.get(ChannelCenter.class.getName());
        if (container == null && center == null)
        {
            throw new RuntimeCommunicationException("Communication has not initialized!");
        }
		// A setup holding only a ChannelCenter also gets this default, since the type check needs
		// a container.
		String route = ".";
		if (container != null) {
			if (container.getType().equals("Agent")
					|| container.getType().equals("Service")) {
				route = "..";
			} else {
				route = ".";
			}
		}
		return route;
    }
}
