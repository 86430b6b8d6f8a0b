/*
 * Per-component status entries in a namespace map named by the component id: a start flag, the
 * text of the last exception, and named counters.
 */
package com.garneza.tsm.node;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ComponentStatusMap extends NamespaceStatusMap {
	public static final String STATUS_START = "start";
	public static final String STATUS_EXCEPTION = "exception";
	
	private static final long serialVersionUID = 1L;
	
	private Lock newLock = new ReentrantLock();
	
	/**
	 * Seeds start as false so isStart has a value to unbox before setStart is called.
	 */
	public ComponentStatusMap(String componentId) {
		super(componentId);
		
		this.statusMap.put(STATUS_START, false);
	}
	
	public boolean isStart() {
		return (Boolean)this.statusMap.get(STATUS_START);
	}
	
	public synchronized void setStart(boolean start) {
		this.statusMap.put(STATUS_START, start);
	}
	
	public boolean isException() {
		return this.statusMap.get(STATUS_EXCEPTION) != null;
	}
	
	/**
	 * Stores the printed stack trace as a string rather than the Throwable; null removes the
	 * entry, so isException turns false.
	 */
	public synchronized void setException(Throwable t) {
		if(t != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	        t.printStackTrace(new PrintStream(baos));  
	        this.statusMap.put(STATUS_EXCEPTION, baos.toString());
		}
		else {
			this.statusMap.remove(STATUS_EXCEPTION);
		}
	}
	
	public synchronized String getException() {
		return (String) this.statusMap.get(STATUS_EXCEPTION);
	}
	
	/**
	 * An existing counter is updated without the lock. Creating a new one re-reads under newLock,
	 * so two threads adding the first value for the same name do not each install a counter and
	 * lose one value.
	 */
	public void addCounter(String name, long value) {
		Counter count = (Counter)statusMap.get(name);
		
		if(count != null) {
			count.add(value);
		}
		else {
			newLock.lock();
			
			try {
				count = (Counter)statusMap.get(name);
				if(count != null) {
					count.add(value);
				}
				else {
					count = new Counter(value);
					this.statusMap.put(name, count);
				}
			}
			finally {
				newLock.unlock();
			}
		}
	}
}
