package com.garneza.tsm.base.persistence.support;

import java.util.List;

/**
 * Resolves resource names from a type and an id, either one at a time or as a batch of a single
 * type.
 */
public interface ResourceHandlerService {

	public String[] getSupportedResourceTypes();

	public String getResourceName(String resourceType, String resourceId);

	/**
	 * assuming that They have same resource type.
	 * @param resourceType
	 * @param resourceIds
	 * @return
	 */
	public List<String> getResourceNames(String resourceType, List<String> resourceIds);

}
