package com.garneza.tsm.node;

import com.garneza.tsm.base.type.IpAddress;

import java.util.List;

/**
 * Node，TSM节点接口，用于控制TSM节点的启动、关闭、状态查询、配置查询、配置更新等。它存在于每个远程TSM守住进程（daemon）中，用于对节点实例的管理和远程控制，属于开放给指控平台的接口。
 */
public interface Node extends NodeKnown {
	/**
	 * TSM节点IP
	 * @return IP地址
	 */
	public IpAddress getIp();
	
	/**
	 * 节点守护进程Id
	 * @return
	 */
	public String getDaemonId();

	/**
	 * 自主管理，标识节点是否已脱离指控平台独立运行。此方式同样适用于节点下的子节点。
	 * @return
	 */
	public boolean isAutonomy();
		
	/**
	 * 注册配置设置。自完成注册一次成功返回，之后每次都返回相同的值。此注册设置是对节点下所有组件的注册设置汇总。
	 * @return 
	 * @throws NodeException
	 */
	public NodeConfiguration getRegistConfiguration() throws NodeException;
	
	/**
	 * 节点及其管理节点组件参数配置。此配置信息是对节点下所有组件设置信息的汇总。节点级别的参数配置信息，通常是节点下组件的共同参数，如IP、端口等信息，供给所有节点组件使用，也就是说节点组件的配置信息可以从节点配置参数中获取。其组织结构严格依照NodeConfiguration接口语义来解析使用。
	 * @return 
	 * @throws NodeException
	 */
	public NodeConfiguration getConfiguration() throws NodeException;
		
	/**
	 * 设置参数配置信息。此配置信息是对节点下所有组件设置信息的汇总。节点级别的参数配置信息，通常是节点下组件的共同参数，如IP、端口等信息，供给所有节点组件使用，也就是说节点组件的配置信息可以从节点配置参数中获取。其组织结构严格依照NodeConfiguration接口语义来解析使用。
	 * @param config 节点配置信息
	 * @throws NodeException
	 */
	public void setConfiguration(NodeConfiguration config) throws NodeException;
	
	/**
	 * 节点自身的配置信息，不包含任何组件的配置信息，方便平台为单个节点组件设置配置信息时使用。注意NodeConfiguration对象中的segments属性无效。
	 * @return 
	 * @throws NodeException 
	 */
	public NodeConfiguration getSelfConfiguration() throws NodeException;
	
	/**
	 * 设置节点自身的配置信息,不包含任何组件的配置信息，方便平台为单个节点组件设置配置信息时使用。注意NodeConfiguration对象中的segments属性无效。
	 * @throws NodeException 
	 */
	public void setSelfConfiguration(NodeConfiguration config) throws NodeException;
	
	/**
	 * 获取节点骨架信息。节点骨架信息包含了有关节点自身、节点组件的基础信息。
	 * @return 节点骨架信息
	 */
	public NodeSkeleton getSkeleton();

	/**
	 * 获取节点上的所有流程信息
	 * @return 流程信息列表
	 */
	public List<NodeFlow> getNodeFlows();

	/**
	 * 子节点列表
	 * @return
	 */
	public List<Node> getChildNodes();
}
