package com.garneza.tsm.base.persistence;

import java.util.Set;

/**
 * A group in a tree: it has one parent and a set of members that may themselves be groups.
 */
public interface GroupAware extends ResourceAware {

	/**
	 * 获得分组的上级分组
	 * 
	 * @return
	 */
	public GroupAware getParent();

	/**
	 * 设置分组的上级分组
	 * 
	 * @param parent
	 */
	public void setParent(GroupAware parent);

	/**
	 * 获得分组内的所有成员对象，之所以加上GroupAware，是因为分组是可以递归嵌套
	 * 
	 * @return
	 */
	public Set<GroupAware> getChildren();

	/**
	 * 设置分组内的所有成员对象
	 * 
	 * @param children
	 */
	public void setChildren(Set<GroupAware> children);
}
