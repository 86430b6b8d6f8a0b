package com.garneza.tsm.node;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 计数器定义
 */
public class Counter implements StatusResetable, Serializable {
	private static final long serialVersionUID = 1L;

	private AtomicLong count = new AtomicLong();
	
	private long lastCount = 0;
	
	public Counter(long value){
		this.count = new AtomicLong(value);
	}

	/**
	 * 以值value递增计数器
	 * @param value
	 */
	public void add(long value) {
		count.addAndGet(value);
	}
	
	/**
	 * Zeroes the counter and the baseline, so the next diff reports everything added
	 * since reset.
	 */
	public synchronized void reset(){
		this.count.set(0);
		this.lastCount = 0;
	}
	
	/**
	 * 计数器差异
	 * @return
	 */
	public synchronized long diff(){
		// Returns the growth since the previous diff call and moves the baseline. For example, a
		// count of 120 after a last diff at 100 returns 20 and records 120.
		long temp = count.get();
		long diff = temp - lastCount;
		lastCount = temp;
		return diff;
	}

	/**
	 * 当前计数值
	 * @return
	 */
	public long getCount() {
		return count.get();
	}

	@Override
	public int hashCode() {
		return count.intValue();
	}
	
	@Override
	public String toString() {
		return String.valueOf(count);
	}
}
