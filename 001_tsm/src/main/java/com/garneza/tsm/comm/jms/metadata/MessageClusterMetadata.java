/*
 * Holds a cluster: how its members are combined, given as a ClusterType, and the names of its
 * member connectors in order. The type starts as SEQUENCE_EQUALIZER_BACKUP. Both setters reject
 * null, and the connector list starts empty.
 */
package com.garneza.tsm.comm.jms.metadata;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class MessageClusterMetadata implements Serializable{

	private static final long serialVersionUID = 1L;
	private ClusterType type = ClusterType.SEQUENCE_EQUALIZER_BACKUP;
	private List<String> connectors = new LinkedList<String>();
	
	public ClusterType getType() {
		return type;
	}

	public void setType(ClusterType type) {
		Validate.notNull(type, "type is null!");
		this.type = type;
	}

	public List<String> getConnectors() {
		return connectors;
	}

	public void setConnectors(List<String> connectors) {
		Validate.notNull(connectors, "connectors is null!");
		this.connectors = connectors;
	}

}
