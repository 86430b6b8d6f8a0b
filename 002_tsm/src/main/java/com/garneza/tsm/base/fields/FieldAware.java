package com.garneza.tsm.base.fields;

/**
 * Read-only contract for one field definition: a numeric code, its names, its types, its flags,
 * its length and its default. It declares no setters, so changing a field is left to the
 * implementing classes.
 */
public interface FieldAware {
	/**
	 * 获得字段数字码
	 * 
	 * @return 字段数字码
	 */
	public abstract int getCode();

	/**
	 * 获得字段英文名称
	 * 
	 * @return 字段英文名称
	 */
	public abstract String getName();

	/**
	 * 获得字段别名
	 * 
	 * @return 字段别名
	 */
	public abstract String getAlias();

	/**
	 * 获得字段类型
	 * 
	 * @return 字段类型
	 */
	public abstract String getType();

	/**
	 * 获得字段持久化类型
	 * 
	 * @return 字段持久化类型
	 */
	public abstract String getPersistenceType();

	/**
	 * 获得字段描述
	 * 
	 * @return 字段描述
	 */
	public abstract String getDescription();

	/**
	 * 字段是否可见
	 * 
	 * @return 可见时返回true，否则返回false
	 */
	public abstract boolean isVisible();

	/**
	 * 字段是否是关键字
	 * 
	 * @return 关键字时返回true，否则返回false
	 */
	public abstract boolean isKey();

	/**
	 * 字段是否可以为空
	 * 
	 * @return 可以为空时返回true，否则返回false
	 */
	public abstract boolean isNullable();

	/**
	 * 获得字段长度
	 * 
	 * @return 字段长度
	 */
	public abstract int getLength();

	/**
	 * 获得字段默认值
	 * 
	 * @return 字段默认值
	 */
	public abstract String getDefaultValue();

	/**
	 * 字段是否需持久化
	 * 
	 * @return 需持久化时返回true，否则返回false
	 */
	public abstract boolean isPersistence();
	
	/**
	 * get value for field
	 * 
	 * @return the value
	 */
	public String getValue();

}
