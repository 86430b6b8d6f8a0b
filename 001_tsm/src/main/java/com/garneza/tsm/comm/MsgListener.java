/*
 * MsgListenable listener whose onMessage maps one Serializable argument to a Serializable result.
 */
package com.garneza.tsm.comm;

import java.io.Serializable;

/**
 * 消息监听器
 */
public interface MsgListener extends MsgListenable
{
	public Serializable onMessage(Serializable arg);
}
