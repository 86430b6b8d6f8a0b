/*
 * Ties a JmsMessageDispatcher's life cycle to the Spring container. initialize must run before
 * connect when the container finishes setting properties. On shutdown, disconnect runs before the
 * parent's own destroy.
 */
package com.garneza.tsm.comm.main.spring;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.main.JmsMessageDispatcher;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * 支持spring框架的jms消息分发器
 * 
 * <p>
 * 初始化后会自动连接。
 * <p>
 * 销毁前会断开连接。
 * 
 */
public class SpringJmsMessageDispatcher extends JmsMessageDispatcher implements InitializingBean, DisposableBean
{

	public void afterPropertiesSet() throws Exception
	{
		initialize();
		connect();
	}

	public void destroy() throws CommunicationException
	{
		disconnect();
		super.destroy();
	}

}
