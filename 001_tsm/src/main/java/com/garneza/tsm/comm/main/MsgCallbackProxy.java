/*
 * Adapts a MessageCallback to the MessageObjectCallback interface. call unwraps the payload with
 * getObject and passes it on. It does nothing while no callback is set, and it logs anything the
 * callback throws instead of rethrowing it.
 */
package com.garneza.tsm.comm.main;

import com.garneza.tsm.comm.MessageCallback;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MsgCallbackProxy implements MessageObjectCallback
{
	private static final Logger logger = LoggerFactory.getLogger(MsgCallbackProxy.class);

	private MessageCallback callback;

	public void call(MessageObject messageObject)
	{
		if (callback != null)
		{
			try
			{
				callback.call(messageObject.getObject());
			}
			catch (Exception e)
			{
				logger.warn(e.getMessage());
			}
		}
	}

	public MessageCallback getCallback()
	{
		return callback;
	}

	public void setCallback(MessageCallback callback)
	{
		this.callback = callback;
	}

}
