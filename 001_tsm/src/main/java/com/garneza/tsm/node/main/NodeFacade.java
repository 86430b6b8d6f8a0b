/*
 * Declares the operations for adding, changing, removing and querying nodes, along with their
 * configuration, flows, components and segments. MultilevelConfigurationHelper uses only getNode,
 * looking up the node whose id starts a modified route.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.domain.ConnectPermission;
import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.node.domain.NodeFlow;
import com.garneza.tsm.node.domain.NodeSegment;
import com.garneza.tsm.ui.page.PageBean;

import java.sql.SQLException;
import java.util.List;

public interface NodeFacade {

    public void addNode(String id, NodeConfiguration config);

    public void addNode(Node node);

    public void removeNode(String id);

    public void updateNode(Node node);

    public void updateNodeAttributes(Node node);

    public void updateNodeConnectPermission(String nodeId, ConnectPermission permission);

    public void updateNode(NodeConfiguration configuration);

    public void syncNode(String id, NodeConfiguration configuration);

    public Node getNode(String id);

    public List<Node> getNodes(String nodeType, int permission, String[] status);

	/**
	 * Two getNodes overloads exist: one filters by an int permission and a status array, the other
	 * by a ConnectPermission and takes a PageBean.
	 */
	public List<Node> getNodes(String nodeType, ConnectPermission permission,
			PageBean pageBean);

	public List<Node> getChildNodes(String parentNodeType, String[] groupNodeTypes,
            PageBean pageBean);
    public NodeConfiguration getNodeSelfConfiguration(String nodeId);
    /**
     * Unlike getNodeSelfConfiguration, which takes a single node id, this variant selects by node
     * type, a depth and status values.
     */
    public NodeConfiguration getNodeConfiguration(String nodeType, int depth, String[] status);

    public void setNodeConfiguration(NodeConfiguration configuration);

    public List<NodeFlow> getNodeFlows(String nodeType);
    public NodeFlow getNodeFlow(String id);

    public List<NodeComponent> getNodeComponents(String nodeType);
    public List<NodeComponent> getNodeComponentsFromFlow(String flowId);
    public NodeComponent getNodeComponent(String id);
    
    public void updateNodeComponent(NodeComponent component);

    public ComponentConfiguration getComponentConfiguration(String id);

    public List<NodeSegment> getSegments(String nodeType);

    public void updateSegment(NodeSegment segment);

    public NodeSegment getSegment(String id);
    
    /**
     * This is the only method here that declares a checked exception, so callers must handle
     * SQLException.
     */
    public void checkAndDeleteNodeSegmentFk() throws SQLException;
}
