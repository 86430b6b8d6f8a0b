package com.garneza.tsm.node.dao;

import com.garneza.tsm.node.domain.NodeComponent;

import java.util.List;

/**
 * Node component DAO.
 */
public interface NodeComponentDao extends BaseDAO<NodeComponent> {
	/**
	 * initialize specified nodeComponent segments.
	 * @param nodeComponent
	 */
	void initializeComponentSegments(NodeComponent nodeComponent);
	
	/**
	 * query the node components by nodeId.
	 * @param nodeId
	 * @return
	 */
	List<NodeComponent> getNodeComponents(String nodeId, boolean all);
}
