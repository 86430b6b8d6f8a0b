/*
 * Holds a copy of a node's attributes together with a lease: each lease() call moves the expiry to
 * now plus keepaliveTimeout, and isExpired reports true once that moment is reached. The route
 * array lists the hops to the node, and the proxy matches its last element against a node id. Both
 * constructors lease at once, so a new object starts unexpired.
 */
package com.garneza.tsm.node.rmi;

import com.garneza.tsm.node.NodeKnown;
import com.garneza.tsm.node.NodeKnownImpl;
import com.garneza.tsm.node.NodeStatusMap;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class NodeStatusObject extends NodeKnownImpl implements NodeStatus {
	private static final long serialVersionUID = 1L;
	/** Node status map */
	protected NodeStatusMap nodeStatusMap;
	/** Timeout(millisecond) for update keepalive */
	protected long keepaliveTimeout;
	/**Expiration time */
	protected long expirationTime;
	/** The route path to target */
	protected String[] route;
	/** Service interfaces */
	private Set<String> serviceInterfaces = new HashSet<String>();

	public NodeStatusObject(NodeKnown nodeKnown, String[] route,long keepaliveTimeout) {
		super(nodeKnown.getId());
		Validate.notNull(route, "route is null!");
		// keepaliveTimeout is in milliseconds and must be at least 1000, so every lease lasts at
		// least one second.
		Validate.isTrue(keepaliveTimeout >= 1000, "keepaliveTimeout is less than 1000 ms!");
		// Set node's attributes
		setName(nodeKnown.getName());
		setType(nodeKnown.getType());
		setVersion(nodeKnown.getVersion());
		setRemoteVisible(nodeKnown.isRemoteVisible());
		setRemoteControlable(nodeKnown.isRemoteControlable());
		setIp(nodeKnown.getIp());
		setAutonomy(nodeKnown.isAutonomy());
		// Intialize field
		this.keepaliveTimeout = keepaliveTimeout;
		this.route = route;
		// Lease this time
		lease();
	}

	/**
	 * Shadow of other status object;
	 * */
	public NodeStatusObject(NodeStatusObject nodeStatusObject) {
		super(nodeStatusObject.getId());
		// Set node's attributes
		setName(nodeStatusObject.getName());
		setType(nodeStatusObject.getType());
		setVersion(nodeStatusObject.getVersion());
		setRemoteVisible(nodeStatusObject.isRemoteVisible());
		setRemoteControlable(nodeStatusObject.isRemoteControlable());
		setIp(nodeStatusObject.getIp());
		setAutonomy(nodeStatusObject.isAutonomy());
		// Intialize field
		this.keepaliveTimeout = nodeStatusObject.getKeepaliveTimeout();
		// The copy shares the source's route array rather than cloning it, starts with a null
		// status map and an empty interface set, and gets a fresh lease instead of the source's
		// expiry.
		this.route = nodeStatusObject.getRoute();
		// Lease this time
		lease();
	}

	/**
	 * Initialize Route;
	 * 
	 * @param uri
	 *            The uri path.
	 * 
	 * */
	protected void initializeRoute(String uri) {
		// Drops the first character, expected to be a slash, then splits on '/': "/a/b" becomes
		// {"a", "b"}; an empty uri makes substring throw.
		String tmpUri = uri.substring(1);
		route = tmpUri.split("/");
	}

	@Override
	public NodeStatusMap getStatusMap() {
		return nodeStatusMap;
	}
	
	public void setNodeStatusMap(NodeStatusMap nodeStatusMap) {
		this.nodeStatusMap = nodeStatusMap;
	}

	@Override
	public boolean isExpired() {
		// The check is inclusive: at exactly expirationTime the status already counts as expired.
		if (System.currentTimeMillis() >= expirationTime) {
			return true;
		}
		return false;
	}

	@Override
	public long getKeepaliveTimeout() {
		return keepaliveTimeout;
	}
	
	@Override
	public void lease() {
		// With keepaliveTimeout 5000 and a lease at time T ms, isExpired stays false until T+5000.
		this.expirationTime = System.currentTimeMillis() + keepaliveTimeout;
	}
	
	@Override
	public String[] getRoute() {
		return route;
	}

	public Set<String> getServiceInterfaces() {
		return serviceInterfaces;
	}

	public void setServiceInterfaces(Set<String> serviceInterfaces) {
		// A null set is swapped for an empty one, so getServiceInterfaces never returns null.
		if (serviceInterfaces == null) {
			serviceInterfaces = new HashSet<String>();
		}
		this.serviceInterfaces = serviceInterfaces;
	}
}
