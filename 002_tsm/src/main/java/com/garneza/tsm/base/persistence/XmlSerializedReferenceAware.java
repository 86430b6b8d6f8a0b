package com.garneza.tsm.base.persistence;

/**
 * A resource that carries another object as serialized XML together with a type label.
 */
public interface XmlSerializedReferenceAware extends ResourceAware {

	/**
	 * 获得引用对象的类型描述
	 * 
	 * @return
	 */
	public String getReferencedType();

	/**
	 * 设定引用对象的类型描述
	 * 
	 * @param parameterType
	 */
	public void setReferencedType(String parameterType);

	/**
	 * 获得引用对象的序列化后的Xml字符串
	 * 
	 * @return
	 */
	public String getSerializedXml();

	/**
	 * 设定引用对象的序列化后的Xml字符串
	 * 
	 * @param serializedXml
	 */
	public void setSerializedXml(String serializedXml);
}
