package com.garneza.tsm.base.persistence.support;

import com.garneza.tsm.util.ResourceUriUtils;
import com.garneza.tsm.util.StringFormater;

/**
 * This support class is for operating the original field in resource.
 *
 */
public abstract class OriginalHelper {

	public static final char RESOURCE_PREFIX = ':';

	/**
	 * check the original is local or not.
	 * @param original
	 * @return
	 */
	public static boolean isLocal(String original){
		// A null original counts as local, and so does one that starts with ':', which holds a
		// local resource id.
		if(original == null || original.charAt(0) == RESOURCE_PREFIX) return true;
		return false;
	}

	public static String joinNodeId(String nodeId, String original){
		// A local original is dropped and only the node id forms the uri. A remote one gets "/" +
		// nodeId in front, so node "n1" with "/x/y" gives "/n1/x/y".
		if(original == null || original.charAt(0) == RESOURCE_PREFIX) return ResourceUriUtils.make(new String[]{nodeId});
		return StringFormater.format("{}{}{}", '/', nodeId, original);
	}
	
	/**
	 * Assemble an original uri by a array of route path.
	 * @param routes
	 * @return
	 */
	public static String assembleUri(String[] routes){
		return ResourceUriUtils.make(routes);
	}
	
	public static String[] disassembleUri(String original){
		return ResourceUriUtils.split(original);
	}
	
	/**
	 * make an original by resource id.
	 * @param resourceId
	 * @return
	 */
	public static String makeOriginal(String resourceId){
		if(resourceId == null) return null;
		// A char plus a String concatenates, so "abc" gives ":abc". getResourceId reverses this.
		return RESOURCE_PREFIX + resourceId;
	}

	/**
	 * return a resource id by original.
	 * the first char is ':' that means local resource.
	 * @param original
	 * @return
	 */
	public static String getResourceId(String original){
		// A remote or null original has no local resource id, so it yields null.
		if(original == null || original.charAt(0) != RESOURCE_PREFIX) return null;		
		return original.substring(1);			
	}

}
