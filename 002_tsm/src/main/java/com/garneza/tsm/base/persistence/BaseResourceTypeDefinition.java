package com.garneza.tsm.base.persistence;

/**
 * 资源类型统一定义基类
 */
public abstract class BaseResourceTypeDefinition {

	// 对象类型，用于标识基本对象
	public static final String TYPE_RESOURCE = "/";
	// 对象类型，用于标识组
	public static final String TYPE_GROUP = TYPE_RESOURCE + "Grp";
	// 对象类型，用于标识链接
	public static final String TYPE_LINK = TYPE_RESOURCE + "Lnk";
	// 对象类型，用于标识版本化管理对象
	public static final String TYPE_VERSIONABLE = TYPE_RESOURCE + "Ver";
}
