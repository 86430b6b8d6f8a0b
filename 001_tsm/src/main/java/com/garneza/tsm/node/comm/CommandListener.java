package com.garneza.tsm.node.comm;

import java.io.Serializable;

/**
 * 命令监听器
 * <p>
 * 当有命令到达时，如果CommandDispatcher启动了命令侦听，监听器会收到通知并对命令进行处理<br>
 * 
 */
public interface CommandListener {
	/**
	 * 命令监听回调函数<br>
	 * 
	 * @param command
	 *            命令名称
	 * @param object
	 *            命令参数
	 * @param route
	 *            命令路由
	 * @param handle
	 *            命令处理句柄
	 * @return 命令返回对象
	 */
	public Serializable onCommand(String command, Serializable object, String[] route,
			CommandHandle handle);
}
