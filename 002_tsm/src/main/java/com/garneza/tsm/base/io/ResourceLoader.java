/*
 * Resolves a location string to a Resource and also exposes a ClassLoader.
 */
package com.garneza.tsm.base.io;

public interface ResourceLoader {

	public Resource getResource(String location);

	public ClassLoader getClassLoader();

}
