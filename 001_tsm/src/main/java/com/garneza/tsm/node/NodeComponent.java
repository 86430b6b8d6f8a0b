package com.garneza.tsm.node;

import com.garneza.tsm.node.comm.CommandListener;

import java.util.List;

/**
 * NodeComponent，TSM节点程序组件接口，用于控制TSM节点下的组件实例的启动、关闭、状态查询、配置查询、配置更新等。它存在于每个远程TSM守住进程（daemon）中，用于对节点组件实例的管理和远程控制，属于开放给指控平台的接口。
 *
 */
public interface NodeComponent extends ComponentKnown, Controlable, Handlable, CommandListener {
	/**
	 * When wrapped in NodeComponentProxyImpl, getSubscriptionCommands is combined with getId by
	 * the proxy. onCommand then receives only the second part of the disassembled command.
	 */
	public void initialize() throws ComponentException;

	/**
	 * NodeComponentProxyImpl forwards this call and lets its exception propagate unchanged.
	 */
	public void destroy() throws ComponentException;

	/**
	 * 注册配置设置。自完成注册一次成功返回，之后每次都返回相同的值。
	 * @return 节点程序组件注册配置信息
	 * @throws ComponentException
	 */
	public List<SegmentConfiguration> getRegistConfiguration() throws ComponentException;

	/**
	 * 节点程序组件配置参数。
	 * @return 节点组件参数信息
	 * @throws ComponentException 
	 */
	public List<SegmentConfiguration> getConfiguration() throws ComponentException;
	
	/**
	 * 指定节点程序组件的配置参数，或动态修改。如果已置组件为启动状态。则在应用新的配置信息后重启组件。如果组件为关闭状态，则不启动。
	 * @param segments 配置参数
	 * @throws ComponentException
	 */
	public void setConfiguration(List<SegmentConfiguration> segments) throws ComponentException;
	
	/**
	 * 设置节点上下文
	 * @param nodeContext
	 */
	public void setNodeContext(NodeContext nodeContext);
	
	/**
	 * 获取组件处理步骤
	 * @return
	 */
	public List<NodeComponentStep> getNextComponentSteps();
	
	/**
	 * 获取组件订阅命令
	 * @return
	 */
	public String[] getSubscriptionCommands();
}
