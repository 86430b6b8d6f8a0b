package com.garneza.tsm.base.persistence;

/**
 * Identity, naming, ordering, typing, locking and note fields common to resources, on top of the
 * lifecycle fields inherited from LifeAware.
 */
public interface ResourceAware extends LifeAware {

	/**
	 * 获得ID
	 * 
	 * @return
	 */
	public String getId();

	/**
	 * 设定ID
	 * 
	 * @param id
	 */
	public void setId(String id);

	/**
	 * 获得名称
	 * 
	 * @return
	 */
	public String getName();

	/**
	 * 设定名称
	 * 
	 * @param name
	 */
	public void setName(String name);

	/**
	 * 获取别名
	 * 
	 * @return
	 */
	public String getAlias();

	/**
	 * 设置别名
	 * 
	 * @param alias
	 */
	public void setAlias(String alias);

	/**
	 * 获得排序
	 * 
	 * @return
	 */
	public int getOrdinal();

	/**
	 * 设定排序
	 * 
	 * @param ordinal
	 */
	public void setOrdinal(int ordinal);

	/**
	 * 获得关键字
	 * 
	 * @return
	 */
	public String getKeywords();

	/**
	 * 设定关键字
	 * 
	 * @param keywords
	 */
	public void setKeywords(String keywords);

	/**
	 * 获得URI
	 * 
	 * @return
	 */
	public String getUri();

	/**
	 * 设定URI
	 * 
	 * @param uri
	 */
	public void setUri(String uri);

	/**
	 * 获得类型
	 * 
	 * @return
	 */
	public String getResourceType();

	/**
	 * 设定类型
	 * 
	 * @param type
	 */
	public void setResourceType(String type);

	/**
	 * 资源是否锁定
	 * 
	 * @return
	 */
	public boolean isLocked();

	/**
	 * 资源锁定状态
	 * 
	 * @param locked
	 */
	public void setLocked(boolean locked);

	/**
	 * 获得原始信息
	 * 
	 * @return
	 */
	public String getOriginal();

	/**
	 * 设定原始信息
	 * 
	 * @param original
	 */
	public void setOriginal(String original);

	/**
	 * 获取外部标识
	 * 
	 * @return
	 */
	public String getExternalId();

	/**
	 * 设定外部标识
	 * 
	 * @param externalId
	 */
	public void setExternalId(String externalId);

	/**
	 * 获得备注
	 * 
	 * @return
	 */
	public String getNote();

	/**
	 * 设定备注
	 * 
	 * @param note
	 */
	public void setNote(String note);
}
