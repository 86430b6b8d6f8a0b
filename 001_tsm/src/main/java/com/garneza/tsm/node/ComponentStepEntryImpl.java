/*
 * Serializable step entry whose next steps start as an empty list.
 */
package com.garneza.tsm.node;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ComponentStepEntryImpl implements ComponentStepEntry, Serializable {
	private static final long serialVersionUID = 1L;
	
	private String name;
	private String componentId;
	private List<ComponentStepEntry> nextComponentSteps = new LinkedList<>();

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Name and component id reject null or empty values; both stay null until set.
	 */
	public void setName(String name) {
		Validate.notEmpty(name, "name is empty!");
		
		this.name = name;
	}

	@Override
	public String getComponentId() {
		return componentId;
	}

	public void setComponentId(String componentId) {
		Validate.notEmpty(componentId, "componentId is empty!");
		
		this.componentId = componentId;
	}

	@Override
	public List<ComponentStepEntry> getNextComponentSteps() {
		return nextComponentSteps;
	}

	/**
	 * Rejects null, so getNextComponentSteps never returns null; the given list is kept, not
	 * copied.
	 */
	public void setNextComponentSteps(List<ComponentStepEntry> nextComponentSteps) {
		Validate.notNull(nextComponentSteps, "nextComponentSteps is null!");
		this.nextComponentSteps = nextComponentSteps;
	}
}
