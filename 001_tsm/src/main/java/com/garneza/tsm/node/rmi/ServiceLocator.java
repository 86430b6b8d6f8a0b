/*
 * Process-wide facade over a NodeRemoteServiceLocator found in GlobalSwap. createInstance builds
 * one shared ServiceLocator on its first successful call, and every lookup, bind, delegate and
 * select method then forwards unchanged to the wrapped locator. Callers go through createInstance,
 * since the constructor is protected.
 */
package com.garneza.tsm.node.rmi;

import com.garneza.tsm.util.GlobalSwap;

public class ServiceLocator implements NodeRemoteServiceLocator{
	
	private NodeRemoteServiceLocator nodeRemoteServiceLocator;	//对象
	/**
	 * Shared instance. Once it is set, createInstance returns it without consulting GlobalSwap
	 * again, so a locator registered there later is not picked up.
	 */
	private static ServiceLocator serviceLocator;
	
	protected ServiceLocator(NodeRemoteServiceLocator nodeRemoteServiceLocator) {
		this.nodeRemoteServiceLocator = nodeRemoteServiceLocator;
	}	

	/**
	 * Tries the NodeRemoteServicesManager entry first and falls back to NodeRemoteServicesProxy,
	 * both keyed by fully qualified class name. If GlobalSwap holds neither, IllegalStateException
	 * is thrown and the field stays null, so a later call tries again. synchronized keeps two
	 * first callers from each building an instance.
	 */
	public static synchronized ServiceLocator createInstance(){
		if(serviceLocator == null){	//获取NodeRemoteServicesManager或者NodeRemoteServicesProxy的实例
			serviceLocator = createServiceLocator(NodeRemoteServicesManager.class.getName());
			if(serviceLocator == null){
				serviceLocator = createServiceLocator(NodeRemoteServicesProxy.class.getName());
				if(serviceLocator == null){
					throw new IllegalStateException("There is no service locator object in GlobalSwap!");
				}
			}
		}
		return serviceLocator;
	}
	
	protected static ServiceLocator createServiceLocator(String locatorClassName){
		// Returns null when GlobalSwap has no entry under this key. A non-null entry is also
		// written into the static field, not only returned.
		NodeRemoteServiceLocator nodeRemoteServiceLocator = (NodeRemoteServiceLocator)GlobalSwap.get(locatorClassName);
		if(nodeRemoteServiceLocator != null){
			serviceLocator = new ServiceLocator(nodeRemoteServiceLocator);
			return serviceLocator;
		}
		return null;
	}
	
	public Object delegate(Object target) {
		return this.nodeRemoteServiceLocator.delegate(target);
	}
	
	public Object lookup(Class<?> serviceInterface){
		return this.nodeRemoteServiceLocator.lookup(serviceInterface);
	}

	public Object lookup(Class<?> serviceInterface, ServiceSupplierSelector selector) {
		return this.nodeRemoteServiceLocator.lookup(serviceInterface, selector);
	}
	
	public Object lookup(Class<?> serviceInterface, ServiceSupplierSelector selector,long timeout) {
		return this.nodeRemoteServiceLocator.lookup(serviceInterface, selector, timeout);
	}
	
	public Object lookup(Class<?> serviceInterface,String nodeId){
		return this.nodeRemoteServiceLocator.lookup(serviceInterface,nodeId);
	}
	public Object lookup(Class<?> serviceInterface,String nodeId,long timeout){
		return this.nodeRemoteServiceLocator.lookup(serviceInterface,nodeId,timeout);
	}
	
	public Object lookupAndBind(Class<?> serviceInterface,ServiceSupplierSelector selector, long timeout){
		return this.nodeRemoteServiceLocator.lookupAndBind(serviceInterface,selector,timeout);
	}	
	public Object lookupAndBind(Class<?> serviceInterface,ServiceSupplierSelector selector){
		return this.nodeRemoteServiceLocator.lookupAndBind(serviceInterface,selector);
	}
	public NodeStatus select(Class<?> serviceInterface, ServiceSupplierSelector selector) {
		return this.nodeRemoteServiceLocator.select(serviceInterface,selector);
	}

}
