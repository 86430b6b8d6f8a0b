/*
 * Serializable request payload for one remote call: a target name, the method's generic signature
 * string and the argument array, sent as a single command object.
 */
package com.garneza.tsm.node.rmi;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

public class NodeRmiObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String serviceInterfaceName;

	private String methodGenericString;

	private Object[] args;

	public NodeRmiObject(String serviceInterfaceName,
			String methodGenericString, Object[] args) {
		// Both names must be non-empty, but args is not checked, so a null or empty array reaches
		// the receiver as given; for delegate calls the listener looks the name up as a delegate
		// UUID.
		Validate.notEmpty(serviceInterfaceName, "serviceInterfaceName is empty!");
		Validate.notEmpty(methodGenericString, "methodGenericString is empty!");
		this.serviceInterfaceName = serviceInterfaceName;
		this.methodGenericString = methodGenericString;
		this.args = args;
	}

	public String getServiceInterfaceName() {
		return serviceInterfaceName;
	}

	public String getMethodGenericString() {
		return methodGenericString;
	}

	public Object[] getArgs() {
		return args;
	}
}
