/*
 * Serializable holder of a named segment configuration. The two-argument constructor goes through
 * the setters, so the non-empty name and non-null configuration checks apply there as well. The
 * no-arg constructor leaves both fields null until they are set.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.xml.XmlSerializable;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

public class SegmentConfigurationImpl implements SegmentConfiguration, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	
	private XmlSerializable configuration;
	
	public SegmentConfigurationImpl(){
	}
	
	public SegmentConfigurationImpl(String name, XmlSerializable configuration){
		setName(name);
		setConfiguration(configuration);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name){
		// A null or empty name throws IllegalArgumentException.
		Validate.notEmpty(name, "name is empty!");
		this.name = name;
	}

	public XmlSerializable getConfiguration() {
		return configuration;
	}

	public void setConfiguration(XmlSerializable configuration){
		Validate.notNull(configuration, "configuration is null!");
		this.configuration = configuration;
	}
}
