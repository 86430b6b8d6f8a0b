package com.garneza.tsm.node.support;

import java.util.Collection;
import java.util.Map;

/**
 * 全局的上下文<br>
 * <br>
 */
public interface GlobalContext {
	/**
	 * 取得全局属性集合<br>
	 */
	Collection<GlobalProperty> getProperties();

	/**
	 * 取得一个属性<br>
	 * <br>
	 * @param name 属性名称<br>
	 * @return 属性<br>
	 */
	GlobalProperty getProperty(String name);
	
	/**
	 * 取得一个属性值<br>
	 * 
	 * @param name 属性名称<br>
	 * @return 属性值<br>
	 */
	Object getPropertyValue(String name);

	/**
	 * 设置一个属性<br>
	 * <br>
	 * @param name 属性名<br>
	 * @param value 属性值<br>
	 */
	void setProperty(String name, Object value);

	/**
	 * 设置一个全局属性<br>
	 * <br>
	 * @param property 属性对象<br>
	 * @param checkLocalPriority 检查属性对象中是否存在本地优先的标记，才进行更新<br>
	 */
	void setProperty(GlobalProperty property, boolean checkLocalPriority);

	/**
	 * 删除属性<br>
	 * <br>
	 * @param name 属性名称<br>
	 * @return 属性<br>
	 */
	GlobalProperty removeProperty(String name);
	
	/**
	 * 指定属性是否为只允许本地写<br>
	 * <br>
	 * @param name 属性名称<br>
	 * @return 是否本地写<br>
	 */
	boolean isOnlyLocalWrite(String name);

	/**
	 * 逐个调用setProperty设置属性<br>
	 * <br>
	 * @param properties 属性键值对节和<br>
	 */
	void putAll(Map<String, Object> properties);	

	/**
	 * 逐个调用setProperty设置属性<br>
	 * <br>
	 * @param properties 属性集合<br>
	 * @param checkLocalPriority 检查属性对象中是否存在本地优先的标记，才进行更新<br>
	 */
	void putAll(Collection<GlobalProperty> properties, boolean checkLocalPriority);	
	
}
