/*
 * Receives messages for one listener and schedules each as a MsgListenableExecutor. Ordinary
 * messages go to the shared MsgSpeedThreadPool with their priority and a slow flag. The flag comes
 * from the MsgStopwatch, looked up by message name. If the pool rejects a message or scheduling
 * throws, the message is dropped with an info log. System messages skip the pool and each get a
 * fresh thread, so full pool queues never block them.
 */
package com.garneza.tsm.comm.main;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.MsgListenable;
import com.garneza.tsm.comm.jms.core.MessageChannelsManager;
import com.garneza.tsm.comm.support.MsgSpeedThreadPool;
import com.garneza.tsm.comm.support.MsgStopwatch;
import com.garneza.tsm.util.StringFormater;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MsgListenableProxy implements MessageObjectListener
{

	private static final Logger logger = LoggerFactory.getLogger(MsgListenableProxy.class);

	private MsgListenable listener;
	private MsgSpeedThreadPool msgThreadPool;
	private MsgStopwatch msgStopwatch;
	private MessageChannelsManager channelsManager;

	public MsgListenableProxy(MsgListenable listener, MsgSpeedThreadPool msgThreadPool, MsgStopwatch msgStopwatch,
			MessageChannelsManager channelsManager)
	{
		Validate.notNull(listener, "listener is null!");
		Validate.notNull(msgThreadPool, "threadPool is null!");
		Validate.notNull(msgStopwatch, "msgStopwatch is null!");
		Validate.notNull(channelsManager, "channelsManager is null!");

		this.listener = listener;
		this.msgThreadPool = msgThreadPool;
		this.msgStopwatch = msgStopwatch;
		this.channelsManager = channelsManager;
	}

	public void onMessage(MessageObject message)
	{
		if (listener == null)
			return;

		if (!message.isSystemMessage())
		{
			String messageName = message.getMessageName();
			long priority = message.getPriority();
			boolean slow = false;

			// A message without a name is never flagged slow, so it goes to the normal queue.
			if (messageName != null)
				slow = msgStopwatch.isSlow(messageName);

			try
			{
				Runnable executor = new MsgListenableExecutor(listener, message, channelsManager, msgStopwatch);
				// The base pool implementation throws MsgThreadPoolExceededException when the
				// chosen queue is over its limit. It throws IllegalArgumentException when the
				// priority is outside its range. Both exceptions land in the catch below and
				// discard the message.
				msgThreadPool.execute(executor, priority, slow);
			}
			catch (Exception e)
			{
				if (logger.isInfoEnabled())
				{
					if (message.getMessageName() != null)
						logger.info(StringFormater.format("Message name={} messageId={} priority={} discarded! {}",
								new Object[] { message.getMessageName(), message.getMessageId(),
										Long.valueOf(message.getPriority()) }),
								e.getMessage());
					else
						logger.info(StringFormater.format("Message priority={} discarded!",
								new Object[] { Long.valueOf(message.getPriority()) }), e.getMessage());
				}
			}
		}
		else
		{
			Runnable executor = new MsgListenableExecutor(listener, message, channelsManager, msgStopwatch);
			// The thread name is the message name with the current time in milliseconds appended.
			// For example, name "sync" at time 12345 gives "sync12345", and a null name gives
			// "null12345".
			Thread systemThread = new Thread(executor, (new StringBuilder(String.valueOf(message.getMessageName())))
					.append(System.currentTimeMillis()).toString());
			systemThread.start();
		}
	}

	public MsgListenable getListener()
	{
		return listener;
	}
}
