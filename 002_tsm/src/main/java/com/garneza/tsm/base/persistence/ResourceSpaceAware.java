package com.garneza.tsm.base.persistence;

/**
 * Implemented by objects that are placed in one group.
 */
public interface ResourceSpaceAware {

	/**
	 * 获得所属的分组
	 * 
	 * @return
	 */
	public GroupAware getGroup();

	/**
	 * 设定所属的分组
	 * 
	 * @param group
	 */
	public void setGroup(GroupAware group);
}
