/*
 * Listener taking a MessageObject through onMessage, with no result returned.
 */
package com.garneza.tsm.comm;

/**
 * 消息对象的监听器
 */
public interface MessageObjectListener {
	public abstract void onMessage(MessageObject object);
}
