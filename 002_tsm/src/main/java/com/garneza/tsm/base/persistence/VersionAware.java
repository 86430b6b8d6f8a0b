package com.garneza.tsm.base.persistence;

/**
 * Version, tag and annotation are free strings; no ordering between versions is defined here.
 */
public interface VersionAware {

	/**
	 * 获得版本
	 * 
	 * @return
	 */
	public String getVersion();

	/**
	 * 设定版本
	 * 
	 * @param version
	 */
	public void setVersion(String version);

	/**
	 * 获得标签
	 * 
	 * @return
	 */
	public String getTag();

	/**
	 * 设定标签
	 * 
	 * @param tag
	 */
	public void setTag(String tag);

	/**
	 * 获得说明，注解
	 * 
	 * @return
	 */
	public String getAnnotation();

	/**
	 * 设定说明，注解
	 * 
	 * @param annotation
	 */
	public void setAnnotation(String annotation);
}
