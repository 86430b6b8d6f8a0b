/*
 * Watches named resources and notifies each resource's listeners when its modification time grows.
 * Each name maps to one inner ResourceChangeChecker holding the resolved resource, the last time
 * seen and its listeners. Changes are found only when a caller invokes check(). Adding a listener
 * for an unknown name registers the resource first.
 */
package com.garneza.tsm.util.io;

import com.garneza.tsm.base.exception.TsmException;
import com.garneza.tsm.base.io.DefaultResourceLoader;
import com.garneza.tsm.base.io.Resource;
import com.garneza.tsm.base.io.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ResourceChangeMonitor {

	private ResourceLoader resourceLoader = new DefaultResourceLoader();
	private Map<String, ResourceChangeChecker> resourceCheckers = new HashMap<String, ResourceChangeChecker>();

	public void addResource(String resourceName) throws TsmException {
		addResourceChecker(resourceName);
	}

	/**
	 * Resolving the file now makes a name that cannot map to a file fail here as TsmException; put
	 * replaces any checker already stored under the name, discarding its listeners and stored
	 * time.
	 */
	protected ResourceChangeChecker addResourceChecker(String resourceName)
			throws TsmException {
		Resource resource = resourceLoader.getResource(resourceName);
		try {
			resource.getFile();
		} catch (IOException e) {
			throw new TsmException(e);
		}
		ResourceChangeChecker checker = new ResourceChangeChecker();
		checker.setResourceName(resourceName);
		checker.setResource(resource);
		resourceCheckers.put(resourceName, checker);
		return checker;
	}

	public void removeResource(String resourceName) {
		resourceCheckers.remove(resourceName);
	}

	/**
	 * The name must be registered: for an unknown name checker is null and a NullPointerException
	 * is thrown, as in the setter and removeResourceChangeListener.
	 */
	public long getLastModifiedTime(String resourceName) {
		ResourceChangeChecker checker = resourceCheckers.get(resourceName);
		return checker.getLastModifiedTime();
	}

	public void setLastModifiedTime(String resourceName, long lastModifiedTime) {
		ResourceChangeChecker checker = resourceCheckers.get(resourceName);
		checker.setLastModifiedTime(lastModifiedTime);
	}

	public void addResourceChangeListener(String resourceName, ResourceChangeListener listener) throws TsmException {
		ResourceChangeChecker checker = resourceCheckers.get(resourceName);
		if(checker == null){
			checker = addResourceChecker(resourceName);
		}
		checker.addListener(listener);
	}

	public void removeResourceChangeListener(String resourceName, ResourceChangeListener listener) {
		ResourceChangeChecker checker = resourceCheckers.get(resourceName);
		checker.removeListener(listener);
	}

	/**
	 * Map order is unspecified, and the first IOException or listener TsmException ends the pass,
	 * leaving later checkers for the next call.
	 */
	public void check() throws TsmException {
		for (ResourceChangeChecker checker : resourceCheckers.values()) {
			try {
				checker.check();
			} catch (IOException e) {
				throw new TsmException(e);
			}
		}
	}

	class ResourceChangeChecker {

		String resourceName;
		Resource resource;
		/**
		 * Starts at 0, so the first check notifies whenever the resource reports a positive time.
		 */
		long lastModifiedTime = 0;

		/**
		 * The same listener added twice is called twice; removeListener drops one occurrence.
		 */
		List<ResourceChangeListener> listeners = new LinkedList<ResourceChangeListener>();

		public String getResourceName() {
			return resourceName;
		}

		public void setResourceName(String resourceName) {
			this.resourceName = resourceName;
		}

		public Resource getResource() {
			return resource;
		}

		public void setResource(Resource resource) {
			this.resource = resource;
		}

		public long getLastModifiedTime() {
			return lastModifiedTime;
		}

		public void setLastModifiedTime(long lastModifiedTime) {
			this.lastModifiedTime = lastModifiedTime;
		}

		public void addListener(ResourceChangeListener listener) {
			listeners.add(listener);
		}

		public void removeListener(ResourceChangeListener listener) {
			listeners.remove(listener);
		}

		public void check() throws IOException, TsmException {
			File file = resource.getFile();
			// Example: with 1000 stored and the resource reporting 2000, the stored time becomes
			// the file's time and listeners run, so a later check at 2000 does nothing. Because
			// the time is saved before notifying, a listener that throws does not get the change
			// again.
			if (resource.lastModified() > lastModifiedTime) {
				lastModifiedTime = file.lastModified();
				changeNotify();
			}
		}

		protected void changeNotify() throws TsmException {
			for (ResourceChangeListener listener : listeners) {
				listener.onChange(resourceName);
			}
		}
	}
}
