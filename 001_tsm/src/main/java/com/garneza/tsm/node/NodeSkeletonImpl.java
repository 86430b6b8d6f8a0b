/*
 * Mutable description of a node: its identity and remote-access flags, network address, owning
 * daemon id, and its flows, components keyed by string and child nodes. Scalar fields start from
 * fixed defaults. The three collections start empty and the getters hand them out live, so callers
 * change them in place. Equality and hash depend only on id.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.type.IpAddress;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class NodeSkeletonImpl implements NodeSkeleton {
	private static final long serialVersionUID = 1L;
	
	protected String id = "N/A";
	protected String name = "N/A";
	protected String type = "N/A";
	protected String version = "1.0";
	protected boolean remoteVisible = true;
	protected boolean remoteControlable = true;
	/**
	 * Stays at this default until setIp is called; the ComponentKnown constructor does not set it,
	 * and daemonId stays null.
	 */
	protected IpAddress ip = IpAddress.IPV4_LOCALHOST;
	protected String daemonId;
    protected boolean autonomy = false;
    
	protected List<FlowConfiguration> flows = new LinkedList<FlowConfiguration>();
	protected Map<String, ComponentKnown> components = new HashMap<String, ComponentKnown>();
	protected List<NodeSkeleton> childNodes = new LinkedList<NodeSkeleton>();
	
	public NodeSkeletonImpl(){
	}
	
	/**
	 * Copies only the six descriptive fields from compKnown; ip, daemonId, autonomy and the
	 * collections keep their defaults. A null compKnown throws IllegalArgumentException.
	 */
	public NodeSkeletonImpl(ComponentKnown compKnown){
		Validate.notNull(compKnown, "compKnown is null!");
		this.id = compKnown.getId();
		this.name = compKnown.getName();
		this.type = compKnown.getType();
		this.version = compKnown.getVersion();
		this.remoteVisible = compKnown.isRemoteVisible();
		this.remoteControlable = compKnown.isRemoteControlable();
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isRemoteVisible() {
		return remoteVisible;
	}

	public void setRemoteVisible(boolean remoteVisible) {
		this.remoteVisible = remoteVisible;
	}

	public boolean isRemoteControlable() {
		return remoteControlable;
	}

	public void setRemoteControlable(boolean remoteControlable) {
		this.remoteControlable = remoteControlable;
	}

	public IpAddress getIp() {
		return ip;
	}

	public void setIp(IpAddress ip) {
		this.ip = ip;
	}
	
	public String getDaemonId() {
		return daemonId;
	}

	public void setDaemonId(String daemonId) {
		this.daemonId = daemonId;
	}

	public boolean isAutonomy() {
		return autonomy;
	}

	public void setAutonomy(boolean autonomy) {
		this.autonomy = autonomy;
	}

	public List<FlowConfiguration> getFlows() {
		return flows;
	}
	
	/**
	 * Rejects null but keeps the caller's list itself rather than a copy, so later changes to that
	 * list show through getFlows.
	 */
	public void setFlows(List<FlowConfiguration> flows) {
		Validate.notNull(flows);
		this.flows = flows;
	}

	public Map<String, ComponentKnown> getComponents() {
		return components;
	}
	
	/**
	 * Same rule as setFlows: null is rejected and the given map is kept, not copied.
	 */
	public void setComponents(Map<String, ComponentKnown> components) {
		Validate.notNull(components);
		this.components = components;
	}
	
    public List<NodeSkeleton> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<NodeSkeleton> childNodes){
    	Validate.notNull(childNodes);
        this.childNodes = childNodes;
    }
    
    /**
     * Object.clone makes a shallow copy, so the clone shares the flows, components and childNodes
     * collections with this node. The class is Cloneable through NodeSkeleton, so Object.clone
     * does not throw here and the null branch is not reached.
     */
    public Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
    }
    
    /**
     * Any NodeSkeleton implementation with the same id is equal, whatever its other fields hold;
     * if id has been set to null, this throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
    	if(!(obj instanceof NodeSkeleton)){
    		return false;
    	}
    	NodeSkeleton skeleton = (NodeSkeleton)obj;
    	return id.equals(skeleton.getId());
    }
    
    /**
     * Uses id alone, matching equals, so a node stored in a HashSet or as a HashMap key must not
     * change its id while stored.
     */
    @Override
    public int hashCode() {
    	return id.hashCode();
    }
}
