package com.garneza.tsm.node.comm;

/**
 * 命令注册者
 * <p>
 * 命令注册者用于侦听特定命令或者指定路由的可以到达的命令<br>
 * 
 */
public interface CommandRegister {
	/**
	 * 注册命令侦听器
	 * 
	 * @param listener
	 *            命令侦听器
	 */
	void regist(String command, CommandListener listener);

	/**
	 * EventChannel passes both event message names here as the route array.
	 */
	void regist(String[] route, CommandListener listener);

	/**
	 * 注销命令侦听器
	 * 
	 * @param listener
	 *            命令侦听器
	 */
	void unregist(String command, CommandListener listener);

	void unregist(String[] route, CommandListener listener);
}
