package com.garneza.tsm.node.metadata;

import com.garneza.tsm.util.cache.BucketCacheWorkMode;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * 通道发送者元数据
 */ 
public class ChannelSenderMetadata implements Serializable {
	
	/**
	 * Every int field starts at 0, which no setter accepts, so 0 means the value was never set.
	 */
	private static final long serialVersionUID = 1L;
	
	private int cacheSize = 0;
	
	private int rate = 0;
	
	private int granularity = 0;
	
	private int interval = 0;
	
	/**
	 * Defaults to DISCARD_WORKMODE. Unlike the int setters, setWorkMode does no check on its
	 * argument.
	 */
	private BucketCacheWorkMode workMode = BucketCacheWorkMode.DISCARD_WORKMODE;
	
	private int localStoreSize = 0;

	/**
	 * @return the cacheSize
	 */
	public int getCacheSize() {
		return cacheSize;
	}

	/**
	 * @param cacheSize the cacheSize to set
	 */
	public void setCacheSize(int cacheSize) {
		// Validate.isTrue throws IllegalArgumentException for 0 or a negative value, so the field
		// keeps its old value. Every int setter below follows the same rule.
		Validate.isTrue(cacheSize > 0, "cacheSize is less than 1!");
		this.cacheSize = cacheSize;
	}

	/**
	 * @return the rate
	 */
	public int getRate() {
		return rate;
	}

	/**
	 * @param rate the rate to set
	 */
	public void setRate(int rate) {
		Validate.isTrue(rate > 0, "rate is less than 1!");
		this.rate = rate;
	}

	/**
	 * @return the granularity
	 */
	public int getGranularity() {
		return granularity;
	}

	/**
	 * @param granularity the granularity to set
	 */
	public void setGranularity(int granularity) {
		Validate.isTrue(granularity > 0, "granularity is less than 1!");
		this.granularity = granularity;
	}

	/**
	 * @return the interval
	 */
	public int getInterval() {
		return interval;
	}

	/**
	 * @param interval the interval to set
	 */
	public void setInterval(int interval) {
		Validate.isTrue(interval > 0, "interval is less than 1!");
		this.interval = interval;
	}

	/**
	 * @return the workMode
	 */
	public BucketCacheWorkMode getWorkMode() {
		return workMode;
	}

	/**
	 * @param workMode the workMode to set
	 */
	public void setWorkMode(BucketCacheWorkMode workMode) {
		this.workMode = workMode;
	}

	/**
	 * @return the localStoreSize
	 */
	public int getLocalStoreSize() {
		return localStoreSize;
	}

	/**
	 * @param localStoreSize the localStoreSize to set
	 */
	public void setLocalStoreSize(int localStoreSize) {
		Validate.isTrue(localStoreSize > 0, "localStoreSize is less than 1!");
		this.localStoreSize = localStoreSize;
	}
	

}
