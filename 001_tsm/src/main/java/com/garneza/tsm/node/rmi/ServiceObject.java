/*
 * Serializable pair of a service reference and the NodeStatus of the node providing it. The
 * constructor rejects a null for either with IllegalArgumentException, and for serialization to
 * succeed both held values must themselves be serializable.
 */
package com.garneza.tsm.node.rmi;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * 服务对象，包含节点信息，和节点服务对象<br>
 *<br>
 */
public class ServiceObject implements Serializable{

	private static final long serialVersionUID = 1L;
	private Object serviceInterface;
	private NodeStatus nodeStatus;

	public ServiceObject(Object serviceInterface,NodeStatus nodeStatus){
		Validate.notNull(serviceInterface,"serviceInterface is null!");
		Validate.notNull(nodeStatus,"nodeStatus is null!");
		this.serviceInterface = serviceInterface;
		this.nodeStatus = nodeStatus;
	}

	public Object getServiceInterface() {
		return serviceInterface;
	}

	public NodeStatus getNodeStatus() {
		return nodeStatus;
	}
}
