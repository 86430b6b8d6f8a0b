package com.garneza.tsm.util.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.Validate;

/**
 * Creates normal-priority, non-daemon threads named "&lt;name&gt;-1", "&lt;name&gt;-2", ... so
 * the threads of a pool can be told apart in logs and thread dumps.
 */
public class TsmThreadFactory implements ThreadFactory {

	private final String name;

	private final AtomicInteger threadNumber = new AtomicInteger(1);

	/**
	 * @param name prefix of the thread names
	 */
	public TsmThreadFactory(String name) {
		Validate.notEmpty(name, "name is empty!");
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, name + "-" + threadNumber.getAndIncrement());
		if (thread.isDaemon()) {
			thread.setDaemon(false);
		}
		if (thread.getPriority() != Thread.NORM_PRIORITY) {
			thread.setPriority(Thread.NORM_PRIORITY);
		}
		return thread;
	}
}
