package com.garneza.tsm.util.tree;

import com.garneza.tsm.base.exception.TsmException;

import java.util.List;

/**
 * 构造树模型的构造器
 * <p>
 * 构造入参为文件名称
 */
public interface TreeBuilder<T> {
	/**
	 * 根据指定文件构造一颗树
	 * <p>
	 * 具体由文件构造生成树的行为实现由类自定义
	 * 
	 * @param filePath
	 * @return
	 */
	public TreeNode<T> build(String filePath) throws TsmException;
	
	/**
	 * 构造指定文件所有的子节点，如果文件名称为目录，则其子节点为改目录下所有文件；如果为文件，则其子节点为该文件本身
	 * 
	 * @param filePath
	 * @return
	 */
	public List<TreeNode<T>> buildChildren(String filePath) throws TsmException;
}
