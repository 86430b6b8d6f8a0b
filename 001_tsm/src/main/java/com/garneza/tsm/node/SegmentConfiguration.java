/*
 * Contract pairing a segment name with a replaceable XML-serializable configuration.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.xml.XmlSerializable;

public interface SegmentConfiguration {
	
	String getName();
	
	XmlSerializable getConfiguration();
	
	void setConfiguration(XmlSerializable segmentConfiguration);
}
