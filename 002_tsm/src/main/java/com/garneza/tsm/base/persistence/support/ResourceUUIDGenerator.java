package com.garneza.tsm.base.persistence.support;

import com.garneza.tsm.base.persistence.ResourceAware;
import com.garneza.tsm.util.ResourceUriUtils;
import com.garneza.tsm.util.UUIDUtils;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * If a resource object has been implemented ResourceAware interface,
 * the uri of method {@link ResourceAware#getUri()} will be updated 
 * according to it id. 
 * If the id is null, the System will create a unique id.
 * @see LifeFiller
 * @see ResourceAware
 * @see UUIDUtils
 * @see UUIDGenerator
 * 
 */
public class ResourceUUIDGenerator implements IdentifierGenerator{

	/**
	 * Hibernate calls this for each new entity and uses the returned value as its identifier.
	 */
	public Serializable generate(SessionImplementor session, Object object)
			throws HibernateException {
		if(object instanceof ResourceAware){
			ResourceAware resource = (ResourceAware) object;
			String uuid = resource.getId();
			String uri;
			// A newly generated id is always appended to the uri. An existing id is appended only
			// when the uri does not already end with it, so calling this again leaves the uri
			// unchanged.
			if(uuid == null){
				uuid = UUIDUtils.compressedUUID();
				uri = ResourceUriUtils.make(resource.getUri(), uuid);				
			}else{
				uri = this.makeUri(resource.getUri(), uuid);
			}
			resource.setUri(uri);
			// Filling here sets the creation time and creator at insert time for every
			// ResourceAware entity.
			LifeFiller.fill(resource);
			return uuid;
		}
		// Objects that are not ResourceAware just get a fresh id, with no uri or life-field
		// handling.
		return UUIDUtils.compressedUUID();
	}
	
	protected String makeUri(String uri, String uuid){
		if(uri != null){
			String[] segments = ResourceUriUtils.split(uri);
			if(segments.length > 0 && segments[segments.length - 1].equals(uuid)) return uri;
		}
		return ResourceUriUtils.make(uri, uuid);
	}

}
