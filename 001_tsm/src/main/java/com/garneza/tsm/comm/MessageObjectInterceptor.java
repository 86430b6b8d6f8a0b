/*
 * Single-method hook that receives a MessageObject through intercept and returns nothing.
 */
package com.garneza.tsm.comm;

/**
 * 消息监听拦截器
 */
public interface MessageObjectInterceptor
{
	public void intercept(MessageObject message);
}
