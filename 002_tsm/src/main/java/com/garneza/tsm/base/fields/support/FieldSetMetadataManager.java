package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.tree.DefaultMutableTreeNode;

public class FieldSetMetadataManager implements FieldSetMetadataLoader {
	/**
	 * Name of the tree root. findNodeByName maps both null and "nil" to it.
	 */
	public static final String NIL = "nil";
	private DirectoryFieldSetMetadataLoader loader;
	private FieldMetadataConflictResolver resolver;
	private DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode(NIL);
	/**
	 * Sorted by name, so buildTree attaches children in name order.
	 */
	private Map<String,DefaultMutableTreeNode> nodeMap = new TreeMap<String,DefaultMutableTreeNode>();
	
	
	public FieldSetMetadataManager(String managePath) throws FieldMetadataException{
		loader = new DirectoryFieldSetMetadataLoader(managePath);
		buildTree();
	}
	
	/**
	 * @return Returns the fieldSetDefinitions.
	 */
	public Map<String,FieldSetMetadata> getFieldSetDefinitions() {
		return loader.getFieldSetDefinitions();
	}

	
	/**
	 * @return the treeRoot
	 */
	public DefaultMutableTreeNode getTreeRoot() {
		return treeRoot;
	}

	
	/**
	 * @return the managePath
	 */
	public String getManagePath() {
		return loader.getManagePath();
	}

	protected void buildTree() throws FieldMetadataException{
		initNodeMap();
		// Every node exists before linking starts. A name whose parent is not loaded fails, while
		// names without '/' hang under the root.
		for(String name:nodeMap.keySet()){
			String parentName = FieldSetMetadataHelper.getParentName(name);
			DefaultMutableTreeNode parentNode = findNodeByName(parentName);
			if(parentNode == null) {
				throw new FieldMetadataException("Invalid fieldset '"+name+"'! It has no parent!");
			}
			DefaultMutableTreeNode node = nodeMap.get(name);
			parentNode.add(node);
		}
	}
	
	protected void initNodeMap() {
		for(FieldSetMetadata fieldSet:loader.getFieldSetDefinitions().values()) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(fieldSet);
			// A second fieldset with the same name replaces the first node.
			nodeMap.put(fieldSet.getName(),node);
		}
	}

	public DefaultMutableTreeNode findNodeByName(String name) {
		if(name == null || name.equals(NIL)) {
			return treeRoot;
		}
		return nodeMap.get(name);
	}

	public FieldSetMetadata findFieldSetDefinitionByName(String name) {
		if(name == null || name.equals(NIL)) {
			return null;
		}
		// The name must be registered. nodeMap.get returns null for unknown names.
		return (FieldSetMetadata)nodeMap.get(name).getUserObject();
	}

	/**
	 * Create a new fieldset under its parent and register it with the loader.
	 * @param name the full name of the fieldset
	 * @param description the description of the fieldset
	 * @param fileName the fileName without the extension 
	 * @return the created fieldset
	 */
	public FieldSetMetadata create(String name, String description, String fileName) throws FieldMetadataException{
		
		DefaultMutableTreeNode node = nodeMap.get(name);
		if(node!=null){
			throw new IllegalArgumentException("This fieldset has been existed!");
		}
		String parentName = FieldSetMetadataHelper.getParentName(name);
		DefaultMutableTreeNode parentNode = findNodeByName(parentName);
		if(parentNode == null) {
			throw new FieldMetadataException("Invalid fieldset '"+name+"'! It has no parent!");
		}
		String baseName = FieldSetMetadataHelper.getBaseName(name);
		// the tree root carries no fieldset
		FieldSetMetadata parentFieldSet = parentNode == treeRoot ? null : (FieldSetMetadata)parentNode.getUserObject();
		// With a parent the name becomes "parent/base". Under the root it is just the base name.
		FieldSetMetadata fieldSet = FieldSetMetadataHelper.createFieldSet(baseName, description, parentFieldSet);
		// Only registered in memory. save writes the file. The loader throws if fileName's path
		// is already used, before the node is added to the tree and to nodeMap.
		loader.addFieldSetDefinition(fileName, fieldSet);
		node = new DefaultMutableTreeNode(fieldSet);
		parentNode.add(node);
		nodeMap.put(fieldSet.getName(), node);	
		return fieldSet;
	}

	public void save(FieldSetMetadata fieldSet, boolean syncSub) throws FieldMetadataException{
		DefaultMutableTreeNode node = nodeMap.get(fieldSet.getName());
		if(node == null){
			throw new IllegalArgumentException("The fieldset does not existed!");
		}
		List<String> nameList = new LinkedList<String>();
		nameList.add(fieldSet.getName());
		// The node now holds the passed object.
		node.setUserObject(fieldSet);
		if(syncSub){
			// The descendants' names are added so that loader.saveFieldSet writes them too. This
			// needs a resolver set through setResolver.
			inheritAndRecord(fieldSet,nameList);
		}
		loader.saveFieldSet(nameList);
	}
	
	protected void inheritAndRecord(FieldSetMetadata fieldSet, List<String> nameList) throws FieldMetadataException{
		DefaultMutableTreeNode node = nodeMap.get(fieldSet.getName());
		// Depth-first. Each child is recorded before its own children.
		for(int i=0;i<node.getChildCount();i++){
			DefaultMutableTreeNode chdNode = (DefaultMutableTreeNode)node.getChildAt(i);
			FieldSetMetadata chdFieldSet = (FieldSetMetadata)chdNode.getUserObject();
			nameList.add(chdFieldSet.getName());
			// inherit returns a new set named after the parent: the child keeps its own object,
			// name and file, and takes the inherited categories.
			chdFieldSet.setFieldCategories(FieldSetMetadataHelper.inherit(chdFieldSet, fieldSet,resolver).getFieldCategories());
			if(!chdNode.isLeaf()){
				inheritAndRecord(chdFieldSet,nameList);
			}
		}
	}

	public FieldSetMetadata remove(String name) throws FieldMetadataException{
		DefaultMutableTreeNode node = nodeMap.get(name);
		if(node == null) {
			return null;
		}
		// Only leaves can be removed, so no fieldset is left without a parent.
		if(!node.isLeaf()) {
			throw new FieldMetadataException("FieldSet named '"+name+"' is not a leaf!");
		}
		FieldSetMetadata fieldSet = (FieldSetMetadata)node.getUserObject();
		// Deletes the file of every fieldset with this name.
		loader.removeFieldSetDefinition(name);
		((DefaultMutableTreeNode)node.getParent()).remove(node);
		nodeMap.remove(name);
		return fieldSet;
	}

	/**
	 * @return the resolver
	 */
	public FieldMetadataConflictResolver getResolver() {
		return resolver;
	}

	/**
	 * @param resolver the resolver to set
	 */
	public void setResolver(FieldMetadataConflictResolver resolver) {
		this.resolver = resolver;
	}	
	
}
