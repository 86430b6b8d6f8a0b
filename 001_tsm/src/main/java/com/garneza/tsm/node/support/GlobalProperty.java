/*
 * Mutable, serializable name/value pair with a localPriority flag. GlobalContextImpl updates the
 * value and the flag in place, and a set flag shields the value from writes made with
 * checkLocalPriority false.
 */
package com.garneza.tsm.node.support;

import java.io.Serializable;

/**
 * 一个全局属性对<br>
 * 作为参数传入时，建议实现Serializable接口<br>
 * <br>
 */
public class GlobalProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private Object value;
	private boolean localPriority = false;

	public GlobalProperty(String name, Object value, boolean localPriority) {
		this.name = name;
		this.value = value;
		this.localPriority = localPriority;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public boolean isLocalPriority() {
		return localPriority;
	}

	public void setLocalPriority(boolean localPriority) {
		this.localPriority = localPriority;
	}
}
