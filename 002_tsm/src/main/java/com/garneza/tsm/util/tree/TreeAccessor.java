/*
 * Static helpers that resolve slash-separated paths against a TreeNode tree, optionally creating
 * missing nodes, and build the path from a root down to a node. At each level a lookup takes the
 * first child whose name matches.
 */
package com.garneza.tsm.util.tree;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * 树访问器
 */
public class TreeAccessor {
	/**
	 * 树节点路径分隔符
	 */
	public static final String PATH_SEPARATOR = "/";
	
	/**
	 * 根据节点路径查找树节点，路径相对于指定的节点，如果找不到返回null，该查找只查找到与目标相对应的第一个节点
	 * 
	 * @param treeNodeName 节点路径
	 * @param root 
	 * @param isCreate 找不到节点时是否新建
	 * @return
	 */
	public static <T> TreeNode<T> findTreeNode(String treeNodeName, TreeNode<T> root, boolean isCreate) {
		// String.split drops trailing empty strings, so "/" yields an empty array and null. A
		// leading slash gives an empty first name, which must then equal the start node's name.
		String[] nodeNames = treeNodeName.split(PATH_SEPARATOR);
		if (nodeNames.length == 0) {
			return null;
		}
		return findTreeNode(nodeNames, root, isCreate);
	}
	/**
	 * 根据节点名称数组查找树节点，路径相对于指定的节点，如果找不到返回null，该查找只查找到与目标相对应的第一个节点
	 * 
	 * @param nodeNames 结点名称数组，根据PATH_SEPARATOR分隔符的粒度拆分
	 * @param parent
	 * @param isCreate 找不到节点时是否新建
	 * @return
	 */
	public static <T> TreeNode<T> findTreeNode(String[] nodeNames, TreeNode<T> parent, boolean isCreate) {
		// The first name must be the start node's own name; for example, "root/a/b" on a node
		// named root walks to a, then b.
		if (!nodeNames[0].equals(parent.getName())) {
			return null;
		}
		TreeNode<T> target = null;
		for (int i = 1; i < nodeNames.length; i++) {
			target = findTreeNodeInChildren(nodeNames[i], parent);
			// With isCreate, each missing level is created and linked both ways, so the remaining
			// names are created beneath it.
			if (target == null) {
				if (!isCreate) {
					return target;
				}
				DefaultTreeNode<T> newTreeNode = new DefaultTreeNode<T>();
				newTreeNode.setName(nodeNames[i]);
				parent.addChild(newTreeNode);
				newTreeNode.setParent(parent);
				target = newTreeNode;
			}
			parent = target;
		}
		return target;
	}
	/**
	 * 在指定父节点下根据名称获取树节点，只获取直接子节点
	 * 
	 * @param treeNodeName 节点显示名称
	 * @param node 父节点
	 * 
	 * @return
	 */
	public static <T> TreeNode<T> findTreeNodeInChildren(String treeNodeName, TreeNode<T> node) {
		for (TreeNode<T> subNode : node.getChildren()) {
			// Children are checked in list order, so with duplicate names the first one wins.
			if (subNode.getName().equals(treeNodeName)) {
				return subNode;
			}
		}
		return null;
	}
	
	/**
	 * 根据指定的节点，追溯目标根节点返回根节点到该节点的树表示描述
	 * 
	 * @param node
	 * @return
	 */
	public static <T> String getTreeNodePath(TreeNode<T> node) {
		Validate.notNull(node, "node is null!");
		List<String> nodeNames = new LinkedList<String>();
		nodeNames.add(node.getName());
		// Each ancestor name is inserted at the front while climbing, giving root-first order; for
		// example, c under b under a gives "a/b/c".
		while (node.getParent() != null) {
			node = node.getParent();
			nodeNames.add(0, node.getName());
		}
		return StringUtils.join(nodeNames, PATH_SEPARATOR);
	}
}
