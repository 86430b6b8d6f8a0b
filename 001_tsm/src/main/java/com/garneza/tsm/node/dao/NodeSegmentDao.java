package com.garneza.tsm.node.dao;

import com.garneza.tsm.node.domain.NodeSegment;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Bean name shared with NodeSegmentDaoImpl, which implements this interface.
 */
@Repository("nodeSegmentDao")
public interface NodeSegmentDao extends BaseDAO<NodeSegment> {

	/**
	 * query the segment by the specified id.
	 * @param id
	 * @return
	 */
	NodeSegment getSegment(String id);

	/**
	 * update specified segment.
	 * @param segment
	 */
	void updateSegment(NodeSegment segment);

	/**
	 * query the nodesegments by ownerId.
	 * @param ownerId
	 * @return
	 */
	List<NodeSegment> getSegmentsByOwner(String ownerId);

}
