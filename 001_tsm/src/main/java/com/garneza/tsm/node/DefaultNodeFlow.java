/*
 * Holds a flow's component steps together with a FlowConfigurationImpl that mirrors them as plain
 * ComponentStepEntry trees. setNextComponentSteps stores the live steps and rebuilds the
 * configuration's entries, which getFlow then returns.
 */
package com.garneza.tsm.node;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * 节点流程默认实现
 */
public class DefaultNodeFlow implements NodeFlow {
	/**
	 * 输出流程下一步骤
	 */
	protected List<NodeComponentStep> nextComponentSteps = new LinkedList<NodeComponentStep>();
	protected FlowConfigurationImpl configuration = new FlowConfigurationImpl();

	@Override
	public FlowConfiguration getFlow() {
		return configuration;
	}

	@Override
	public String getName() {
		return configuration.getName();
	}

	public void setName(String name) {
		Validate.notEmpty(name, "name is empty!");
		configuration.setName(name);
	}

	@Override
	public List<NodeComponentStep> getNextComponentSteps() {
		return nextComponentSteps;
	}

	public void setNextComponentSteps(List<NodeComponentStep> nextComponentSteps) {
		Validate.notNull(nextComponentSteps);
		this.nextComponentSteps = nextComponentSteps;
		// Entries are translated once, here; later edits to the stored step list do not reach the
		// configuration.
		configuration.setNextComponentSteps(translate2StepEntries(nextComponentSteps));
	}
	
	/**
	 * Recurses through each component's own getNextComponentSteps, so the component graph must be
	 * acyclic. Components without sub-steps get no nested entry list set here.
	 */
	protected List<ComponentStepEntry> translate2StepEntries(List<NodeComponentStep> nextComponentSteps) {
		List<ComponentStepEntry> stepEntires = new LinkedList<ComponentStepEntry>();
		for(NodeComponentStep step : nextComponentSteps){
			ComponentStepEntryImpl entry = new ComponentStepEntryImpl();
			NodeComponent component = step.getComponent();
			entry.setName(step.getName());
			entry.setComponentId(component.getId());
			if(component.getNextComponentSteps() != null && component.getNextComponentSteps().size() > 0){
				List<ComponentStepEntry> subStepEntries = translate2StepEntries(component.getNextComponentSteps());
				entry.setNextComponentSteps(subStepEntries);
			}
			stepEntires.add(entry);
		}
		return stepEntires;
	}
}
