/*
 * A mutable name plus a tree of component step entries, filled by DefaultNodeFlow and
 * FlowConfigurationFormater. The setters reject null or empty input with IllegalArgumentException
 * and keep the given list itself, so the getter returns that same live list.
 */
package com.garneza.tsm.node;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * 流程配置信息
 *
 */
public class FlowConfigurationImpl implements FlowConfiguration, Serializable {
	private static final long serialVersionUID = 1L;
	protected String name;
	/**
	 * 组件处理步骤
	 */
	protected List<ComponentStepEntry> nextComponentSteps = new LinkedList<ComponentStepEntry>();
	
	@Override
	public List<ComponentStepEntry> getNextComponentSteps() {
		return nextComponentSteps;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		Validate.notEmpty(name, "name is empty!");
		this.name = name;
	}
	
	public void setNextComponentSteps(List<ComponentStepEntry> nextComponentSteps) {
		Validate.notNull(nextComponentSteps, "nextComponentSteps is null!");
		this.nextComponentSteps = nextComponentSteps;
	}
}
