package com.garneza.tsm.util.tree;

import java.util.List;

/**
 * 节点模型对象
 * <p>
 * 由于很多开源组件不明确需要使用的树模型，并且可能与UI绑定，形式结构也可能不一致，所以TSM对树的模型进行统一拟定，树的数据类Object对应的具体的某种类型的模型数据，树形结构均相同
 */
public interface TreeNode<T> {
	/**
	 * Getter method for property name
	 * 
	 * @return the name
	 */
	public String getName();
	/**
	 * Getter method for property description
	 * 
	 * @return the description
	 */
	public String getDescription();
	/**
	 * Getter method for property parent
	 * 
	 * @return the parent
	 */
	public TreeNode<T> getParent();
	/**
	 * Getter method for property children
	 * 
	 * @return the children
	 */
	public List<TreeNode<T>> getChildren();
	/**
	 * Getter method for property object
	 * 
	 * @return the object
	 */
	public T getObject();
	
	
	
	/**
	 * 获取指定索引的子节点
	 *  
	 * @param index
	 * @return
	 */
	public TreeNode<T> getChild(int index);
	/**
	 * 获取子节点
	 * 
	 * @param recurrence 是否递归
	 * @return
	 */
	public List<TreeNode<T>> getChildren(boolean recurrence);
	/**
	 * 是否是叶子节点
	 * 
	 * @return
	 */
	public boolean isLeaf();
	/**
	 * Setter method for property name
	 * 
	 * @param name the name to set
	 */
	public void setName(String name);
	/**
	 * Setter method for property description
	 * 
	 * @param description the description to set
	 */
	public void setDescription(String description);
	/**
	 * Setter method for property parent
	 * 
	 * @param parent the parent to set
	 */
	public void setParent(TreeNode<T> parent);
	/**
	 * Setter method for property children
	 * 
	 * @param children the children to set
	 */
	public void setChildren(List<TreeNode<T>> children);
	/**
	 * Setter method for property object
	 * 
	 * @param object the object to set
	 */
	public void setObject(T object);
	/**
	 * 添加子节点
	 * 
	 * @param child
	 */
	public void addChild(TreeNode<T> child);
}
