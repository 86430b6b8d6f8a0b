package com.garneza.tsm.node;

import org.apache.commons.lang.Validate;

/**
 * 流程步骤<br>
 * A named step of a flow: the component that handles events at this step. Set up through its
 * setters (Spring); the setters reject null and empty values.
 */
public class NodeComponentStep {
	/**
	 * 步骤名称
	 */
	private String name;
	/**
	 * 步骤组件
	 */
	private NodeComponent component;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		Validate.notEmpty(name, "name is empty!");
		
		this.name = name;
	}

	public NodeComponent getComponent() {
		return component;
	}

	public void setComponent(NodeComponent component) {
		Validate.notNull(component, "component is null!");
		
		this.component = component;
	}
}
