/*
 * Serializable record naming a service and the nodes that supply it.
 */
package com.garneza.tsm.node.rmi;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ServiceSupplierObject implements Serializable{

	private static final long serialVersionUID = 1L;
	private String serviceInterface;//服务名
	private List<NodeStatus> suppliers = new LinkedList<NodeStatus>();

	public ServiceSupplierObject(String serviceInterface,List<NodeStatus> suppliers){
		Validate.notEmpty(serviceInterface,"serviceInterface is empty!");
		// Validate.notEmpty rejects a null or empty name and a null or empty list. The caller's
		// list itself is stored, replacing the initial LinkedList, so later changes the caller
		// makes show through getSuppliers.
		Validate.notEmpty(suppliers,"suppliers is empty!");
		this.serviceInterface = serviceInterface;
		this.suppliers = suppliers;
	}

	public String getServiceInterface() {
		return serviceInterface;
	}

	public List<NodeStatus> getSuppliers() {
		return suppliers;
	}
}
