package com.garneza.tsm.base.persistence.support;

import com.garneza.tsm.util.MapEntry;

/**
 * external id is used to relate to another system.
 *
 */
public abstract class ExternalIdHelper {
	
	/**
	 * assemble an array of external id to a string.
	 * @param externalIds
	 * @return
	 */
	public static String assemble(MapEntry<String,String>[] externalIds){		
		// Pairs are written as name:value and joined by commas, so {a→1, b→2} gives "a:1,b:2" and
		// an empty array gives "".
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<externalIds.length; ++i){
			if(i != 0) sb.append(',');
			sb.append(externalIds[i].getName());
			sb.append(':');
			sb.append(externalIds[i].getValue());
		}
		return sb.toString();
	}

	/**
	 * disassemble string to an array of external id.
	 * @param externalId
	 * @return
	 */
	public static MapEntry<String,String>[] disassemble(String externalId){		
		// Each comma-separated piece becomes one entry, in the same order as in the string.
		String[] externalIds = externalId.split(",");
		@SuppressWarnings("unchecked")
		MapEntry<String,String>[] entries = new MapEntry[externalIds.length];
		for(int i=0; i<externalIds.length; ++i){
			// Only the first ':' splits, so "a:b:c" gives name "a" and value "b:c". A piece with
			// no ':' makes index -1, and substring then throws StringIndexOutOfBoundsException.
			int index = externalIds[i].indexOf(':');			
			MapEntry<String, String> entry = new MapEntry<String, String>();
			entry.setName(externalIds[i].substring(0, index));
			entry.setValue(externalIds[i].substring(index + 1));
			entries[i] = entry;
		}
		return entries;
	}
	
}
