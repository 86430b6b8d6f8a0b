package com.garneza.tsm.node.metadata;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * Holds the sizing values for a thread pool. All three fields start at 0, which no setter accepts,
 * so 0 means the value was never set.
 */
public class ThreadPoolMeta implements Serializable{

	private static final long serialVersionUID = 1L; 
	
	//线程池中的线程数
	private int corePoolSize = 0;
	
	//线程池的最大线程数
	private int maximumPoolSize = 0;
	
	//线程池中除核心线程的其他线程的存活时间
	private int keepAliveTime = 0;

	/**
	 * @return the corePoolSize
	 */
	public int getCorePoolSize() {
		return corePoolSize;
	}

	/**
	 * @param corePoolSize
	 *            the corePoolSize to set
	 */
	public void setCorePoolSize(int corePoolSize) {
		Validate.isTrue(corePoolSize > 0, "corePoolSize is less than !!");
		this.corePoolSize = corePoolSize;
	}

	/**
	 * @return the maximumPoolSize
	 */
	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	/**
	 * @param maximumPoolSize
	 *            the maximumPoolSize to set
	 */
	public void setMaximumPoolSize(int maximumPoolSize) {
		// Only requires a value of at least 1. Nothing here checks it against corePoolSize.
		Validate.isTrue(maximumPoolSize > 0, "maximumPoolSize is less than 1!");
		this.maximumPoolSize = maximumPoolSize;
	}

	/**
	 * @return the keepAliveTime
	 */
	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	/**
	 * @param keepAliveTime
	 *            the keepAliveTime to set
	 */
	public void setKeepAliveTime(int keepAliveTime) {
		// keepAliveTime must also be at least 1, so 0 cannot be set through this method.
		Validate.isTrue(keepAliveTime > 0, "keepAliveTime is less than 1!");
		this.keepAliveTime = keepAliveTime;
	}
	
	
}
