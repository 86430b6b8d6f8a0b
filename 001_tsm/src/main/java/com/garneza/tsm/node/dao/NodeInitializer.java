package com.garneza.tsm.node.dao;

import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.main.NodeFacade;

import java.sql.SQLException;

import org.springframework.transaction.annotation.Transactional;

/**
 * node initialize.
 */
@Transactional
public class NodeInitializer {

    /**
     * node.
     */
    private Node node;

    /**
     * node facade.
     */
    private NodeFacade nodeFacade;

    /**
     * node initialize.
     * @throws SQLException
     */
    public void initialize() throws SQLException {
        // The configured node is added only when no node with its id exists yet, so repeated runs
        // keep the stored one.
        Node tmp = nodeFacade.getNode(node.getId());
        if (tmp == null) {
            nodeFacade.addNode(node);
        }
        // This runs on every call, whether or not the node was just added.
        nodeFacade.checkAndDeleteNodeSegmentFk();
    }

    /**
     * node.
     * @return
     */
    public Node getNode() {
        return node;
    }

    /**
     * set node.
     * @param node
     */
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * node facade.
     * @return
     */
    public NodeFacade getNodeFacade() {
        return nodeFacade;
    }

    /**
     * set node facade.
     * @param nodeFacade
     */
    public void setNodeFacade(NodeFacade nodeFacade) {
        this.nodeFacade = nodeFacade;
    }
}
