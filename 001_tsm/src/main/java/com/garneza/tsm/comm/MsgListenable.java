package com.garneza.tsm.comm;

/**
 * 标志性接口，所有即可处理MsgObject, 也可处理MsgObject对象的监听器都要继承此接口
 * @see MsgObjectListener
 * @see MsgListener
 */
public interface MsgListenable
{
}
