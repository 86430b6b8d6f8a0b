package com.garneza.tsm.node.dao;

import com.garneza.tsm.node.domain.NodeFlow;

import java.util.List;

/**
 * Node flow DAO.
 */
public interface NodeFlowDao extends BaseDAO<NodeFlow> {
	/**
	 * query the flows of node.
	 * @param nodeId
	 * @param all
	 * @return
	 */
	List<NodeFlow> getNodeFlows(String nodeId, boolean all);
}
