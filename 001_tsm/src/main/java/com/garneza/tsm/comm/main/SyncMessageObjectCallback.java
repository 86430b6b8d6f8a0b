/*
 * Lets one thread wait for a single reply. The waiter calls lock, which blocks on this object's
 * monitor while no message has arrived. call stores the delivered message and wakes a waiter with
 * notify. An interrupt ends the wait early and restores the thread's interrupt flag, and
 * getMessageObject may then still return null.
 */
package com.garneza.tsm.comm.main;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncMessageObjectCallback implements MessageObjectCallback
{

	private static final Logger logger = LoggerFactory.getLogger(SyncMessageObjectCallback.class);

	private MessageObject messageObject = null;

	public void call(MessageObject messageObject)
	{
		this.messageObject = messageObject;
		unLock();
	}

	public void lock()
	{
		try
		{
			synchronized (this)
			{
				if (messageObject == null)
					wait();
			}
		}
		catch (InterruptedException e)
		{
			logger.error("lock interruped", e);
			Thread.currentThread().interrupt();
		}
	}

	protected void unLock()
	{
		synchronized (this)
		{
			notify();
		}
	}

	public MessageObject getMessageObject()
	{
		return messageObject;
	}
}
