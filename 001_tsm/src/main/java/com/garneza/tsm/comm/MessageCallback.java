/*
 * Callback receiving one Serializable value through call, with no result.
 */
package com.garneza.tsm.comm;

import java.io.Serializable;

/**
 * 带回调函数的消息监听器
 */
public interface MessageCallback
{
	public void call(Serializable arg);
}
