package com.garneza.tsm.base.persistence;

/**
 * A resource that itself joins a source resource to a destination resource, each with its own
 * type.
 */
public interface LinkageAware<E extends ResourceAware, T extends ResourceAware> extends ResourceAware {

	/**
	 * 获得资源源
	 * 
	 * @return
	 */
	public E getSourceResource();

	/**
	 * 设定资源源
	 * 
	 * @param resource
	 */
	public void setSourceResource(E resource);

	/**
	 * 获得目的资源
	 * 
	 * @return
	 */
	public T getDestinationResource();

	/**
	 * 设定目的资源
	 * 
	 * @param resource
	 */
	public void setDestinationResource(T resource);

}
