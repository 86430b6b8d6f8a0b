package com.garneza.tsm.util.localstore;

import java.io.Serializable;

/**
 * 本地存储
 */
public interface LocalStore {
	/**
	 * 名称
	 * @return
	 */
	public String getName();
	/**
	 * 获取最大空间
	 * @return	存储空间上限
	 */
	public int getSize();
	/**
	 * 设置存储空间上限
	 * @param size	新上限值
	 */
	public void setSize(int size);
	/**
	 * 获取已使用空间
	 * @return	已使用空间
	 */
	public int getUsed();
	/**
	 * 获取可使用空间
	 * @return	可使用空间
	 */
	public int getAvailable();
	
	/**
	 * 打开存储开始工作
	 * @throws LocalStoreException
	 */
	public void open() throws LocalStoreException;
	/**
	 * 关闭存储停止工作
	 * @throws LocalStoreException
	 */
	public void close() throws LocalStoreException;

	/**
	 * 是否为空
	 * @return	是否为空
	 */
	public boolean isEmpty();
	/**
	 * 存储信息
	 * @param message  待存储的信息
	 * @throws LocalStoreException
	 */
	public void store(Serializable message) throws LocalStoreException;
	/**
	 * 加载信息
	 * @return	加载的信息
	 * @throws LocalStoreException
	 */
	public Serializable load() throws LocalStoreException;
}
