/*
 * Keeps named GlobalProperty entries in a synchronized map and applies a local-priority rule on
 * writes: an entry flagged localPriority is overwritten only by a write that passes
 * checkLocalPriority as true. Plain name/value writes and the Map form of putAll go through
 * setProperty(GlobalProperty, true), so they always overwrite.
 */
package com.garneza.tsm.node.support;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * 全局上下文实现类<br>
 * <br>
 */
public class GlobalContextImpl implements GlobalContext, Serializable{

	private static final long serialVersionUID = 1L;	
	private Map<String, GlobalProperty> properties = Collections.synchronizedMap(new HashMap<String, GlobalProperty>());
	public GlobalProperty getProperty(String name){
		Validate.notEmpty(name,"name is empty!");
		return this.properties.get(name);
	}
	
	public Object getPropertyValue(String name){
		Validate.notEmpty(name,"name is empty!");
		GlobalProperty property = this.properties.get(name);
		if(property != null){
			return property.getValue();
		}
		return null;
	}
	
	public Collection<GlobalProperty> getProperties(){
		// Live view backed by the map, so it reflects later additions and removals.
		return this.properties.values();
	}
	
	public boolean isOnlyLocalWrite(String name){
		Validate.notEmpty(name,"name is empty!");
		GlobalProperty property = this.properties.get(name);
		if(property != null){
			return property.isLocalPriority();
		}
		return false;
	}

	public void putAll(Map<String, Object> properties){
		Validate.notNull(properties,"properties is null!");
		for(Map.Entry<String,Object> property:properties.entrySet()){
			this.setProperty(property.getKey(), property.getValue());
		}
	}
	
	public void putAll(Collection<GlobalProperty> properties, boolean checkLocalPriority){
		Validate.notNull(properties);
		for(GlobalProperty property :properties){
			this.setProperty(property, checkLocalPriority);
		}		
	}	
	
	public GlobalProperty removeProperty(String name) {
		Validate.notEmpty(name,"name is empty!");
		return this.properties.remove(name);	
	}
	
	/**
	 * Wraps the value with localPriority false and checkLocalPriority true, so an existing entry
	 * is overwritten and loses its local flag.
	 */
	public void setProperty(String name, Object object) {
		Validate.notEmpty(name,"name is empty!");
		GlobalProperty property = new GlobalProperty(name, object, false);
		setProperty(property, true);
	}
		
	public void setProperty(GlobalProperty property, boolean checkLocalPriority) {
		Validate.notNull(property,"property is null!");
		// Locking the synchronized map's own monitor makes the read-then-update atomic with
		// respect to the other map calls.
		synchronized(this.properties){
			GlobalProperty oldProperty = this.properties.get(property.getName());
			if(oldProperty != null){
				// Equivalent to !old.isLocalPriority() || checkLocalPriority. For an old entry
				// with local true, an incoming value 5 with check false is dropped; with check
				// true the value becomes 5 and the flag takes the incoming one. Existing entries
				// are updated in place, while a new name stores the caller's object itself.
				if(!oldProperty.isLocalPriority() || (oldProperty.isLocalPriority() && checkLocalPriority)){
					oldProperty.setValue(property.getValue());
					oldProperty.setLocalPriority(property.isLocalPriority());
				}
			}else{
				this.properties.put(property.getName(), property);
			}
		}
	}

}
