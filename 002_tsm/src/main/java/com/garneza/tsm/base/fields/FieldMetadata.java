/*
 * Extends Field with an extension-type string that starts as EXTENDED_EXTENDED and is meant to
 * hold one of the four EXTENDED_ constants. copy takes both the inherited Field data and this
 * extension type from another FieldMetadata. setExtended stores any string without checking it,
 * and isValidExtended tests a value against the constants.
 */
package com.garneza.tsm.base.fields;

public class FieldMetadata
    extends Field {
	private static final long serialVersionUID = 1L;
	
	/**
	 *  字段扩展类型：未定义
	 */
	public static final String EXTENDED_EXTENDED = "extended";
	
	/**
	 *  字段扩展类型：新增字段
	 */
	public static final String EXTENDED_NEW = "new";
	
	/**
	 * 字段扩展类型：覆盖父的同名共有字段
	 */
	public static final String EXTENDED_OVERWRITE = "overwrite";
	
	/**
	 * 字段扩展类型：重定义父的同名共有字段
	 */
	public static final String EXTENDED_OVERRIDE = "override";
	
	/**
	 * 字段扩展类型
	 */
	private String extended = EXTENDED_EXTENDED;
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * 从参数field拷贝相应的信息
	 * 
	 * @param field 字段信息
	 */
	public void copy(FieldMetadata field) {
		// extended is private to this subclass, so it is set here after the inherited part has
		// been copied.
		super.copy(field);
		setExtended(field.getExtended());
	}

	/**
	 * 获取字段的扩展类型，取值如下：<br>
	 * 	FieldMetadata.EXTENDED_EXTENDED：未定义<br>
	 * 	FieldMetadata.EXTENDED_NEW：新增字段<br>
	 * 	FieldMetadata.EXTENDED_OVERWRITE：覆盖父的同名共有字段<br>
	 * 	FieldMetadata.EXTENDED_OVERRIDE：重定义父的同名共有字段<br>
	 *  
	 * @return 字段的扩展类型
	 */
	public String getExtended() {
		return extended;
	}

	/**
	 * 设置字段的扩展类型，取值如下：<br>
	 * 	FieldMetadata.EXTENDED_EXTENDED：未定义<br>
	 * 	FieldMetadata.EXTENDED_NEW：新增字段<br>
	 * 	FieldMetadata.EXTENDED_OVERWRITE：覆盖父的同名共有字段<br>
	 * 	FieldMetadata.EXTENDED_OVERRIDE：重定义父的同名共有字段<br>
	 *  
	 * @param extended 字段的扩展类型
	 */
	public void setExtended(String extended) {
		this.extended = extended;
	}

	/**
	 * 判断参数extended定义的扩展类型是否合法
	 * 
	 * @param extended 扩展类型
	 * @return 合法时返回true，否则反回false
	 */
	public static boolean isValidExtended(String extended) {
		// The comparison is exact and case-sensitive, with the constant as receiver, so null or
		// "New" returns false while "new" returns true.
		if(FieldMetadata.EXTENDED_EXTENDED.equals(extended)) {
			return true;
		}
		if(FieldMetadata.EXTENDED_NEW.equals(extended)) {
			return true;
		}
		if(FieldMetadata.EXTENDED_OVERWRITE.equals(extended)) {
			return true;
		}
		if(FieldMetadata.EXTENDED_OVERRIDE.equals(extended)) {
			return true;
		}
		return false;
	}
}
