package com.garneza.tsm.comm;

/**
 * 连接监听器
 */
public interface ConnectionListener
{
	/**
	 * 当连接建立或断开时被执行
	 * @param connected 连接状态
	 */
	public void onConnect(boolean connected);
}
