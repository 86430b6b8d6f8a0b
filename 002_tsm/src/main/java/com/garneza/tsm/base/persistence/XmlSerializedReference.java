/*
 * Resource that holds another object as serialized XML text together with a short type label. The
 * XML goes into a non-null LOB column named XML, handled as a String through Hibernate's
 * StringClobType. The label goes into the non-null REF_TYPE column, which holds at most 32
 * characters.
 */
package com.garneza.tsm.base.persistence;

import javax.persistence.Column;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;

/**
 * 引用对象
 */
@MappedSuperclass
public class XmlSerializedReference extends Resource implements XmlSerializedReferenceAware {
	private static final long serialVersionUID = 1L;

	/** 引用对象的类型 */
	@Column(name = "REF_TYPE", nullable = false, length = 32)
	private String referencedType;

	/** 关联到的XML数据 */
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "XML", nullable = false)
	private String serializedXml;

	public String getReferencedType() {
		return referencedType;
	}

	public void setReferencedType(String referencedType) {
		this.referencedType = referencedType;
	}

	public String getSerializedXml() {
		return serializedXml;
	}

	public void setSerializedXml(String serializedXml) {
		this.serializedXml = serializedXml;
	}

}
