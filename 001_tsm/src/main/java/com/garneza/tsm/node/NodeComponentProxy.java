package com.garneza.tsm.node;

import com.garneza.tsm.node.comm.CommandListener;

import java.util.List;

/**
 * NodeComponentProxy，NodeComponent代理接口，负责指令传送，保证原节点程序设计功能完整性
 *
 */
public interface NodeComponentProxy extends ComponentKnown, Controlable, CommandListener {
	/**
	 * Unlike NodeComponent, configuration here is a whole ComponentConfiguration. It carries the
	 * segments plus the startup flag that the proxy keeps and reports through isStartup.
	 */
	public void initialize() throws ComponentException;

	public void destroy() throws ComponentException;

	/**
	 * 注册配置设置。自完成注册一次成功返回，之后每次都返回相同的值。
	 * @return 节点程序组件注册配置信息
	 * @throws ComponentException 
	 */
	public ComponentConfiguration getRegistConfiguration() throws ComponentException;

	/**
	 * 节点程序组件配置参数。
	 * @return 节点组件参数信息
	 * @throws ComponentException 
	 */
	public ComponentConfiguration getConfiguration() throws ComponentException;
	
	/**
	 * 指定节点程序组件的配置参数，或动态修改。如果已置组件为启动状态。则在应用新的配置信息后重启组件。如果组件为关闭状态，则不启动。
	 * @param configuration 配置参数
	 * @throws ComponentException 
	 */
	public void setConfiguration(ComponentConfiguration configuration) throws ComponentException;
	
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
	
	/**
	 * 节点组件是否启动，返回节点组件是否启动状态，即Controlable.start()返回成功或Controlable.stop()返回成功
	 * @return
	 */
	public boolean isStartup();
	
	/**
	 * 返回节点组件
	 * @return
	 */
	public NodeComponent getComponent();
}
