/*
 * Runs one received message through its listener as a queued task and sends a reply when the
 * message asks for one. A MsgObjectListener gets the whole MessageObject and builds its own reply.
 * Any other listener is cast to MsgListener, gets only the payload, and has its result wrapped by
 * MessageObjectSupport.createResponse. An exception from either kind of listener becomes the reply
 * payload and does not escape run. compareTo lets a priority queue order these tasks.
 */
package com.garneza.tsm.comm.main;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MsgListenable;
import com.garneza.tsm.comm.MsgListener;
import com.garneza.tsm.comm.MsgObjectListener;
import com.garneza.tsm.comm.jms.core.MessageChannelsManager;
import com.garneza.tsm.comm.support.MsgStopwatch;
import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgListenableExecutor implements Runnable, Comparable<MsgListenableExecutor>
{

	private static final Logger logger = LoggerFactory.getLogger(MsgListenableExecutor.class);

	protected MsgListenable listener;
	protected MessageObject messageObject;
	protected MessageChannelsManager channelsManager;
	protected MsgStopwatch msgStopwatch;
	/**
	 * Started in the constructor only when debug logging is on. run splits it once to measure
	 * queue wait, then again after a reset to measure execution.
	 */
	protected StopWatch stopWatch = new StopWatch();

	public MsgListenableExecutor(MsgListenable listener, MessageObject messageObject, MessageChannelsManager channelsManager,
			MsgStopwatch msgStopwatch)
	{
		Validate.notNull(listener, "listener is null!");
		Validate.notNull(messageObject, "messageObject is null!");
		Validate.notNull(channelsManager, "channelsManager is null!");

		this.listener = listener;
		this.messageObject = messageObject;
		this.channelsManager = channelsManager;
		// msgStopwatch is checked and kept only in debug mode, matching the debug-only recording
		// in the finally block.
		if (logger.isDebugEnabled())
		{
			Validate.notNull(msgStopwatch, "msgStopwatch is null!");
			this.msgStopwatch = msgStopwatch;
			stopWatch.start();
		}
	}

	public void run()
	{
		if (logger.isDebugEnabled())
		{
			Date startTime = new Date(stopWatch.getStartTime());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			stopWatch.split();
			logger.debug(StringFormater.format(
					"Message id={} name={} channel={} dispatched at {} waited for {} millionseconds!",
					new Object[] { messageObject.getMessageId(), messageObject.getMessageName(),
							messageObject.getChannelName(), format.format(startTime), stopWatch.getSplitTime() }));
			// The reset and restart make the final split measure only listener execution and
			// sending, not the time spent waiting in the queue.
			stopWatch.reset();
			stopWatch.start();
		}

		try
		{
			MessageObject response = null;
			if (listener instanceof MsgObjectListener)
			{
				try
				{
					MsgObjectListener msgObjectListener = (MsgObjectListener) listener;
					response = msgObjectListener.onMessage(messageObject);
				}
				catch (Exception e)
				{
					// On failure a reply is built only if the sender expects one. It carries the
					// exception as its payload.
					if (messageObject.isNeedResponse())
					{
						response = MessageObjectSupport.createResponse(messageObject);
						response.setObject(e);
					}
					if (logger.isInfoEnabled())
						logger.info(
								StringFormater.format(
										"OnMessage failed! id={} name={} channel={} send failed!",
										new Object[] { messageObject.getMessageId(), messageObject.getMessageName(),
												messageObject.getChannelName() }), e.getMessage());
				}

				// Nothing is sent when no response is wanted, or when the listener returned null
				// without throwing.
				if (!messageObject.isNeedResponse() || response == null)
					return;
			}
			else
			{
				Serializable object = null;

				try
				{
					MsgListener msgListener = (MsgListener) listener;
					object = msgListener.onMessage(messageObject.getObject());
				}
				catch (Exception e)
				{
					// The exception itself becomes the reply payload, so a requester gets the
					// error back in place of a result.
					object = e;
					logger.error(StringFormater.format("OnMessage failed! id={} name={} channel={}",
							new Object[] { messageObject.getMessageId(), messageObject.getMessageName(),
									messageObject.getChannelName() }), e);
				}

				if (!messageObject.isNeedResponse())
					return;

				response = MessageObjectSupport.createResponse(messageObject);
				response.setObject(object);
			}

			try
			{
				// A backtrack message is answered on its destination. Otherwise the reply goes to
				// the message's own channel name.
				if (!messageObject.isBacktrack())
					channelsManager.send(messageObject.getChannelName(), response);
				else
					channelsManager.send(messageObject.getDestination(), response);
			}
			catch (Exception e)
			{
				logger.error(StringFormater.format("Message response id={} name={} channel={} send failed!",
						new Object[] { messageObject.getMessageId(), messageObject.getMessageName(),
								messageObject.getChannelName() }), e);
			}
		}
		finally
		{
			// This also runs after the early returns above, so every message executed in debug
			// mode is timed and recorded.
			if (logger.isDebugEnabled())
			{
				stopWatch.split();
				logger.debug(StringFormater.format("Message id={} name={} channel={} executed for {} millionseconds!",
						new Object[] { messageObject.getMessageId(), messageObject.getMessageName(),
								messageObject.getChannelName(), stopWatch.getSplitTime() }));
				msgStopwatch.record(messageObject.getMessageName(), stopWatch.getSplitTime());
			}
		}
	}

	/**
	 * Reverses the natural order of priority. With priorities 7 and 3, the executor with 7
	 * compares as smaller (-1), so an ascending priority queue hands it out first.
	 */
	public int compareTo(MsgListenableExecutor o)
	{
		long priority = o.messageObject.getPriority();
		if (this.messageObject.getPriority() < priority)
			return 1;
		else if (this.messageObject.getPriority() > priority)
			return -1;
		else
			return 0;
	}

}
