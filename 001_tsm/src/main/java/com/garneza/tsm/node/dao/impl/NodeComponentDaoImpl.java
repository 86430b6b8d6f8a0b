/*
 * Fetches a node's components with HQL built from the node id and passed to the inherited
 * queryByHql, and loads a component's lazy segment configurations on demand.
 */
package com.garneza.tsm.node.dao.impl;

import com.garneza.tsm.node.dao.DaoHelper;
import com.garneza.tsm.node.dao.NodeComponentDao;
import com.garneza.tsm.node.domain.NodeComponent;

import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

/**
 * Node component DAO implementation.
 */
@Repository("nodeComponentDao")
public class NodeComponentDaoImpl extends BaseDAOImpl<NodeComponent> implements
		NodeComponentDao {

	@Override
	public void initializeComponentSegments(NodeComponent nodeComponent) {
		Hibernate.initialize(nodeComponent.getSegmentConfigurations());
	}
	
	@Override
	public List<NodeComponent> getNodeComponents(String nodeId, boolean all) {
		// With all set, soft-deleted components (non-null deletedTime) are included; otherwise
		// they are left out. The id has its single quotes doubled, so O'x is written as 'O''x'.
		String hql;
		if (all) {
			hql = new StringBuilder(
					"from NodeComponent nc where nc.node.id = '").append(DaoHelper.escapeHql(nodeId)).append("'").toString();
		} else {
			hql = new StringBuilder(
					"from NodeComponent nc where nc.node.id = '").append(DaoHelper.escapeHql(nodeId)).append("' and nc.deletedTime is null").toString();
		}
		return queryByHql(NodeComponent.class, hql);
	}

}
