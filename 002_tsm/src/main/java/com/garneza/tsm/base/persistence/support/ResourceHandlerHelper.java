package com.garneza.tsm.base.persistence.support;

import com.garneza.tsm.base.persistence.ResourceHandler;
import com.garneza.tsm.util.StringFormater;

/**
 * This is a helper for persistence resource handler field.
 * The resource handler records the identity information of the 
 * resource in the format TYPE:ID:NAME.
 * @see ResourceHandler
 *
 */
public abstract class ResourceHandlerHelper {

	public static final String SEPARATOR = ":";
	public static final char SEPARATOR_CHAR = ':';

	/**
	 * Disassemble the string to a resource handler.
	 * @param reference the format is TYPE:ID:NAME
	 * @return
	 */
	public static ResourceHandler disassemble(String reference){
		// split treats ":" as a regex with no special meaning, so it cuts at every colon. Trailing
		// empty strings are dropped, so "T:I:" gives two segments and is rejected, while "T::N"
		// keeps an empty id.
		String[] segment = reference.split(SEPARATOR);
		if(segment != null && segment.length == 3){
			ResourceHandler handler = new ResourceHandler();
			handler.setResourceType(segment[0]);
			handler.setResourceId(segment[1]);
			handler.setResourceName(segment[2]);
			return handler;
		}
		throw new IllegalArgumentException("Invalid resource handler reference!");
	}

	/**
	 * assemble an string array to the handler string.
	 * if any string in the array contains ':' char, the IllegalArgumentException will
	 * be thrown.
	 * @param segments
	 * @return
	 */
	private static String assemble(String[] segments){
		// Colons are rejected, not escaped, because disassemble splits at every ':' and could not
		// rebuild a segment that contained one. A null segment throws NullPointerException at
		// indexOf.
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<segments.length; ++i){
			if(i != 0) sb.append(SEPARATOR);
			int inx = segments[i].indexOf(SEPARATOR_CHAR);
			if(inx != -1) throw new IllegalArgumentException(
					StringFormater.format("String \"{}\" in array {} has invalid char '{}'!", 
							segments[i], i, SEPARATOR_CHAR));
			sb.append(segments[i]);
		}
		return sb.toString();
	}

	/**
	 * assemble the handler string from type, id and name.
	 * @param resourceType
	 * @param resourceId
	 * @param resourceName
	 * @return
	 */
	public static String assemble(String resourceType, String resourceId, String resourceName){
		return assemble(new String[]{resourceType, resourceId, resourceName});
	}
	
	/**
	 * assemble the handler string using string array.
	 * if any string in the array contains ':' char, the IllegalArgumentException will
	 * be thrown.
	 * @param handler
	 * @return
	 */
	public static String assemble(ResourceHandler handler){
		return assemble(new String[]{handler.getResourceType(), handler.getResourceId(), 
				handler.getResourceName()});
	}
	
}
