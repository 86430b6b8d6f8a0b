package com.garneza.tsm.node;

import com.garneza.tsm.base.type.IpAddress;

/**
 * NodeKnown，TSM节点程序注册信息
 */
public interface NodeKnown extends ComponentKnown {
	/**
	 * 节点组件IP
	 * @return 节点组件IP
	 */
	public IpAddress getIp();
	
	/**
	 * 是否是独立运行模式
	 * @return TRUE为独立运行模式
	 */
	public boolean isAutonomy();
}
