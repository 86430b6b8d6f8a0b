/*
 * Adds an optional second executor for messages known to run slowly. A task flagged slow goes to
 * slowThreadPool, with its own queue limit, when that pool is set. Every other task, including
 * slow ones when no slow pool exists, goes to the inherited normal pool. The two-argument isFull
 * mirrors that choice. The one-argument isFull compares the combined queue length with the
 * combined limit.
 */
package com.garneza.tsm.comm.support;

import com.garneza.tsm.util.StringFormater;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.Validate;

public class BaseMsgSpeedThreadPool extends BaseMsgPriorityThreadPool implements MsgSpeedThreadPool
{

	protected ThreadPoolExecutor slowThreadPool;
	protected int maxSlowQueueMessages = 5000;

	public BaseMsgSpeedThreadPool()
	{
	}

	public void execute(Runnable executor, long priority, boolean slow) throws MsgThreadPoolExceededException
	{
		if (!canExecute(priority))
			throw new IllegalArgumentException(StringFormater.format("Priority {} is invalid",
					new Object[] { Long.valueOf(priority) }));

		// With no slow pool set, a slow task falls through to the normal pool and is checked
		// against the normal limit.
		if (slow && slowThreadPool != null)
		{
			int taskSize = slowThreadPool.getQueue().size();
			// Strictly greater, as in the base class. With the default 5000, a task arriving while
			// 5000 are waiting is still accepted.
			if (taskSize > maxSlowQueueMessages)
			{
				throw new MsgThreadPoolExceededException(StringFormater.format(
						"Slow thread pool task is {} and maxQueueMessages is {}",
						new Object[] { Integer.valueOf(taskSize), Integer.valueOf(maxSlowQueueMessages) }));
			}
			else
			{
				slowThreadPool.execute(executor);
				return;
			}
		}

		int taskSize = normalThreadPool.getQueue().size();
		if (taskSize > maxQueueMessages)
		{
			throw new MsgThreadPoolExceededException(StringFormater.format(
					"Normal thread pool task is {} and maxQueueMessages is {}", new Object[] {
							Integer.valueOf(taskSize), Integer.valueOf(maxQueueMessages) }));
		}
		else
		{
			normalThreadPool.execute(executor);
			return;
		}
	}

	public int getMaxSlowQueueMessages()
	{
		return maxSlowQueueMessages;
	}

	public boolean isFull(long priority, boolean slow)
	{
		if (!canExecute(priority))
			throw new IllegalArgumentException(StringFormater.format("Priority {}is invalid",
					new Object[] { Long.valueOf(priority) }));
		if (slow && slowThreadPool != null)
		{
			if (slowThreadPool.getQueue().size() > maxSlowQueueMessages)
				return true;
		}
		else if (normalThreadPool.getQueue().size() > maxQueueMessages)
			return true;
		return false;
	}

	public boolean isFull(long priority)
	{
		if (!canExecute(priority))
			throw new IllegalArgumentException(StringFormater.format("Priority {}is invalid",
					new Object[] { Long.valueOf(priority) }));
		if (slowThreadPool == null)
		{
			if (normalThreadPool.getQueue().size() > maxQueueMessages)
				return true;
		}
		else if (normalThreadPool.getQueue().size() + slowThreadPool.getQueue().size() > maxQueueMessages
				+ maxSlowQueueMessages)
			return true;
		return false;
	}

	public void setMaxSlowQueueMessages(int maxSlowQueueMessages)
	{
		Validate.isTrue(maxSlowQueueMessages > 0, "maxSlowQueueMessages less than 1!");
		this.maxSlowQueueMessages = maxSlowQueueMessages;
	}

	public ThreadPoolExecutor getSlowThreadPool()
	{
		return slowThreadPool;
	}

	public void setSlowThreadPool(ThreadPoolExecutor slowThreadPool)
	{
		// null is accepted and turns off slow routing.
		this.slowThreadPool = slowThreadPool;
	}
}
