/*
 * Fetches a node's flows by building HQL from the node id and passing it to the inherited
 * queryByHql.
 */
package com.garneza.tsm.node.dao.impl;

import com.garneza.tsm.node.dao.DaoHelper;
import com.garneza.tsm.node.dao.NodeFlowDao;
import com.garneza.tsm.node.domain.NodeFlow;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Node flow DAO implementation.
 */
@Repository("nodeFlowDao")
public class NodeFlowDaoImpl extends BaseDAOImpl<NodeFlow> implements
		NodeFlowDao {

	@Override
	public List<NodeFlow> getNodeFlows(String nodeId, boolean all) {
		// When all is false, flows with a deletedTime set are left out; when it is true, every
		// flow of the node is returned.
		String hql;
		if (all) {
			hql = new StringBuilder(
					"from NodeFlow nf where nf.node.id = '").append(DaoHelper.escapeHql(nodeId)).append("'").toString();
		} else {
			hql = new StringBuilder(
					"from NodeFlow nf where nf.node.id = '").append(DaoHelper.escapeHql(nodeId)).append("' and nf.deletedTime is null").toString();
		}
		return queryByHql(NodeFlow.class, hql);
	}
}
