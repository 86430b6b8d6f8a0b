/*
 * Holds named objects in one static map shared by all callers in the class loader. Each access is
 * synchronized on the class; names must be non-empty, and values may be null.
 */
package com.garneza.tsm.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public abstract class GlobalSwap {
	
	private static Map<String,Object> cache = new HashMap<String,Object>();
	
	public synchronized static void put(String name, Object obj){
		Validate.notEmpty(name, "name is empty!");
		
		cache.put(name, obj);
	}
	
	public synchronized static Object get(String name){
		Validate.notEmpty(name, "name is empty!");
		
		return cache.get(name);
	}
	
	public synchronized static Object remove(String name){
		Validate.notEmpty(name, "name is empty!");
		
		return cache.remove(name);
	}
}
