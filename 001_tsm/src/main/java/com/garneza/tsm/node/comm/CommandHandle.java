package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.jms.core.MessageException;

import java.io.Serializable;

/**
 * 消息处理对象<br>
 * <p>
 * 负责对接收的消息进行处理，并对应答消息请求返回应答<br>
 * 
 */
public interface CommandHandle {
	/**
	 * 发送应答
	 * 
	 * @param object
	 *            应答对象
	 * @throws MessageException
	 */
	public void response(Serializable object) throws MessageException;
}
