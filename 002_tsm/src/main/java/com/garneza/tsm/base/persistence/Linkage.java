/*
 * Generic directed link between two resources, and itself a Resource. The source and destination
 * are many-to-one references stored in the SRC_ID and DST_ID columns. As a mapped superclass it
 * has no table of its own, so entity subclasses inherit these mappings, and it declares a string
 * discriminator column named linkType. The getters and setters only read and assign these fields.
 */
package com.garneza.tsm.base.persistence;

import java.io.Serializable;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

/**
 * 链接基类，注意@Entity并没在此处给出，因继承关系，子类还需维持良好的子类的@Entity<br>
 * 此处：<br>
 * @ManyToOne代表多向一的表关联关系<br>
 */
@MappedSuperclass
@DiscriminatorColumn(name = "linkType", discriminatorType = DiscriminatorType.STRING)
public class Linkage<E extends Resource, T extends Resource> extends Resource implements LinkageAware<E, T>, Serializable {

	private static final long serialVersionUID = 1L;

	/** 源资源 */
	@ManyToOne
	@JoinColumn(name = "SRC_ID")
	private E sourceResource;

	/** 目的资源 */
	@ManyToOne
	@JoinColumn(name = "DST_ID")
	private T destinationResource;

	@Override
	public E getSourceResource() {
		return sourceResource;
	}

	@Override
	public void setSourceResource(E resource) {
		this.sourceResource = resource;
	}

	@Override
	public T getDestinationResource() {
		return destinationResource;
	}

	@Override
	public void setDestinationResource(T resource) {
		this.destinationResource = resource;
	}
}
