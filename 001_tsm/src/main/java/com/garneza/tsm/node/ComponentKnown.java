/*
 * Read-only identity of a component: id, name, type, version and two remote flags.
 */
package com.garneza.tsm.node;

public interface ComponentKnown {
	public String getId();
	
	public String getName();
	
	public String getType();
	
	public String getVersion();
	
	public boolean isRemoteVisible();
	
	public boolean isRemoteControlable();
}
