package com.garneza.tsm.util.tree;

import com.garneza.tsm.base.exception.TsmException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 资源对象代理
 * <p>
 * 与特定对象类型绑定，根据资源对象类型生成资源对象动态代理，首次调用时才加载指定位置上的资源对象
 */
public class ResourceObjectProxy<T> implements InvocationHandler {
	/**
	 * 资源对象生成器
	 */
	private ResourceObjectLoader resourceLoader;
	/**
	 * 资源对象位置，格式可自由定义
	 */
	private String location;
	/**
	 * 当前对象
	 */
	private T object;
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// The first call through the proxy triggers the load, whatever the method; Proxy also
		// routes toString, hashCode and equals here.
		if (object == null) {
			object = resourceLoader.loadResourceObject(location);
		}
		// The method is looked up on the loaded object's runtime class. getMethod finds public
		// methods only, so the object must expose each interface method publicly with the same
		// signature.
		Method invoker = object.getClass().getMethod(method.getName(), method.getParameterTypes());
		if (invoker == null) {
			throw new TsmException("Unsupported operation [" + method.getName() + "]");
		}
		// An exception thrown by the target arrives wrapped in InvocationTargetException.
		try {
			return invoker.invoke(object, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
	
	@SuppressWarnings("unchecked")
	public T buildProxy(Class<T> proxyClass) {
		// proxyClass must be an interface, or Proxy.newProxyInstance throws
		// IllegalArgumentException.
		Object proxy = Proxy.newProxyInstance(proxyClass.getClassLoader(), new Class<?>[] {proxyClass}, this);
		return (T) proxy;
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
	 * <p>
	 * 多个此类型的对象可以共享一个生成器
	 * 
	 * @param resourceLoader the resourceLoader to set
	 */
	public void setResourceLoader(ResourceObjectLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
	/**
	 * Getter method for property location
	 * 
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * Setter method for property location
	 * 
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
}
