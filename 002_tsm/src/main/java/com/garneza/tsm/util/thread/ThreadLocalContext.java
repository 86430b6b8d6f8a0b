package com.garneza.tsm.util.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Named properties kept per thread: a value set on one thread is seen only by that thread.
 */
public abstract class ThreadLocalContext {

	private static final ThreadLocal<Map<String, Object>> context = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	/**
	 * @param name the property name
	 * @return the value the current thread set for name, or null
	 */
	public static Object getProperty(String name) {
		return context.get().get(name);
	}

	/**
	 * Sets the value for the current thread; a null value removes the property.
	 * 
	 * @param name the property name
	 * @param value the value
	 */
	public static void setProperty(String name, Object value) {
		if (value == null) {
			context.get().remove(name);
		} else {
			context.get().put(name, value);
		}
	}
}
