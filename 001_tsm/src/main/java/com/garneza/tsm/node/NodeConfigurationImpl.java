/*
 * A mutable node configuration: identity fields, address, autonomy flag, its own segments, flows,
 * component configurations keyed by string, and child node configurations. Fields start with
 * placeholder defaults and empty collections, and can be seeded from a ComponentKnown or a
 * NodeSkeleton. getNodeSkeleton goes the other way: it strips segments and reduces each component
 * to its known identity, recursively through the child nodes.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.type.IpAddress;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * 节点配置接口定义实现
 */
public class NodeConfigurationImpl implements NodeConfiguration {
	private static final long serialVersionUID = 1L;

	/**
	 * Placeholder values, used until a constructor or setter replaces them.
	 */
	protected String id = "N/A";

	protected String name = "N/A";

	protected String type = "N/A";

	protected String version = "1.0";

	protected boolean remoteVisible = true;

	protected boolean remoteControlable = true;
	
	protected IpAddress ip = IpAddress.IPV4_LOCALHOST;
	
	protected boolean autonomy = false;
	
	protected List<SegmentConfiguration> segments = new LinkedList<SegmentConfiguration>();
	protected List<FlowConfiguration> flows = new LinkedList<FlowConfiguration>();
	protected Map<String, ComponentConfiguration> components = new HashMap<String, ComponentConfiguration>();
	protected List<NodeConfiguration> childNodes = new LinkedList<NodeConfiguration>();
	
	public NodeConfigurationImpl(){}
	
	public NodeConfigurationImpl(ComponentKnown compKnown){
		Validate.notNull(compKnown, "compKnown is null!");
		this.id = compKnown.getId();
		this.name = compKnown.getName();
		this.type = compKnown.getType();
		this.version = compKnown.getVersion();
		this.remoteVisible = compKnown.isRemoteVisible();
		this.remoteControlable = compKnown.isRemoteControlable();
	}
	
	/**
	 * Copies identity through the ComponentKnown constructor, then copies address, autonomy and
	 * flows. Components and child nodes stay empty.
	 */
	public NodeConfigurationImpl(NodeSkeleton skeleton){
		this((ComponentKnown)skeleton);
		this.ip = skeleton.getIp();
		this.autonomy = skeleton.isAutonomy();
		this.flows = skeleton.getFlows();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public boolean isRemoteControlable() {
		return remoteControlable;
	}

	public boolean isRemoteVisible() {
		return remoteVisible;
	}

	/**
	 * Each string setter throws IllegalArgumentException on null or empty input, and the
	 * collection setters do so on null. Collections are stored as given, not copied.
	 */
	public void setId(String id) {
		Validate.notEmpty(id, "id is emtpy!");
		this.id = id;
	}

	public void setName(String name) {
		Validate.notEmpty(name, "name is empty!");
		this.name = name;
	}

	public void setType(String type) {
		Validate.notEmpty(type, "type is emtpy!");
		this.type = type;
	}

	public void setVersion(String version) {
		Validate.notEmpty(version, "version is empty!");
		this.version = version;
	}

	public void setRemoteVisible(boolean remoteVisible) {
		this.remoteVisible = remoteVisible;
	}

	public void setRemoteControlable(boolean remoteControlable) {
		this.remoteControlable = remoteControlable;
	}

	@Override
	public IpAddress getIp() {
		return ip;
	}

	public void setIp(IpAddress ip) {
		Validate.notNull(ip);
		this.ip = ip;
	}

	@Override
	public boolean isAutonomy() {
		return autonomy;
	}

	public void setAutonomy(boolean autonomy) {
		this.autonomy = autonomy;
	}

	@Override
	public List<SegmentConfiguration> getSegments() {
		return segments;
	}

	@Override
	public void setSegments(List<SegmentConfiguration> segments) {
		Validate.notNull(segments);
		this.segments = segments;
	}

	@Override
	public List<NodeConfiguration> getChildNodes() {
		return childNodes;
	}

	@Override
	public void setChildNodes(List<NodeConfiguration> childNodes) {
		Validate.notNull(childNodes);
		this.childNodes = childNodes;
	}

	@Override
	public Map<String, ComponentConfiguration> getComponents() {
		return components;
	}

	@Override
	public List<FlowConfiguration> getFlows() {
		return flows;
	}
	
	public void setFlows(List<FlowConfiguration> flows){
		Validate.notNull(flows);
		this.flows = flows;
	}

	public void setComponents(Map<String, ComponentConfiguration> components) {
		Validate.notNull(components);
		this.components = components;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares segments, flows, components and child
	 * nodes with this object. Give a clone new collections through the setters before changing
	 * them.
	 */
	@Override
	public Object clone(){
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public NodeSkeleton getNodeSkeleton() {
		// Segments are not carried into the skeleton; the flows list is passed as is.
		NodeSkeletonImpl skeleton = new NodeSkeletonImpl(this);
		skeleton.setIp(ip);
		skeleton.setAutonomy(autonomy);
		skeleton.setFlows(flows);
		skeleton.setComponents(getComponentSkeletons());
		skeleton.setChildNodes(getChildNodeSkeletons());
		return skeleton;
	}
	
	protected Map<String, ComponentKnown> getComponentSkeletons(){
		Map<String, ComponentKnown> skeletons = new HashMap<String, ComponentKnown>();
		for(Map.Entry<String, ComponentConfiguration> entry : components.entrySet()){
			// Keys are kept, and each value becomes a ComponentKnownImpl of that configuration,
			// e.g. {"c1": cfg} maps to {"c1": ComponentKnownImpl(cfg)}.
			skeletons.put(entry.getKey(), new ComponentKnownImpl(entry.getValue()));
		}
		return skeletons;
	}
	
	protected List<NodeSkeleton> getChildNodeSkeletons(){
		List<NodeSkeleton> skeletons = new LinkedList<NodeSkeleton>();
		for(NodeConfiguration childNode : childNodes){
			// Each child builds its own skeleton, so the whole child tree is converted, and list
			// order is kept.
			skeletons.add(childNode.getNodeSkeleton());
		}
		return skeletons;
	}
}
