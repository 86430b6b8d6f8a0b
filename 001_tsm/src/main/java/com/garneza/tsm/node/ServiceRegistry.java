/*
 * Registry contract that maps a Class key to a service object, with lookup, removal and listing.
 */
package com.garneza.tsm.node;

import java.util.Set;

public interface ServiceRegistry {
	
	public void registService(Class<?> clazz, Object service);
	
	public Object unregistService(Class<?> clazz);
	
	public Object getService(Class<?> clazz);
	
	public Set<String> getServices();
}
