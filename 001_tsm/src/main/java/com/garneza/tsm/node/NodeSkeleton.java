/*
 * Node description that adds flows, string-keyed components, nested child nodes and a public clone
 * to the NodeKnown data.
 */
package com.garneza.tsm.node;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface NodeSkeleton extends NodeKnown, Serializable, Cloneable {
	
	List<FlowConfiguration> getFlows();
	
	Map<String, ComponentKnown> getComponents();
	
	void setComponents(Map<String, ComponentKnown> components);
	
    List<NodeSkeleton> getChildNodes();

    void setChildNodes(List<NodeSkeleton> childNodes);
    
    Object clone();
}
