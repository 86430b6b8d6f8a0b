/*
 * One named flow step, identified by component id, whose following steps form a tree.
 */
package com.garneza.tsm.node;

import java.util.List;

public interface ComponentStepEntry {
	public String getName();
	
	public String getComponentId();

	public List<ComponentStepEntry> getNextComponentSteps();
}
