/*
 * Builds a tree from one XML file, or from every file in a directory accepted by a
 * PatternFileNameFilter on FILE_NAME_PATTERN. Each file's content is attached under a shared root
 * named NIL through XmlTreeFormater and DefaultDocumentFormater. If exactly one child results,
 * that child is returned alone; otherwise the NIL root is returned. A failing single file raises
 * TsmException, while a failing file inside a directory is logged and skipped. buildChildren is
 * not supported.
 */
package com.garneza.tsm.util.tree;

import com.garneza.tsm.base.exception.TsmException;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.ResourceUtils;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.io.PatternFileNameFilter;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XmlTree延迟构建器
 * <p>
 * 根据配置的文件或目录加载XML文件，并生成树形结构
 */
public class DelayXmlTreeBuilder<T> implements TreeBuilder<T> {
	private static final Logger logger = LoggerFactory.getLogger(DelayXmlTreeBuilder.class);
	/**
	 * 文件名称匹配类型正则式
	 */
	public static final String FILE_NAME_PATTERN = ".*\\.[X,x][M,m][L,l]";
	/**
	 * 顶层节点名称
	 */
	public static final String NIL_NODE = "NIL";
	
	/**
	 * 构造一颗树，如果只生成一个子节点，则直接返回该节点，否则返回以NIL节点为根的树
	 * 
	 * @param filePath 文件完整路径
	 * @return
	 */
	@Override
	public TreeNode<T> build(String filePath) throws TsmException {
		TreeNode<T> root = new DefaultTreeNode<T>();
		/**
		 * 顶层节点的名称设置为NIL
		 */
		root.setName(NIL_NODE);
		
		File dir = new File(filePath);
		// A path that is neither a file nor a listable directory falls to the else branch, where
		// list returns null and a FileNotFoundException is wrapped.
		if (dir.isFile()) {
			try {
				loadFromFile(filePath, root);
			}
			catch (XmlAccessException e) {
				throw new TsmException(e);
			}
		}
		else {
			PatternFileNameFilter filter = new PatternFileNameFilter(FILE_NAME_PATTERN);
			// list() returns bare file names, which are joined with filePath before loading.
			String[] files = dir.list(filter);
			if (files == null) {
				throw new TsmException(new FileNotFoundException(filePath));
			}
			for (int i = 0; i < files.length; i++) {
				try {
					loadFromFile(new File(dir, files[i]).getPath(), root);
				}
				catch (XmlAccessException e) {
					logger.warn(StringFormater.format("Load '{}' failed!", files[i]), e);
				}
			}
		}
		// If no file produced a child, the empty NIL root is returned.
		if (root.getChildren().size() == 1) {
			return root.getChild(0);
		}
		return root;
	}
	/**
	 * 根据XML文件生产树形结构，并挂载到指定的父节点下
	 * 
	 * @param filePath 文件路径
	 * @param root 父节点
	 */
	protected void loadFromFile(String filePath, TreeNode<T> root) throws XmlAccessException {
		// Each file gets fresh formatters wired to the same root, so nodes from successive files
		// append under it.
		XmlTreeFormater<T> formater = new XmlTreeFormater<T>();
		formater.setRoot(root);
		DefaultDocumentFormater docFormater = new DefaultDocumentFormater();
		docFormater.setFormater(formater);
		docFormater.importObjectFromFile(ResourceUtils.adjustUrl(filePath));
	}
	
	@Override
	public List<TreeNode<T>> buildChildren(String filePath) throws TsmException {
		throw new UnsupportedOperationException("Not support!");
	}
}
