/*
 * Serializable pairing of a node's known attributes with the set of service interface names that
 * node offers.
 */
package com.garneza.tsm.node.rmi;

import com.garneza.tsm.node.NodeKnown;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class NodeServiceObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/** Node's attributes */
	private NodeKnown nodeKnown;
	/** Service interfaces */
	private Set<String> serviceInterfaces;
	
	public NodeServiceObject(NodeKnown nodeKnown, Set<String> serviceInterfaces) {
		Validate.notNull(nodeKnown, "nodeKnown is null!");
		// A node must offer at least one interface; notEmpty rejects both a null and an empty set.
		Validate.notEmpty(serviceInterfaces, "serviceInterfaces is empty!");
		this.nodeKnown = nodeKnown;
		// The set is kept by reference, so later changes made through the caller's set show up
		// here.
		this.serviceInterfaces = serviceInterfaces;
	}

	public NodeKnown getNodeKnown() {
		return nodeKnown;
	}

	public Set<String> getServiceInterfaces() {
		return serviceInterfaces;
	}
}
