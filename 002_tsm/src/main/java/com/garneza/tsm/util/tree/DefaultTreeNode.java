package com.garneza.tsm.util.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * 树节点的缺省实现
 * <p>
 * addChild only appends to the children; the callers set the child's parent themselves.
 */
public class DefaultTreeNode<T> implements TreeNode<T> {

	private String name;

	private String description;

	private TreeNode<T> parent;

	private List<TreeNode<T>> children = new ArrayList<TreeNode<T>>();

	private T object;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public TreeNode<T> getParent() {
		return parent;
	}

	@Override
	public void setParent(TreeNode<T> parent) {
		this.parent = parent;
	}

	/**
	 * The live list of direct children.
	 */
	@Override
	public List<TreeNode<T>> getChildren() {
		return children;
	}

	/**
	 * A null list is stored as an empty one.
	 */
	@Override
	public void setChildren(List<TreeNode<T>> children) {
		this.children = children != null ? children : new ArrayList<TreeNode<T>>();
	}

	@Override
	public T getObject() {
		return object;
	}

	@Override
	public void setObject(T object) {
		this.object = object;
	}

	/**
	 * @throws IndexOutOfBoundsException when there is no child at index
	 */
	@Override
	public TreeNode<T> getChild(int index) {
		return children.get(index);
	}

	/**
	 * Without recurrence the live list of direct children; with it a new list of all descendants,
	 * each node followed by its own descendants (depth first, in child order).
	 */
	@Override
	public List<TreeNode<T>> getChildren(boolean recurrence) {
		if (!recurrence) {
			return children;
		}
		List<TreeNode<T>> descendants = new ArrayList<TreeNode<T>>();
		for (TreeNode<T> child : children) {
			descendants.add(child);
			descendants.addAll(child.getChildren(true));
		}
		return descendants;
	}

	@Override
	public boolean isLeaf() {
		return children.isEmpty();
	}

	@Override
	public void addChild(TreeNode<T> child) {
		children.add(child);
	}
}
