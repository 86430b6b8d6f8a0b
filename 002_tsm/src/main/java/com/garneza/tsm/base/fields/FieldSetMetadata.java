/*
 * Holds a named field set as an ordered list of categories, each with its own FieldMetadata list.
 * Single-field lookups ask each category in turn and return the first hit or null. List lookups
 * join the categories' results in category order. FieldIterator walks every field of every
 * category as one flat sequence, move relocates a field by name between categories, and clone
 * gives the copy its own cloned categories.
 */
package com.garneza.tsm.base.fields;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class FieldSetMetadata 
    implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 字段集名称
	 */
	private String name;
	
	/**
	 * 字段集的描述
	 */
	private String description;
	
	/**
	 * 字段集所在资源定义URL
	 */
	private String resourceUrl;
	
	/**
	 * 字段集下字段类别的定义集合
	 */
	private List<FieldCategoryMetadata> fieldCategories = new LinkedList<FieldCategoryMetadata>();

	/**
	 * 获得字段集下字段类别的定义集合
	 * 
	 * @return 字段类别定义的集合
	 */
	public List<FieldCategoryMetadata> getFieldCategories() {
		return fieldCategories;
	}

	/**
	 * 设置字段集下字段类别的定义集合
	 * 
	 * @param fieldCategories 字段类别定义的集合
	 */
	public void setFieldCategories(List<FieldCategoryMetadata> fieldCategories) {
		this.fieldCategories = fieldCategories;
	}
	
	/**
	 * 遍历字段集的字段定义的迭代器，迭代器定义如下：<br>
	 * 	boolean hasNext()：	当前遍历位置后，是否存在字段定义<br>
	 * 	FieldMetadata next()：获得当前的字段定义，并指向下一个字段定义<br>
	 * 	void remove()：删除当前的字段定义<br>
	 * @return 遍历字段的迭代器
	 */
	public Iterator<FieldMetadata> getFieldIterator() {
		return new FieldIterator();
	}
	
	/**
	 * itc walks the categories and is created on first use; itf walks the fields of the current
	 * category and becomes null once no category with fields remains.
	 */
	private class FieldIterator implements Iterator<FieldMetadata> {
		Iterator<FieldCategoryMetadata> itc;
		Iterator<FieldMetadata> itf;

		public boolean hasNext() {
			// When the current category is used up, locateIterator moves on to the next non-empty
			// one. For categories A (empty), B (f1, f2) and C (empty), the first call skips A and
			// returns true on B. After f1 and f2 have been taken, the next call skips C, sets itf
			// to null and returns false.
			if(itf == null || itf.hasNext() == false) {
				locateIterator();
			}
			if(itf == null) {
				return false;
			}
			return true;
		}

		public FieldMetadata next() {
			if(itf == null || itf.hasNext() == false) {
				locateIterator();
			}
			if(itf == null) {
				// Past the last field, this returns null instead of throwing
				// NoSuchElementException.
				return null;
			}
			return itf.next();
		}

		/**
		 * Removal goes through the current category's field iterator, so it deletes the field last
		 * returned by next from that category's own list.
		 */
		public void remove() {
			if(itf == null) {
				locateIterator();
			}
			if(itf == null) {
				return;
			}
			itf.remove();
		}
		
		private void locateIterator(){
			if(itc == null){
				// The category iterator is created only once, so each later call resumes after the
				// category last reached instead of starting over.
				itc = fieldCategories.iterator();
			}
			while(itc.hasNext()) {
				FieldCategoryMetadata category =itc.next();
				List<FieldMetadata> fields = category.getFields();
				// Empty categories are passed over; the loop stops at the first category that has
				// at least one field.
				itf = fields.iterator();
				if(itf != null && itf.hasNext()) {
					return;
				}
			}
			// This is reached when no categories remain; later calls find itc still used up and
			// keep itf null.
			itf = null;
		}
	}

	/**
	 * 获得字段集的名称<br>
	 * 在同一个命名空间里必须唯一
	 * 
	 * @return 字段集的名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置字段集的名称<br>
	 * 在同一个命名空间里必须唯一
	 * 
	 * @param name 名称
	 */
	public void setName(String name) {
		// Validate.notEmpty throws IllegalArgumentException for null or an empty string.
		Validate.notEmpty(name, "name is empty!");
		this.name = name;
	}

	/**
	 * 获得字段集的描述
	 * 
	 * @return 字段集的描述
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * 设置字段集的描述
	 * 
	 * @param description 字段集的描述
	 */
	public void setDescription(String description) {
		Validate.notEmpty(description, "description is empty!");
		this.description = description;
	}
	
	/**
	 * 根据字段类型名称查找字段集中的对应的字段类型定义
	 * 
	 * @param name 字段类型名称
	 * @return 字段类型定义
	 */
	public FieldCategoryMetadata findCategoryDefinitionByName(String name) {
		for(FieldCategoryMetadata category : fieldCategories) {
			if(category.getName().equals(name)) {
				return category;
			}
		}
		return null;
	}

	/**
	 * 根据字段类型描述查找字段集中的对应的字段类型定义
	 * 
	 * @param description 字段类型描述
	 * @return 字段类型定义
	 */
	public FieldCategoryMetadata findCategoryDefinitionByDescription(String description) {
		for(FieldCategoryMetadata category : fieldCategories) {
			if(category.getDescription().equals(description)) {
				return category;
			}
		}
		return null;
	}
	
	/**
	 *根据字段数字码查找字段集中对应的字段定义
	 * 
	 * @param code 字段数字码
	 * @return 字段定义 
	 */
	public FieldMetadata findFieldDefinitionByCode(int code) {
		for(FieldCategoryMetadata category : fieldCategories) {
			// Categories are asked in list order, so when two categories hold the same code, the
			// field in the earlier category is returned.
			FieldMetadata field = category.findFieldDefinitionByCode(code);
			if(field != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 *根据字段名称查找字段集中对应的字段定义
	 * 
	 * @param name 字段名称
	 * @return 字段定义 
	 */
	public FieldMetadata findFieldDefinitionByName(String name) {
		for(FieldCategoryMetadata category : fieldCategories) {
			FieldMetadata field = category.findFieldDefinitionByName(name);
			if(field != null) {
				return field;
			}
		}
		return null;
	}

	/**
	 *根据字段别名查找字段集中对应的字段定义
	 * 
	 * @param alias 字段别名
	 * @return 字段定义 
	 */
	public FieldMetadata findFieldDefinitionByAlias(String alias) {
		for(FieldCategoryMetadata category : fieldCategories) {
			FieldMetadata  field = category.findFieldDefinitionByAlias(alias);
			if(field != null) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 *根据字段描述查找字段集中对应的字段定义
	 * 
	 * @param description 字段描述
	 * @return 字段定义 
	 */
	public FieldMetadata findFieldDefinitionByDescription(String description) {
		for(FieldCategoryMetadata category : fieldCategories) {
			FieldMetadata field = category.findFieldDefinitionByDescription(description);
			if(field != null) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 *根据字段类型查找字段集中对应的字段定义集
	 * 
	 * @param type 字段类型
	 * @return 字段定义集
	 */
	public List<FieldMetadata> findFieldDefinitionsByType(String type) {
		// Results come in category order, then field order within each category; an empty list
		// means nothing matched.
		List<FieldMetadata> retFields = new LinkedList<FieldMetadata>();
		for(FieldCategoryMetadata category : fieldCategories) {
			retFields.addAll(category.findFieldDefinitionsByType(type));
		}
		return retFields;
	}

	/**
	 *根据字段扩展类型查找字段集中对应的字段定义集
	 * 
	 * @param extended 字段扩展类型
	 * @return 字段定义集
	 */
	public List<FieldMetadata> findFieldDefinitionsByExtended(String extended) {
		List<FieldMetadata> retFields = new LinkedList<FieldMetadata>();
		for(FieldCategoryMetadata category : fieldCategories) {
			retFields.addAll(category.findFieldDefinitionsByExtended(extended));
		}
		return retFields;
	}
	
	/**
	 *根据字段是否自动填充查找字段集中对应的字段定义集
	 * 
	 * @param autoFilled true表示字段是自动填充，false表示字段不是自动填充
	 * @return 字段定义集
	 */
	public List<FieldMetadata> findFieldDefinitionsByAutofilled(boolean autoFilled) {
		List<FieldMetadata> retFields = new LinkedList<FieldMetadata>();
		for(FieldCategoryMetadata category : fieldCategories) {
			retFields.addAll(category.findFieldDefinitionsByAutofilled(autoFilled));
		}
		return retFields;
	}
	
	/**
	 * 查找名称为name的字段所在的类型
	 * 
	 * @param name 字段名称
	 * @return 字段定义所在的类型
	 */
	public FieldCategoryMetadata findCategoryDefinitionByFieldName(String name) {
		for(FieldCategoryMetadata category : fieldCategories) {
			if(category.findFieldDefinitionByName(name) != null) {
				return category;
			}
		}
		return null;
	}
	
	/**
	 * 将名称为fieldName的字段从原来的类型中移动到名称为dstCategoryName指定的类型里
	 * 
	 * @param fieldName 需要移动的字段的名称
	 * @param dstCategoryName 字段移动的目的类型的名称
	 */
	public void move(String fieldName, String dstCategoryName) {
		FieldMetadata field = null;
		FieldCategoryMetadata srcCategory = null;
		// The source is the first category that holds a field of that name.
		for(FieldCategoryMetadata category : fieldCategories) {
			field = category.findFieldDefinitionByName(fieldName);
			if(field != null) {
				srcCategory = category;
				break;
			}
		}
		if(field == null) {
			throw new IllegalArgumentException("There is no field named '" + fieldName + "'!");
		}
		
		// Both lookups happen before anything is removed, so either exception leaves the set
		// unchanged.
		FieldCategoryMetadata dstCategory = findCategoryDefinitionByName(dstCategoryName);
		if(dstCategory == null) {
			throw new IllegalArgumentException("There is no category named '" + dstCategoryName + "'!");
		}
		
		// The field is appended at the end of the destination; when source and destination are the
		// same category, the field just moves to the end of its list.
		srcCategory.getFields().remove(field);
		dstCategory.getFields().add(field);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone shares the categories list, so it is replaced with a new list of cloned
		// categories, each of which clones its own fields; the string fields stay shared, as
		// strings cannot change.
		FieldSetMetadata fieldSet = (FieldSetMetadata)super.clone();
		
		List<FieldCategoryMetadata> cloneCategories = new LinkedList<FieldCategoryMetadata>();
		for(FieldCategoryMetadata category : fieldSet.getFieldCategories())
		{
			FieldCategoryMetadata cloneCategory = (FieldCategoryMetadata)category.clone();
			cloneCategories.add(cloneCategory);
		}
		fieldSet.setFieldCategories(cloneCategories);
	
		return fieldSet;
	}
	
	/**
	 * 获得字段集所在的资源定义URL
	 * 
	 * @return 字段集所在的资源定义URL
	 */
	public String getResourceUrl() {
		return resourceUrl;
	}
	
	/**
	 * 设置字段集所在的资源定义URL
	 * 
	 * @param resourceUrl 字段集所在的资源定义URL
	 */
	public void setResourceUrl(String resourceUrl) {
		// This uses the same empty check as the name and description setters; resourceUrl stays
		// null until it is set.
		Validate.notEmpty(resourceUrl, "resourceUrl is empty!");
		this.resourceUrl = resourceUrl;
	}
}
