/*
 * Abstract resource that can sit in a tree of groups. The parent reference and the children set
 * both map to the PARENT_ID column, and removing a group cascades to its children, which load
 * lazily. The setters only assign fields; neither one updates the other side of the link.
 */
package com.garneza.tsm.base.persistence;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * 即提供分组功能的基类
 */
public abstract class Group extends Resource implements GroupAware {

	private static final long serialVersionUID = 1L;

	/** 上级分组父对象 */
	@ManyToOne
	@JoinColumn(name = "PARENT_ID")
	private GroupAware parent;

	/** 下级分组列表 */
	@OneToMany(cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
	@JoinColumn(name = "PARENT_ID")
	private Set<GroupAware> children = new HashSet<GroupAware>();

	@Override
	public Set<GroupAware> getChildren() {
		return children;
	}

	@Override
	public GroupAware getParent() {
		return parent;
	}

	@Override
	public void setChildren(Set<GroupAware> children) {
		// A null set is replaced by an empty HashSet, so getChildren never returns null after this
		// call.
		if (null == children) {
			this.children = new HashSet<GroupAware>();
		} else {
			this.children = children;
		}
	}

	@Override
	public void setParent(GroupAware parent) {
		this.parent = parent;
	}
}
