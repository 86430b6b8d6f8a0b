package com.garneza.tsm.node.rmi;

/**
 * 内容模管远程服务定位器。
 * 
 */
public interface NodeRemoteServiceLocator {

    /**
    * 根据服务接口获取服务对象。
    * 
    * @param serviceInterface	服务接口
    * @return 返回服务对象
    */
	public abstract Object lookup(Class<?> serviceInterface);

	/**
	 * 根据服务接口和选择器获取服务对象。
	 * 
	 * @param serviceInterface	服务接口
	 * @param selector	选择器
	 * @return 返回服务对象
	 */
	public abstract Object lookup(Class<?> serviceInterface,
			ServiceSupplierSelector selector);

	/**
     * 根据服务接口和选择器获取服务对象。
     * 
     * @param serviceInterface	服务接口
     * @param selector	选择器
     * @param timeout	调用超时时间
     * 
     * @return 返回服务对象
     */
	public abstract Object lookup(Class<?> serviceInterface,
			ServiceSupplierSelector selector, long timeout);

	/**
     * 根据服务接口和服务名称获取服务对象。
     * 
     * @param serviceInterface	服务接口
     * @param name serviceID
     * 
     * @return 返回内容服务对象
     */
	public abstract Object lookup(Class<?> serviceInterface, String name);

	/**
	 * 根据服务接口和服务名称获取服务对象。
	 * 
	 * @param serviceInterface	服务接口
	 * @param name	serviceID
	 * @param timeout	调用超时时间
	 * 
	 * @return 内容服务对象
	 */
	public abstract Object lookup(Class<?> serviceInterface, String name,
			long timeout);
	
	/**
	 * 生成RMI对象代理
	 * <p>
	 * 		根据回调的对象生成内容节点的远程对象代理，该远程对象代理若有方法被调用，那么内容节点将通过
	 * 内容模管调用此回调对象实例的方法。
	 * </p>
	 * @param target	回调的对象
	 * 
	 * @return 委托对象
	 */
	public abstract Object delegate(Object target);
	
	/**
	 * 内容模管服务节点的选择。
     * <p>
     * 根据客户端提供的选择器挑选服务提供的节点。
     * </p>
	 * 
	 * @param serviceInterface	服务接口
	 * @param selector	选择器
	 * 
	 * @return 返回一个服务节点状态
	 */
	public abstract NodeStatus select(Class<?> serviceInterface,
			ServiceSupplierSelector selector);
	
	/**
	 * 内容模管服务节点的选择，并将客户端指定的服务初始化至指定内容节点
	 * 
	 * @param serviceInterface 服务接口
	 * @param selector 选择器
	 * 
	 * @return 返回服务对象
	 */
	public abstract Object lookupAndBind(Class<?> serviceInterface, ServiceSupplierSelector selector);
	
	/**
	 * 内容模管服务节点的选择，并将客户端指定的服务初始化至指定内容节点
	 * 
	 * @param serviceInterface 服务接口
	 * 
	 * @param selector ServiceSupplierSelector
	 * 
	 * @param timeout 调用超时
	 * 
	 * @return 返回服务对象
	 */
	public abstract Object lookupAndBind(Class<?> serviceInterface, ServiceSupplierSelector selector, long timeout);
}
