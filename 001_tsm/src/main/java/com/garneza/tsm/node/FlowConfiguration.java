package com.garneza.tsm.node;

import java.util.List;

/**
 * 流程配置信息
 *
 */
public interface FlowConfiguration {

	/**
	 * 流程名称
	 * @return
	 */
	public String getName();

	/**
	 * 组件处理步骤
	 * @return
	 */
	public List<ComponentStepEntry> getNextComponentSteps();
}
