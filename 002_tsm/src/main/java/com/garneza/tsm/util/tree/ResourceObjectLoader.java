package com.garneza.tsm.util.tree;

import com.garneza.tsm.base.xml.XmlAccessException;

/**
 * 资源对象生成器接口
 * <p>
 * 根据资源地址生成对应的资源对象，一般资源对象均有Repositoy返回缓存之后的对象，也可以根据需要扩展为代理对象
 */
public interface ResourceObjectLoader {
	/**
	 * 根据资源地址生成对应的资源对象，一般资源对象均有Repositoy返回缓存之后的对象，也可以根据需要扩展为代理对象
	 * 
	 * @param location 资源地址，可能为URL，也可能为URI，但是最终会由Repository确定
	 * @return
	 * @throws XmlAccessException
	 */
	public <T> T loadResourceObject(String location) throws XmlAccessException;
}
