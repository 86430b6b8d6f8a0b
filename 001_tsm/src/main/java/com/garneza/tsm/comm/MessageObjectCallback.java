/*
 * Callback receiving one MessageObject through call, with no result returned.
 */
package com.garneza.tsm.comm;

/**
 * 带回调函数的消息监听器
 */
public interface MessageObjectCallback
{
	public abstract void call(MessageObject message);

}
