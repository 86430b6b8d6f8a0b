package com.garneza.tsm.util.tree;

import com.garneza.tsm.base.xml.XmlAccessException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * 资源对象存储器
 * <p>
 * 由与资源对象唯一相关的地址定位唯一的资源对象，对于地址相同的，必然资源对象相同
 */
public class ResourceObjectRepository<T> {
	/**
	 * 资源对象生成器
	 */
	private ResourceObjectLoader resourceLoader;
	/**
	 * 资源对象缓存器，对象将根据资源判入和加载，直至Repository销毁之后销毁
	 */
	private Map<String, T> resourceMap = new HashMap<String, T>();
	/**
	 * 根据资源地址返回资源对象，如果内存中已经存在，则直接返回缓存的对象
	 * 
	 * @param resource 资源地址
	 * @return
	 */
	public T loadResource(String resource) throws XmlAccessException {
		// A null result is never cached, so a loader that returns null is called again on every
		// request. HashMap gives no synchronization.
		T resourceObject = this.resourceMap.get(resource);
		if (resourceObject == null) {
			// resourceLoader must be set first.
			resourceObject = resourceLoader.loadResourceObject(resource);
			this.resourceMap.put(resource, resourceObject);
		}
		return resourceObject;
	}


	/**
	 * Getter method for property resourceLoader
	 * 
	 * @return the resourceLoader
	 */
	public ResourceObjectLoader getResourceLoader() {
		return resourceLoader;
	}
	/**
	 * Setter method for property resourceLoader
	 * 
	 * @param resourceLoader the resourceLoader to set
	 */
	public void setResourceLoader(ResourceObjectLoader resourceLoader) {
		Validate.notNull(resourceLoader, "resourceLoader is null!");
		this.resourceLoader = resourceLoader;
	}
}
