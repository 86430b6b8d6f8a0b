package com.garneza.tsm.node;

import java.util.List;

/**
 * 节点流程，定义节点站台信息
 */
public interface NodeFlow {
	
	/**
	 * 获取流程名称
	 * @return
	 */
	public String getName();
	
	/**
	 * 获取流程配置信息
	 * @return
	 */
	public FlowConfiguration getFlow();
	
	/**
	 * 输出流程下一步骤
	 * @return
	 */
	public List<NodeComponentStep> getNextComponentSteps();

}
