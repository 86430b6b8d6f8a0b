/*
 * Reads and updates node segments, keeping the previous XML content of a segment whenever new
 * content is written.
 */
package com.garneza.tsm.node.dao.impl;

import com.garneza.tsm.node.dao.DaoHelper;
import com.garneza.tsm.node.dao.NodeSegmentDao;
import com.garneza.tsm.node.domain.NodeSegment;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("nodeSegmentDao")
public class NodeSegmentDaoImpl extends BaseDAOImpl<NodeSegment> implements NodeSegmentDao {
	@Override
	public NodeSegment getSegment(String id) {
		return findById(NodeSegment.class, id);
	}

	@Override
	public void updateSegment(NodeSegment segment) {
		// Loads the stored segment and takes only xmlContent from the argument; the stored content
		// moves to lastXmlContent first, so one earlier version is kept and any older one is
		// overwritten.
		NodeSegment seg = findById(NodeSegment.class, segment.getId());
		seg.setLastXmlContent(seg.getXmlContent());
		seg.setXmlContent(segment.getXmlContent());
		update(seg);
	}

	@Override
	public List<NodeSegment> getSegmentsByOwner(String ownerId) {
		
		StringBuilder sb = new StringBuilder("from NodeSegment ns where ns.componentId = '");
		sb.append(DaoHelper.escapeHql(ownerId)).append("'");
		String hql = sb.toString();
		return queryByHql(NodeSegment.class, hql);
	}
}
