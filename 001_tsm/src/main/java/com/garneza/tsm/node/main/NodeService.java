/*
 * Combines the node data, online-status and remote-lookup interfaces with calls that push stored
 * configuration to nodes and report whether the superior is connected.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.rmi.NodeOnlineService;
import com.garneza.tsm.node.rmi.NodeRemoteServiceLocator;

public interface NodeService extends NodeFacade, NodeOnlineService, NodeRemoteServiceLocator {
	
	String getNodeId();

	void setNodeConfigurationToNode(String nodeId);

	void setNodeSelfConfigurationToNode(String nodeId);
	
	void setComponentConfigurationToNode(String componentId);

	boolean isSuperiorOnline();

}
