/*
 * Node attributes extended with a lease-based expiry, a keepalive timeout and the route of hops
 * that reaches the node.
 */
package com.garneza.tsm.node.rmi;

import com.garneza.tsm.node.NodeKnown;
import com.garneza.tsm.node.NodeStatusMap;

public interface NodeStatus extends NodeKnown {

	public boolean isExpired();
	
	public long getKeepaliveTimeout();
	
	public void lease();
	
	public String[] getRoute();
	
	public NodeStatusMap getStatusMap();
}
