package com.garneza.tsm.util.cache;

import java.util.Collection;

/**
 * A FIFO queue with a fixed capacity. push adds at the tail, the pop methods take from the head,
 * and remove drops the entries a RemoveDecisionMaker selects.
 */
public interface Cache<T> {

	/**
	 * 最大容量
	 * 
	 * @return
	 */
	public int getSize();
	/**
	 * 已使用容量
	 * 
	 * @return
	 */
	public int getUsed();
	/**
	 * 未使用容量
	 * 
	 * @return
	 */
	public int getAvailable();
	/**
	 * 缓存是否已满
	 * 
	 * @return
	 */
	public boolean isFull();

	/**
	 * 将对象放到缓存队列的尾部
	 * 
	 * @param obj
	 * @return
	 */
	public boolean push(T obj);

	/**
	 * 从队列头部取得数据
	 * 
	 * @return
	 */
	public T pop();

	/**
	 * 从队列头部取得size个对象
	 * 
	 * @param size
	 * @return
	 */
	public Collection<T> pop(int size);

	/**
	 * 从队列总取得所有数据
	 * 
	 * @return
	 */
	public Collection<T> popAll();

	/**
	 * 从队列中一处特定的数据
	 * 
	 * @param maker
	 * @param obj
	 * @return
	 */
	public boolean remove(RemoveDecisionMaker<T> maker, Object obj);
}
