/*
 * Component identity extended with a startup flag and segment settings, serializable and with a
 * public clone.
 */
package com.garneza.tsm.node;

import java.io.Serializable;
import java.util.List;

public interface ComponentConfiguration extends ComponentKnown, Serializable, Cloneable {
	public boolean isStartup();
	
	public List<SegmentConfiguration> getSegments();
	
	public void setSegments(List<SegmentConfiguration> segments);
	
	public Object clone();
	
}
