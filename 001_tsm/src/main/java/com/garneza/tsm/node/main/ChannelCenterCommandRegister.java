/*
 * Implements command registration by looking up each named channel in a ChannelCenter, which must
 * be set through setChannelCenter before either method runs. The CommunicationException that the
 * lookup can throw is rewrapped as NodeRuntimeException, so callers of these CommandRegister
 * methods need not handle a checked exception.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.node.NodeRuntimeException;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandListener;

public class ChannelCenterCommandRegister implements CommandRegister {

	private ChannelCenter channelCenter;

	@Override
	public void regist(String channellName, String[] commands,
			CommandListener listener) {
		try {
			CommandChannel channel = channelCenter.getCommandChannel(channellName);
			channel.regist(commands, listener);
		} catch (CommunicationException e) {
			// The caught exception is handed to the wrapper, so the original failure still travels
			// with the thrown error.
			throw new NodeRuntimeException(e);
		}
	}

	@Override
	public CommandChannel getCommandChannel(String channelName) {
		try {
			return channelCenter.getCommandChannel(channelName);
		} catch (CommunicationException e) {
			throw new NodeRuntimeException(e);
		}
	}

	public ChannelCenter getChannelCenter() {
		return channelCenter;
	}

	public void setChannelCenter(ChannelCenter channelCenter) {
		this.channelCenter = channelCenter;
	}
}
