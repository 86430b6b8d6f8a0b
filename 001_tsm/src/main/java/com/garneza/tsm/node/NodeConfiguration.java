package com.garneza.tsm.node;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 节点配置接口定义
 *
 */
public interface NodeConfiguration extends NodeKnown, Serializable, Cloneable {

	/**
	 * 获取节点自身配置信息
	 * @return
	 */
	public List<SegmentConfiguration> getSegments();

	/**
	 * 设置节点自身配置信息
	 * @param segments
	 */
	public void setSegments(List<SegmentConfiguration> segments);

	/**
	 * 获取节点流程信息
	 * @return
	 */
	public List<FlowConfiguration> getFlows();
	
	/**
	 * 获取节点组件配置信息
	 * @return
	 */
	public Map<String, ComponentConfiguration> getComponents();

	/**
	 * 设置节点组件配置信息
	 * @param components
	 */
	public void setComponents(Map<String, ComponentConfiguration> components);
	
	/**
	 * 获取子节点列表
	 * @return
	 */
	public List<NodeConfiguration> getChildNodes();
	
	/**
	 * 添加子节点列表
	 * @param childNodes 节点列表
	 */
	public void setChildNodes(List<NodeConfiguration> childNodes);
	
	/**
	 * 对此对象执行手术，得到提取后的节点骨架对象
	 * @return
	 */
	public NodeSkeleton getNodeSkeleton();
	
	/**
	 * 克隆方法
	 * @return
	 */
	public Object clone();
}
