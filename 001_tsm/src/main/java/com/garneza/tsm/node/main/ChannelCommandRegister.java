/*
 * Implements command registration against a plain name-to-channel map, filled through
 * setCommandChannelMap or through the mutable map the getter returns. Both methods look the
 * channel up by exact key.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandListener;

import java.util.HashMap;
import java.util.Map;

public class ChannelCommandRegister implements CommandRegister {

	private Map<String, CommandChannel> commandChannelMap = new HashMap<String, CommandChannel>();

	@Override
	public void regist(String channellName, String[] commands, CommandListener listener) {
		CommandChannel commandChannel = commandChannelMap.get(channellName);
		// An unknown name makes get return null, so this call then throws NullPointerException.
		commandChannel.regist(commands, listener);
	}
	
	@Override
	public CommandChannel getCommandChannel(String channellName) {
		return commandChannelMap.get(channellName);
	}

	public Map<String, CommandChannel> getCommandChannelMap() {
		return commandChannelMap;
	}

	public void setCommandChannelMap(Map<String, CommandChannel> commandChannelMap) {
		this.commandChannelMap = commandChannelMap;
	}
}
