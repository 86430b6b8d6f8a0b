/*
 * Holds one named category of field definitions as an ordered list of FieldMetadata. Each
 * single-result finder scans the list in order and returns the first match or null. Each list
 * finder returns a new list of all matches in list order, so changing a result list leaves the
 * category as it was. clone gives the copy its own list of cloned fields.
 */
package com.garneza.tsm.base.fields;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class FieldCategoryMetadata 
    implements Serializable, Cloneable 
{		
	private static final long serialVersionUID = 1L;

	/**
	 * 分类名称
	 */
	private String name;
	
	/**
	 * 分类描述
	 */
	private String description;
		
    /**
     * 分类下的字段定义 
     */
	private List<FieldMetadata> fields = new LinkedList<FieldMetadata>();
	
	/**
	 * 获取分类名称
	 * 
	 * @return 分类名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置分类名称
	 * 
	 * @param name 分类名称
	 */
	public void setName(String name) {
		// Validate.notEmpty throws IllegalArgumentException for null or an empty string, so a name
		// set here is never null or empty.
		Validate.notEmpty(name, "name is empty!");
		this.name = name;
	}

	/**
	 * 获取分类描述
	 * 
	 * @return 分类描述
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 设置分类描述
	 * 
	 * @param description 分类描述
	 */
	public void setDescription(String description) {
		Validate.notEmpty(description, "description is empty!");
		this.description = description;
	}

	/**
	 * 获取类型下字段定义集
	 * 
	 * @return 字段定义集
	 */
	public List<FieldMetadata> getFields() {
		return fields;
	}

	/**
	 * 设置类型下的字段定义集
	 *  
	 * @param fields 字段定义集
	 */
	public void setFields(List<FieldMetadata> fields) {
		// The list is stored as given, not copied, so changes the caller makes to it later show up
		// in every lookup here.
		this.fields = fields;
	}
	
	/**
	 * 根据字段码查找该类型下的字段定义
	 * 
	 * @param code 字段码
	 * @return 字段定义
	 */
	public FieldMetadata findFieldDefinitionByCode(int code) {
		// When several fields share a code, the first one in list order is returned.
		for(FieldMetadata field : fields) {
			if(field.getCode() == code) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * 根据字段名称查找该类型下的字段定义
	 * 
	 * @param name 字段名称
	 * @return 字段定义
	 */	
	public FieldMetadata findFieldDefinitionByName(String name) {
		for(FieldMetadata field :fields) {
			// The field's name is the receiver of equals, so a null argument matches no field and
			// the method returns null.
			if(field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * 根据字段别名查找该类型下的字段定义
	 * 
	 * @param alias 字段别名
	 * @return 字段定义
	 */
	public FieldMetadata findFieldDefinitionByAlias (String alias) {
		for(FieldMetadata field : fields) {
			if(field.getAlias().equals(alias)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * 根据字段描述查找该类型下的字段定义
	 * 
	 * @param description 字段描述
	 * @return 字段定义
	 */
	public FieldMetadata findFieldDefinitionByDescription (String description) {
		for(FieldMetadata field : fields) {
			if(field.getDescription().equals(description)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * 根据字段类型查找该类型下的字段定义集
	 * 
	 * @param type 字段类型
	 * @return 字段定义集
	 */
	public List<FieldMetadata> findFieldDefinitionsByType(String type) {
		List<FieldMetadata> retFields = new LinkedList<FieldMetadata>();
		for(FieldMetadata field : fields) {
			if(field.getType().equals(type)) {
				retFields.add(field);
			}
		}
		return retFields;
	}
	
	/**
	 * 根据字段扩展类型查找该类型下的字段定义集
	 * 
	 * @param extended 字段扩展类型
	 * @return 字段定义集
	 */
	public List<FieldMetadata> findFieldDefinitionsByExtended(String extended) {
		List<FieldMetadata> retFields = new LinkedList<FieldMetadata>();
		for(FieldMetadata field : fields) {
			if(field.getExtended().equals(extended)) {
				retFields.add(field);
			}
		}
		return retFields;
	}
	
	/**
	 * 根据字段是否自动填充查找该类型下的字段定义集
	 * 
	 * @param autoFilled true表示字段是自动填充，false表示字段不是自动填充
	 * @return 字段定义集
	 */
	public List<FieldMetadata> findFieldDefinitionsByAutofilled(boolean autoFilled) {
		List<FieldMetadata> retFields = new LinkedList<FieldMetadata>();
		for(FieldMetadata field : fields) {
			// A field counts as auto-filled when its default value is not null; for example, a
			// field with default value 0 goes into the true list, and one with no default goes
			// into the false list.
			if((field.getDefaultValue()!= null) == autoFilled) {
				retFields.add(field);
			}
		}
		return retFields;
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies only the fields reference, so the list is replaced with a new one of
		// per-field clones; otherwise adding to or removing from the copy's list would change this
		// category as well.
		FieldCategoryMetadata category = (FieldCategoryMetadata)super.clone();
		List<FieldMetadata> cloneFields = new LinkedList<FieldMetadata>();
		for(FieldMetadata field : category.getFields())
		{
			FieldMetadata cloneField = (FieldMetadata)field.clone();
			cloneFields.add(cloneField);
		}
		category.setFields(cloneFields);
		
		return category;
	}
}
