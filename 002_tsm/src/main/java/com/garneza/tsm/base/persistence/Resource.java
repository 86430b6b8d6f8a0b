package com.garneza.tsm.base.persistence;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.GenericGenerator;

/**
 * 资源基类
 * <p>
 * Common columns of every persistent resource: identity, naming, ordering, type, lock, origin,
 * external ids and note ({@link ResourceAware}), plus the life fields ({@link LifeAware}). The id
 * (column RES_ID) is made on insert by {@link com.garneza.tsm.base.persistence.support.ResourceUUIDGenerator}, which keeps
 * an id already set, appends the id to the uri and fills the created and modified fields. A
 * resource counts as deleted once it has a deleted time: deletion only marks it.
 */
@MappedSuperclass
public abstract class Resource implements ResourceAware, Serializable {

	private static final long serialVersionUID = 1L;

	/** 资源ID */
	@Id
	@GeneratedValue(generator = "resourceUUID")
	@GenericGenerator(name = "resourceUUID", strategy = "com.garneza.tsm.base.persistence.support.ResourceUUIDGenerator")
	@Column(name = "RES_ID", length = 24)
	private String id;

	/** 名称 */
	@Column(name = "RES_NAME", length = 256)
	private String name;

	/** 别名 */
	@Column(name = "RES_ALIAS", length = 256)
	private String alias;

	/** 排序 */
	@Column(name = "RES_ORDINAL")
	private int ordinal;

	/** 关键字 */
	@Column(name = "RES_KEYWORDS", length = 256)
	private String keywords;

	/** 资源URI, the ids from the root down to this resource, e.g. "/parentId/id" */
	@Column(name = "RES_URI", length = 1024)
	private String uri;

	/** 资源类型, e.g. "/Node" */
	@Column(name = "RES_TYPE", length = 256)
	private String resourceType;

	/** 锁定状态 */
	@Column(name = "RES_LOCKED")
	private boolean locked;

	/** 原始信息, see OriginalHelper */
	@Column(name = "RES_ORIGINAL", length = 1024)
	private String original;

	/** 外部标识, see ExternalIdHelper */
	@Column(name = "RES_EXT_ID", length = 512)
	private String externalId;

	/** 备注 */
	@Column(name = "RES_NOTE", length = 1024)
	private String note;

	/** 创建时间 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATED_TIME")
	private Date createdTime;

	/** 最后修改时间 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "LAST_MODIFIED_TIME")
	private Date lastModifiedTime;

	/** 删除时间, null while the resource is not deleted */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "DELETED_TIME")
	private Date deletedTime;

	/** 创建人, see LifeFiller */
	@Column(name = "CREATOR", length = 256)
	private String creator;

	/** 最后修改人 */
	@Column(name = "LAST_MODIFIER", length = 256)
	private String lastModifier;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public String getKeywords() {
		return keywords;
	}

	@Override
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public String getResourceType() {
		return resourceType;
	}

	@Override
	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public String getOriginal() {
		return original;
	}

	@Override
	public void setOriginal(String original) {
		this.original = original;
	}

	@Override
	public String getExternalId() {
		return externalId;
	}

	@Override
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	@Override
	public String getNote() {
		return note;
	}

	@Override
	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public Date getCreatedTime() {
		return createdTime;
	}

	@Override
	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	@Override
	public Date getLastModifiedTime() {
		return lastModifiedTime;
	}

	@Override
	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	@Override
	public Date getDeletedTime() {
		return deletedTime;
	}

	/**
	 * A non-null time marks the resource deleted, null restores it.
	 */
	@Override
	public void setDeletedTime(Date deletedTime) {
		this.deletedTime = deletedTime;
	}

	/**
	 * True when the resource has a deleted time.
	 */
	@Override
	public boolean isDeleted() {
		return deletedTime != null;
	}

	@Override
	public String getCreator() {
		return creator;
	}

	@Override
	public void setCreator(String creator) {
		this.creator = creator;
	}

	@Override
	public String getLastModifier() {
		return lastModifier;
	}

	@Override
	public void setLastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
	}
}
