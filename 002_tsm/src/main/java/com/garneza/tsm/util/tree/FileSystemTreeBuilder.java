package com.garneza.tsm.util.tree;

import com.garneza.tsm.base.exception.TsmException;
import com.garneza.tsm.util.StringFormater;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * 根据文件系统构建树
 * <p>
 *	一个节点对应于文件系统中的一个文件，树的结构与文件系统的结构一致，每个节点所对应的对象有资源对象生成器(ResourceObjectLoader)完成
 */
public class FileSystemTreeBuilder<T> implements TreeBuilder<T> {
	/**
	 * 资源对象生成器
	 */
	private ResourceObjectLoader resourceLoader;
	/**
	 * 文件名称匹配模式
	 */
	private Pattern filePattern;
	
	/**
	 * 构建树
	 * 
	 * @param filePath 文件完整路径
	 * @return
	 */
	@Override
	public TreeNode<T> build(String filePath) throws TsmException {
		File file = new File(filePath);
		if (!file.isDirectory()) {
			throw new TsmException(StringFormater.format("'{}' is not a direcotry!", filePath));
		}
		return buildDirectoryTreeNode(file, null, true);
	}

	/**
	 * The node is attached to parent before its children are built, and its description is the
	 * full path.
	 */
	protected TreeNode<T> buildDirectoryTreeNode(File dir, TreeNode<T> parent, boolean recurive) throws TsmException {
		TreeNode<T> treeNode = null;
		treeNode = new DefaultTreeNode<T>();
		if (parent != null) {
			parent.addChild(treeNode);
		}
		treeNode.setParent(parent);
		treeNode.setName(dir.getName());
		treeNode.setDescription(dir.toString());
		File[] subFiles = dir.listFiles();
		// listFiles gives no ordering, so child order follows the filesystem.
		for (File subFile : subFiles) {
			// When recurive is false, subdirectories are skipped entirely and are not added as
			// empty nodes.
			if (subFile.isDirectory() && recurive) {
				buildDirectoryTreeNode(subFile, treeNode, recurive);
			}
			else if (subFile.isFile() && matchPattern(subFile.getName())) {
				buildFileTreeNodes(subFile, treeNode);
			}
		}
		return treeNode;
	}
	
	protected boolean matchPattern(String fileName) {
		// A null pattern accepts every file.
		if (filePattern == null) {
			return true;
		}
		Matcher matcher = filePattern.matcher(fileName);
		// find() matches anywhere in the name, so the pattern "xml" also accepts "a.xml.bak".
		if (matcher != null && matcher.find()) {
			return true;
		}
		return false;
	}
	
	protected void buildFileTreeNodes(File file, TreeNode<T> parent) throws TsmException {
		TreeNode<T> treeNode = null;
		String uri = file.toString();
		// resourceLoader must be set before building, or this call fails.
		T object = resourceLoader.loadResourceObject(uri);
		treeNode = new DefaultTreeNode<T>();
		treeNode.setName(file.getName());
		parent.addChild(treeNode);
		treeNode.setObject(object);
		treeNode.setParent(parent);
		treeNode.setDescription(uri);
	}
	
	@Override
	public List<TreeNode<T>> buildChildren(String filePath) throws TsmException {
		// root is a throwaway holder for a file's node. For a directory, the list holds the nodes
		// of its direct files, each with the directory's node as parent.
		TreeNode<T> root = new DefaultTreeNode<T>();
		File file = new File(filePath);
		if (file.isDirectory()) {
			return buildDirectoryTreeNode(file, null, false).getChildren();
		}
		else {
			buildFileTreeNodes(file, root);
		}
		return root.getChildren();
	}
	/**
	 * Getter method for property resourceLoader
	 * 
	 * @return the resourceLoader
	 */
	public ResourceObjectLoader getResourceLoader() {
		return resourceLoader;
	}
	/**
	 * Setter method for property resourceLoader
	 * 
	 * @param resourceLoader the resourceLoader to set
	 */
	public void setResourceLoader(ResourceObjectLoader resourceLoader) {
		Validate.notNull(resourceLoader, "resourceLoader is null!");
		this.resourceLoader = resourceLoader;
	}
	/**
	 * Getter method for property filePattern
	 * 
	 * @return the filePattern
	 */
	public String getFilePattern() {
		// This returns the regex source text given to setFilePattern.
		return filePattern != null ? filePattern.toString() : null;
	}
	/**
	 * Setter method for property filePattern
	 * 
	 * @param filePattern the filePattern to set
	 */
	public void setFilePattern(String filePattern) {
		if (filePattern != null) {
			this.filePattern = Pattern.compile(filePattern);
		}
		else {
			this.filePattern = null;
		}
	}
}
