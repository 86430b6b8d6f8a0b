/*
 * Accepts tasks for a closed range of priorities, 0 to 9 unless configured otherwise. All accepted
 * tasks run on one ThreadPoolExecutor. Before handing a task over, execute checks the priority
 * range and compares the executor's current queue length with maxQueueMessages. A task that fails
 * either check is rejected with an exception instead of being queued. The priority only decides
 * whether a task is accepted and is not passed to the executor.
 */
package com.garneza.tsm.comm.support;

import com.garneza.tsm.comm.jms.metadata.MessageConstants;
import com.garneza.tsm.util.StringFormater;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.Validate;

public class BaseMsgPriorityThreadPool implements MsgPriorityThreadPool
{

	protected long beginPriority = 0L;
	protected long endPriority = 9L;
	/**
	 * Must be set through setNormalThreadPool before execute or isFull is called, since both read
	 * its queue.
	 */
	protected ThreadPoolExecutor normalThreadPool;
	protected int maxQueueMessages = MessageConstants.DEFAULT_MAX_QUEUE_MESSAGES;

	public boolean canExecute(long priority)
	{
		if (priority < beginPriority || priority > endPriority)
			return false;
		else
			return true;
	}

	public void execute(Runnable executor, long priority) throws MsgThreadPoolExceededException
	{
		if (!canExecute(priority))
			throw new IllegalArgumentException(StringFormater.format("Priority {} is invalid",
					new Object[] { Long.valueOf(priority) }));

		int taskSize = normalThreadPool.getQueue().size();
		// The test is strictly greater. With a limit of 100, a task arriving while 100 are waiting
		// is still accepted, making 101.
		if (taskSize > maxQueueMessages)
		{
			throw new MsgThreadPoolExceededException(StringFormater.format(
					"!Thread pool task is {} and maxQueueMessages is {}", new Object[] { Integer.valueOf(taskSize),
							Integer.valueOf(maxQueueMessages) }));
		}
		else
		{
			normalThreadPool.execute(executor);
			return;
		}
	}

	public int getMaxQueueMessages()
	{
		return maxQueueMessages;
	}

	public boolean isFull(long priority)
	{
		if (!canExecute(priority))
			throw new IllegalArgumentException(StringFormater.format("Priority {}is invalid",
					new Object[] { Long.valueOf(priority) }));
		if (normalThreadPool.getQueue().size() > maxQueueMessages)
			return true;
		else
			return false;
	}

	public void setMaxQueueMessages(int maxQueueMessages)
	{
		Validate.isTrue(maxQueueMessages > 0, "maxQueueMessages less than 1!");
		this.maxQueueMessages = maxQueueMessages;
	}

	public long getBeginPriority()
	{
		return beginPriority;
	}

	public void setBeginPriority(long beginPriority)
	{
		// A negative value is raised to 0 rather than rejected.
		if (beginPriority < 0L)
			beginPriority = 0L;
		this.beginPriority = beginPriority;
	}

	public long getEndPriority()
	{
		return endPriority;
	}

	public void setEndPriority(long endPriority)
	{
		// Checked only against the beginPriority in force when this setter is called.
		if (endPriority < beginPriority)
		{
			throw new IllegalArgumentException("endPriority less than beginPriority");
		}
		else
		{
			this.endPriority = endPriority;
			return;
		}
	}

	public ThreadPoolExecutor getNormalThreadPool()
	{
		return normalThreadPool;
	}

	public void setNormalThreadPool(ThreadPoolExecutor normalThreadPool)
	{
		Validate.notNull(normalThreadPool, "normalThreadPool is null!");
		this.normalThreadPool = normalThreadPool;
	}
}
