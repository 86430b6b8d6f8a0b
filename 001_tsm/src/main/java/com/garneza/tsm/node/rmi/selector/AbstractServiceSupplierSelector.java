/*
 * Base for selectors: subclasses store their pick in the protected selectedNode field, and
 * getSelectedNode returns it, staying null until one is stored.
 */
package com.garneza.tsm.node.rmi.selector;

import com.garneza.tsm.node.rmi.NodeStatus;
import com.garneza.tsm.node.rmi.ServiceSupplierSelector;

/**
 * 一个服务对象选择的实现类<br>
 * <br>
 */
public abstract class AbstractServiceSupplierSelector implements ServiceSupplierSelector {
	
	protected NodeStatus selectedNode;
	 
	/**	 
	 * @see com.garneza.tsm.node.rmi.ServiceSupplierSelector#getSelectedNode()
	 */
	public NodeStatus getSelectedNode() {
		return selectedNode;
	}

}
