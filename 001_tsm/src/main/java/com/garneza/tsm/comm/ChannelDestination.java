/*
 * Send target for MessageObject values whose send returns a String and which holds one
 * MessageObjectListener.
 */
package com.garneza.tsm.comm;

import com.garneza.tsm.comm.jms.core.MessageException;

public interface ChannelDestination {
	
	public abstract String send(MessageObject object)
			throws MessageException;

	public void setListener(MessageObjectListener listener);

	public MessageObjectListener getListener();

}
