package com.garneza.tsm.node;

/**
 * Contract shared by node components and their proxies; both start and stop may fail with
 * NodeException.
 */
public interface Controlable {
	/**
	 * 启动服务
	 * @throws NodeException
	 */
	public void start() throws NodeException;

	/**
	 * 关闭服务
	 * @throws NodeException
	 */
	public void stop() throws NodeException;
}
