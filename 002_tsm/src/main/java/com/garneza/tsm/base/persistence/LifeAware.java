package com.garneza.tsm.base.persistence;

import java.util.Date;

/**
 * Creation and last-change times with the users who made them, plus a deletion time and a deleted
 * flag.
 */
public interface LifeAware {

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
	 * 获得最后修改时间
	 * 
	 * @return
	 */
	public Date getLastModifiedTime();

	/**
	 * 设定最后修改时间
	 * 
	 * @param date
	 */
	public void setLastModifiedTime(Date date);

	/**
	 * 获得删除时间
	 * 
	 * @return
	 */
	public Date getDeletedTime();

	/**
	 * 设定删除时间
	 * 
	 * @param date
	 */
	public void setDeletedTime(Date date);

	/**
	 * 是否已删除
	 * 
	 * @return
	 */
	public boolean isDeleted();

	/**
	 * 获得创建人
	 * 
	 * @return
	 */
	public String getCreator();

	/**
	 * 设定创建人
	 * 
	 * @param creator
	 */
	public void setCreator(String creator);

	/**
	 * 获得最后修改人
	 * 
	 * @return
	 */
	public String getLastModifier();

	/**
	 * 设定最后修改人
	 * 
	 * @param lastModifier
	 */
	public void setLastModifier(String lastModifier);
}
