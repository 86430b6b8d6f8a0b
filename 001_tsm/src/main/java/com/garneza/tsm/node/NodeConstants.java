package com.garneza.tsm.node;

/**
 * 节点常量
 */
public class NodeConstants {
	/**
	 * 同步命令超时时间
	 */
	public static final long COMMAND_TIMEOUT = 5000L;
	/**
	 * 心跳消息超时时间
	 */
	public static final long KEEPALIVE_TIMEOUT = 30000L;
	
	/**
	 * 节点进程退出编号
	 */
	public static final int EXIT_CODE = 0;
	
	/**
	 * 节点进程重启编号
	 */
	public static final int RESTART_CODE = 1;
}
