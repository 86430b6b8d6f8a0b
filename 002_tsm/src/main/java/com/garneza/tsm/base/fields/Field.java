package com.garneza.tsm.base.fields;

import java.io.Serializable;

/**
 * One field definition with its 13 properties. A new field is visible, nullable and persistent,
 * is not a key, has code 0 and length 0, and all its texts are null; the formaters leave out
 * attributes that equal these starting values.
 */
public class Field implements FieldAware, Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** 字段数字码 */
	private int code;
	/** 字段英文名称 */
	private String name;
	/** 字段别名 */
	private String alias;
	/** 字段类型 */
	private String type;
	/** 字段持久化类型 */
	private String persistenceType;
	/** 字段描述 */
	private String description;
	/** 字段是否可见 */
	private boolean visible = true;
	/** 字段是否是关键字 */
	private boolean key;
	/** 字段是否可以为空 */
	private boolean nullable = true;
	/** 字段长度 */
	private int length;
	/** 字段默认值 */
	private String defaultValue;
	/** 字段是否需持久化 */
	private boolean persistence = true;
	/** 字段值 */
	private String value;

	@Override
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getPersistenceType() {
		return persistenceType;
	}

	public void setPersistenceType(String persistenceType) {
		this.persistenceType = persistenceType;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	@Override
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public boolean isPersistence() {
		return persistence;
	}

	public void setPersistence(boolean persistence) {
		this.persistence = persistence;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A shallow copy: the copy shares the String values, which are immutable.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Copies the properties of field into this one, except the code and the name: they identify
	 * this field's place in its field set, so an overwritten field keeps them. (A conflict field's
	 * definition is copied into the next free custom field, which is then moved by its own name.)
	 * 
	 * @param field the field to copy from
	 */
	public void copy(Field field) {
		setAlias(field.getAlias());
		setType(field.getType());
		setPersistenceType(field.getPersistenceType());
		setDescription(field.getDescription());
		setVisible(field.isVisible());
		setKey(field.isKey());
		setNullable(field.isNullable());
		setLength(field.getLength());
		setDefaultValue(field.getDefaultValue());
		setPersistence(field.isPersistence());
		setValue(field.getValue());
	}
}
