/*
 * Hibernate identifier generator that ignores the session and entity and returns a fresh
 * compressed UUID from UUIDUtils for each insert, without touching any resource uri.
 */
package com.garneza.tsm.base.persistence.support;

import com.garneza.tsm.util.UUIDUtils;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * Simple uuid generator.
 * 
 * @see UUIDUtils
 * @see ResourceUUIDGenerator
 * 
 */
public class UUIDGenerator implements IdentifierGenerator{

	public Serializable generate(SessionImplementor session, Object object)
			throws HibernateException {
		return UUIDUtils.compressedUUID();
	}

}
