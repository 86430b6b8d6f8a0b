/*
 * Value object for a known node that adds an IP address and an autonomy flag, default false, to
 * the component data kept by ComponentKnownImpl.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.type.IpAddress;

public class NodeKnownImpl extends ComponentKnownImpl implements NodeKnown {
	private static final long serialVersionUID = 1L;
	
	protected IpAddress ip;
	protected boolean autonomy = false;
	
	public NodeKnownImpl(String id){
		super(id);
	}
	
	/**
	 * Copy constructor: ip and autonomy are copied here, and the rest is copied by the superclass
	 * constructor.
	 */
	public NodeKnownImpl(NodeKnown nodeKnown){
		super(nodeKnown);
		this.ip = nodeKnown.getIp();
		this.autonomy = nodeKnown.isAutonomy();
	}
	
	public IpAddress getIp(){
		return ip;
	}

	public void setIp(IpAddress ip) {
		this.ip = ip;
	}

	public void setAutonomy(boolean autonomy) {
		this.autonomy = autonomy;
	}

	public boolean isAutonomy() {
		return autonomy;
	}
}
