package com.garneza.tsm.base.persistence;

import java.util.Date;

/**
 * A saved snapshot of a resource. It points to the resource by id and holds its state as XML, with
 * both a version and a content version.
 */
public interface ResourceMementoAware extends VersionAware {

	/**
	 * 获得资源ID
	 * 
	 * @return
	 */
	public String getResourceId();

	/**
	 * 设定资源ID
	 * 
	 * @param resourceId
	 */
	public void setResourceId(String resourceId);

	/**
	 * 获得日期
	 * 
	 * @return
	 */
	public Date getCreatedTime();

	/**
	 * 设定创建日期
	 * 
	 * @param date
	 */
	public void setCreatedTime(Date date);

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
	 * 获得内容版本
	 * 
	 * @return
	 */
	public String getContentVersion();

	/**
	 * 设定内容版本
	 * 
	 * @param contentVersion
	 */
	public void setContentVersion(String contentVersion);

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
	 * 获得备忘录的XML内容
	 * 
	 * @return
	 */
	public String getXmlContent();

	/**
	 * 设定备忘录的XML内容
	 * 
	 * @param content
	 */
	public void setXmlContent(String content);
}
