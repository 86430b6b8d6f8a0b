/*
 * Records configuration changes in a ModifiedSemaphore, so callers can poll isModified and clear
 * the flag with reset. Each change event is filtered by route length against depth and by the type
 * of the node named first in the route. The semaphore receives its DataSource through
 * setDataSource.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.support.ModifiedSemaphore;

import javax.sql.DataSource;

public class MultilevelConfigurationHelper implements ConfigurationModifiedListener {

	protected int depth = 0;

	protected String[] nodeTypes;

	protected ModifiedSemaphore modifiedSemaphore = new ModifiedSemaphore();

	// Flags a modification only for routes within the configured depth whose first node has a watched type.
	@Override
	public void onModified(NodeFacade nodeFacade, String[] route) {
		// Only lengths from 2 up to depth + 1 pass: with depth 2, routes of length 2 and 3 do, and
		// with the default depth 0 no route passes.
		if (depth + 2 > route.length && route.length > 1) {
			Node node = nodeFacade.getNode(route[0]);
			if (isNodeType(node.getNodeType())) {
				modifiedSemaphore.modified();
			}
		}
	}

	// With no node types configured, every type is accepted.
	protected boolean isNodeType(String nodeType) {
		if (nodeTypes == null) {
			return true;
		}

		for (int i = 0; i < nodeTypes.length; i++) {
			if (nodeTypes[i].equals(nodeType)) {
				return true;
			}
		}

		return false;
	}

	public boolean isModified() {
		return modifiedSemaphore.isModified();
	}

	public void reset() {
		modifiedSemaphore.reset();
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String[] getNodeTypes() {
		return nodeTypes;
	}

	public void setNodeTypes(String[] nodeTypes) {
		this.nodeTypes = nodeTypes;
	}

	public void setDataSource(DataSource dataSource) {
		modifiedSemaphore.setDataSource(dataSource);
	}
}
