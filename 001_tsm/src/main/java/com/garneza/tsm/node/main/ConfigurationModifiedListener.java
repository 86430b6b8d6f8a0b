/*
 * Callback run when configuration changes, receiving the facade and the changed path.
 */
package com.garneza.tsm.node.main;

public interface ConfigurationModifiedListener {

	public void onModified(NodeFacade nodeFacade, String[] path);
}
