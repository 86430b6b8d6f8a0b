/*
 * Identifies another resource by type, id and name. As a mapped superclass it adds the RES_TYPE,
 * RES_ID and RES_NAME columns to the entity that inherits it.
 */
package com.garneza.tsm.base.persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang.Validate;

/**
 * 资源句柄
 */
@MappedSuperclass
public class ResourceHandler implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 索引-资源模型对象描述，如管引、主动防御等 */
	@Column(name = "RES_TYPE", length = 256, nullable = false)
	private String resourceType;

	/** 索引-资源模型对象ID，如管引、主动防御等对象ID */
	@Column(name = "RES_ID", length = 24, nullable = false)
	private String resourceId;

	/** 索引-资源模型对象名称，如管引、主动防御等对象Name */
	@Column(name = "RES_NAME", length = 128)
	private String resourceName;

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		// Validate.notEmpty throws IllegalArgumentException with this message for a null or empty
		// string, so the field keeps its old value.
		Validate.notEmpty(resourceType, "resourceType is empty!");
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		Validate.notEmpty(resourceId, "resourceId is empty!");
		this.resourceId = resourceId;

	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		// Although RES_NAME is nullable, this setter still rejects a null or empty name. A null
		// name can only come from the field's default or from loading, since the mapping is on the
		// fields.
		Validate.notEmpty(resourceName, "resourceName is empty!");
		this.resourceName = resourceName;
	}
}
