/*
 * Serializable value holding a component's identity, used as the snapshot BaseNode keeps for each
 * proxy; equality and hashing use the id alone.
 */
package com.garneza.tsm.node;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

public class ComponentKnownImpl implements ComponentKnown, Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "N/A";
	private String name = "N/A";
	private String type = "N/A";
	private String version = "1.0";
	private boolean remoteVisible = true;
	private boolean remoteControlable = true;
	
	/**
	 * Only the id is required; the other fields keep their defaults until set.
	 */
	public ComponentKnownImpl(String id) {
		Validate.notEmpty(id, "id is empty!");
		
		this.id = id;
	}
	
	/**
	 * Copies the values once, so later changes to the source do not show here.
	 */
	public ComponentKnownImpl(ComponentKnown compKnown) {
		Validate.notNull(compKnown, "compKnown is null!");
		
		this.id = compKnown.getId();
		this.name = compKnown.getName();
		this.type = compKnown.getType();
		this.version = compKnown.getVersion();
		
		this.remoteVisible = compKnown.isRemoteVisible();
		this.remoteControlable = compKnown.isRemoteControlable();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean isRemoteVisible() {
		return remoteVisible;
	}

	public void setRemoteVisible(boolean remoteVisible) {
		this.remoteVisible = remoteVisible;
	}

	@Override
	public boolean isRemoteControlable() {
		return remoteControlable;
	}

	public void setRemoteControlable(boolean remoteControlable) {
		this.remoteControlable = remoteControlable;
	}

	/**
	 * Any ComponentKnown with the same id counts as equal, whatever its name, type or version; two
	 * snapshots of components with id a are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ComponentKnown)
		{
			ComponentKnown ck = (ComponentKnown)obj;
			
			return this.id.equals(ck.getId());
		}
		else
			return false;
	}

	/**
	 * Consistent with equals because both use only the id.
	 */
	@Override
	public int hashCode() {
		return this.id.hashCode();
	}
	
	
	
}
