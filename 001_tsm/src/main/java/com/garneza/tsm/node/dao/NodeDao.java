package com.garneza.tsm.node.dao;

import com.garneza.tsm.node.domain.ConnectPermission;
import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.ui.page.PageBean;

import java.sql.SQLException;
import java.util.List;

/**
 * Node DAO interface.
 */
public interface NodeDao extends BaseDAO<Node> {

	/**
	 * delete the element by the specified id.
	 * @param nodeId
	 */
	void removeNode(String nodeId);

	/**
	 * Update node.
	 * 
	 * @param node
	 *            node instance
	 */
	void updateNode(Node node);

	/**
	 * Update node attributes.
	 * 
	 * @param node
	 *            node instance
	 */
	void updateNodeAttributes(Node node);

	/**
	 * Update node connect permission.
	 * 
	 * @param nodeId
	 *            node identification
	 * @param connectPermission
	 *            connect permission
	 */
	void updateNodeConnectPermission(String nodeId,
			ConnectPermission connectPermission);

	/**
	 * Get node.
	 * 
	 * @param nodeId
	 *            node identification
	 * @return node
	 */
	Node getNode(String nodeId);

	/**
	 * Query node instances.
	 * 
	 * @param queryString
	 *            query string
	 * @param pageBean
	 *            pageable
	 * @return queried node instances
	 */
	List<Node> queryNode(String queryString, PageBean pageBean);

	/**
	 * Initialize node include links.
	 * 
	 * @param node
	 * 				node instance
	 */
	void initializeNode(Node node);

	/**
	 * Initialize node without link.
	 * 
	 * @param node
	 * 				node instance
	 */
	void initializeNodeWithoutChildNodes(Node node);
	
	/**
	 * initialize the segments of node.
	 * @param node
	 */
	void initializeNodeSegments(Node node);

	/**
	 * Get nodes.
	 * 
	 * @param nodeId
	 *            parent node identification
	 * @param depth
	 *            query depth
	 * @return resulted nodes
	 */
	List<Node> getNodes(String nodeId, int depth, String[] nodeTypes);

	/**
	 * query the node by nodeId, depth and nodeTypes.
	 * @param nodeId
	 * @param depth
	 * @param nodeTypes
	 * @return
	 */
	Node getNode(String nodeId, int depth, String[] nodeTypes);

	/**
	 * Get nodes.
	 * 
	 * @param nodeId
	 *            parent node identification
	 * @param connectPermission
	 *            connect permission
	 * @param pageable
	 *            queried page
	 * @return queried node instances
	 */
	List<Node> getNodes(String nodeId, ConnectPermission connectPermission,
			PageBean pageable);

	/**
	 * Get child nodes.
	 * 
	 * @param nodeId
	 *            node identification
	 * @param nodeTypes
	 * 
	 * @param pageable
	 *            queried page
	 * @return queried node instances
	 */
	List<Node> getChildNodes(String nodeId, String[] nodeTypes,
			PageBean pageable);

	/**
	 * check and delete the foreign keys of the node segment table.
	 * @throws SQLException
	 */
	void checkAndDeleteNodeSegmentFk() throws SQLException;
}
