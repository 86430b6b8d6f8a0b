/*
 * MsgListenable listener whose onMessage maps one MessageObject to another as its result.
 */
package com.garneza.tsm.comm;

/**
 * 能够处理MessageObject对象的监听器
 */
public interface MsgObjectListener extends MsgListenable
{
	public MessageObject onMessage(MessageObject arg);
}
