/*
 * Matches an IP address only if it compares equal to some member of a set of addresses.
 */
package com.garneza.tsm.base.type.range;

import com.garneza.tsm.base.type.IpAddress;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class IpCollectionRange implements IpAddressRangable, Serializable {

	private static final long serialVersionUID = 1L;

	public boolean inRange(IpAddress ip) {
		// Scans linearly with compareTo instead of Set.contains, so a match depends on compareTo
		// returning 0; an empty set matches nothing.
		for (IpAddress ipAddress : ipCollection) {
			if (ip.compareTo(ipAddress) == 0) {
				return true;	
			}
		}

		return false;
	}

	private Set<IpAddress> ipCollection = new HashSet<IpAddress>();

	public Set<IpAddress> getIpCollection() {
		return ipCollection;
	}

	/**
	 * A null argument is replaced by a new empty set. Otherwise the caller's set itself is stored,
	 * so later changes to it affect matching.
	 */
	public void setIpCollection(Set<IpAddress> ipCollection) {
		if (ipCollection == null)
			ipCollection = new HashSet<IpAddress>();
		this.ipCollection = ipCollection;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		
		for (IpAddress ipAddress : ipCollection) {
			if(!first){
				sb.append(",");
			}
			
			sb.append(ipAddress.toAbbreviationFormat());
			first = false;
		}
		
		return sb.toString();
	}
}
