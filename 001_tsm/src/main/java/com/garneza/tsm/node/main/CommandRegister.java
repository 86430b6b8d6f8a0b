/*
 * Binds command listeners to a named channel and fetches that channel by name.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandListener;

public interface CommandRegister {
	
	public void regist(String channellName, String[] commands,
			CommandListener listener);
	
	public CommandChannel getCommandChannel(String channellName);

}
