/*
 * Mutable configuration for one component: identity fields default to N/A and version 1.0, the
 * startup flag defaults to true, and the segment list starts empty.
 */
package com.garneza.tsm.node;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ComponentConfigurationImpl implements ComponentConfiguration, Cloneable {
	private static final long serialVersionUID = 1L;
	
	private String id = "N/A";
	private String name = "N/A";
	private String type = "N/A";
	private String version = "1.0";
	
	private boolean remoteVisible = true;
	private boolean remoteControlable = true;
	
	private boolean isStartup = true;
	
	private List<SegmentConfiguration> segments = new LinkedList<>();
	
	public ComponentConfigurationImpl() {
		
	}
	
	/**
	 * Copies only the identity and the remote flags; isStartup stays true and segments stay empty
	 * until set.
	 */
	public ComponentConfigurationImpl(ComponentKnown compKnown) {
		Validate.notNull(compKnown, "compKnown is null!");
		
		this.id = compKnown.getId();
		this.name = compKnown.getName();
		this.type = compKnown.getType();
		this.version = compKnown.getVersion();
		
		this.remoteVisible = compKnown.isRemoteVisible();
		this.remoteControlable = compKnown.isRemoteControlable();
	}

	public List<SegmentConfiguration> getSegments() {
		return segments;
	}

	
	/**
	 * Stores the given list as it is, including null.
	 */
	public void setSegments(List<SegmentConfiguration> segments) {
		this.segments = segments;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isRemoteControlable() {
		return remoteControlable;
	}

	@Override
	public boolean isRemoteVisible() {
		return remoteVisible;
	}

	/**
	 * The string setters reject null or empty input with IllegalArgumentException, so a field set
	 * through them always holds a non-empty value.
	 */
	public void setId(String id) {
		Validate.notEmpty(id, "id is emtpy!");
		
		this.id = id;
	}

	public void setName(String name) {
		Validate.notEmpty(name, "name is empty!");
		
		this.name = name;
	}

	public void setType(String type) {
		Validate.notEmpty(type, "type is emtpy!");
		
		this.type = type;
	}

	public void setVersion(String version) {
		Validate.notEmpty(version, "version is empty!");
		
		this.version = version;
	}

	public void setRemoteVisible(boolean remoteVisible) {
		this.remoteVisible = remoteVisible;
	}

	public void setRemoteControlable(boolean remoteControlable) {
		this.remoteControlable = remoteControlable;
	}

	public boolean isStartup() {
		return isStartup;
	}

	public void setStartup(boolean isStartup) {
		this.isStartup = isStartup;
	}
	
	/**
	 * Object.clone copies fields shallowly, so the clone shares this instance's segments list.
	 */
	@Override
	/*
	  Clones this object.
	 */
	public Object clone() {
	    try {
	      return super.clone();
	    } catch (CloneNotSupportedException e) {
	      // this shouldn't happen, since we are Cloneable
	      return null;
	    }
	}
}
