/*
 * Abstract node that turns its configured flows into a registry of component proxies and answers
 * configuration queries for itself, its components and its child nodes. initialize walks every
 * flow's component steps depth first, wraps each component in a proxy keyed by id, and hands the
 * flow list and component identities to the skeleton, so setNodeFlows has to come before
 * initialize. The skeleton holds the node's identity and IP, and the getters and setters read and
 * write it. Reading and writing configuration fan out in the same order: the node's own segments,
 * then each proxy, then each child node, recursively. The first failure aborts the whole call.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.util.StringFormater;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNode implements Node {

	private static final Logger logger = LoggerFactory.getLogger(BaseNode.class);
	
	/**
	 * Holder of id, name, type, version, IP, flags, flows and component identities; every identity
	 * getter and setter below goes through it.
	 */
	protected NodeSkeletonImpl skeleton = new NodeSkeletonImpl();
	protected List<NodeFlow> nodeFlows = new LinkedList<>();
	/**
	 * Filled only by initialize; the LinkedHashMap keeps depth-first discovery order, and a
	 * repeated id replaces the earlier proxy but keeps its first position.
	 */
	protected Map<String, NodeComponentProxy> componentProxies = new LinkedHashMap<>(); // flow order
	protected List<Node> childNodes = new LinkedList<>();

	
	/**
	 * A flow with a null or empty step list still adds its configuration but no proxies. Component
	 * skeletons are taken after the loop so they cover every proxy built here.
	 */
	protected void initialize() throws NodeException {
		List<FlowConfiguration> flowsConfiguration = new LinkedList<>();
		
		for(NodeFlow flow : nodeFlows) {
			flowsConfiguration.add(flow.getFlow());
			
			if(flow.getNextComponentSteps() != null && flow.getNextComponentSteps().size() > 0) {
				initializeComponentsProxy(flow.getNextComponentSteps());
			}
		}
		
		skeleton.setFlows(flowsConfiguration);
		skeleton.setComponents(getComponentSkeletons());
	}
	
	/**
	 * Recurses into each component's next steps, so a chain A -> B -> C registers A, B, C in that
	 * order; nested step lists are iterated directly and so must be non-null.
	 */
	protected void initializeComponentsProxy(List<NodeComponentStep> steps) {
		for(NodeComponentStep step : steps) {
			NodeComponent component = step.getComponent();
			
			NodeComponentProxyImpl proxy = new NodeComponentProxyImpl(component);
			
			this.componentProxies.put(proxy.getId(), proxy);
			
			initializeComponentsProxy(component.getNextComponentSteps());
		}
	}
	
	
	/**
	 * Snapshots each proxy's identity into a ComponentKnownImpl; the HashMap result does not keep
	 * the proxy order.
	 */
	protected Map<String, ComponentKnown> getComponentSkeletons() {
		Map<String, ComponentKnown> skeletons = new HashMap<>();
		
		for(Map.Entry<String, NodeComponentProxy> entry : componentProxies.entrySet()) {
			skeletons.put(entry.getKey(), new ComponentKnownImpl(entry.getValue()));
		}
		
		return skeletons;
	}
	
	protected void destroy() throws NodeException
	{
	}

	@Override
	public List<Node> getChildNodes() {
		return this.childNodes;
	}
	
	/**
	 * Starts from the skeleton, then adds registration-time segments, component configurations and
	 * child configurations.
	 */
	@Override
	public NodeConfiguration getRegistConfiguration() throws NodeException {
		NodeConfiguration ret = new NodeConfigurationImpl(this.skeleton);

		ret.setSegments(getRegistSegmentsConfiguration());
		
		Map<String, ComponentConfiguration> componentConfigurations = getRegistComponentsConfiguration();
		ret.setComponents(componentConfigurations);
		
		List<NodeConfiguration> nodeConfigurations = getChildNodesRegistConfiguration();
		ret.setChildNodes(nodeConfigurations);
		
		return ret;
	}
	
	
	protected abstract List<SegmentConfiguration> getRegistSegmentsConfiguration() throws NodeException; 
	
	
	/**
	 * Asks every proxy for its registration configuration, keyed by proxy id. A NodeException is
	 * logged and rethrown unchanged, and any other exception is logged and wrapped, so the caller
	 * sees only NodeException and gets no partial map.
	 */
	protected Map<String, ComponentConfiguration> getRegistComponentsConfiguration() throws NodeException {
		Map<String, ComponentConfiguration> configurations = new HashMap<>();
		
		for(NodeComponentProxy proxy : this.componentProxies.values()) {
			try {
				ComponentConfiguration configuration = proxy.getRegistConfiguration();
				
				configurations.put(proxy.getId(), configuration);
			} catch (NodeException e) {
				logger.error(StringFormater.format(
					"Component '{}' get regist configuration failed!", 
					proxy.getId()
				));
				throw e;
			}
			catch (Exception e) {
				logger.error(StringFormater.format(
					"Component '{}' get regist configuration failed!", 
					proxy.getId()
				));
				throw new NodeException(e);
			}
		}
		
		return configurations;
	}
	
	/**
	 * Recurses into each child's getRegistConfiguration, so the result mirrors the child tree in
	 * childNodes order; failures are logged with the child id and surface as NodeException.
	 */
	protected List<NodeConfiguration> getChildNodesRegistConfiguration() throws NodeException {
		List<NodeConfiguration> configurations = new LinkedList<>();
		
		for(Node childNode : this.childNodes) {
			try {
				NodeConfiguration configuration = childNode.getRegistConfiguration();
				
				configurations.add(configuration);
			}
			catch(NodeException e) {
				logger.error(StringFormater.format(
					"Node '{}' get regist configuration failed!", 
					childNode.getId()
				));
				throw e;
			}
			catch (Exception e) {
				logger.error(StringFormater.format(
					"Node '{}' get regist configuration failed!", 
					childNode.getId()
				));
				throw new NodeException(e);
			}
		}
		
		return configurations;
	}

	/**
	 * Holds only the skeleton data and the subclass's current segments, without components or
	 * children.
	 */
	@Override
	public NodeConfiguration getSelfConfiguration() throws NodeException {
		NodeConfiguration ret = new NodeConfigurationImpl(this.skeleton);
		
		ret.setSegments(getSegmentsConfiguration());
		
		return ret;
	}
	
	/**
	 * Same shape as getRegistConfiguration but built from current values rather than registration
	 * values.
	 */
	@Override
	public NodeConfiguration getConfiguration() throws NodeException {
		NodeConfiguration ret = this.getSelfConfiguration();
		
		Map<String, ComponentConfiguration> componentConfigurations = getComponentsConfiguration();
		ret.setComponents(componentConfigurations);
		
		List<NodeConfiguration> nodeConfigurations = getChildNodesConfiguration();
		ret.setChildNodes(nodeConfigurations);
		
		return ret;
	}

	@Override
	public NodeSkeleton getSkeleton() {
		return this.skeleton;
	}

	protected abstract List<SegmentConfiguration> getSegmentsConfiguration();
	
	
	/**
	 * Current-value counterpart of getRegistComponentsConfiguration, with the same
	 * log-then-rethrow handling.
	 */
	protected Map<String, ComponentConfiguration> getComponentsConfiguration() throws NodeException {
		Map<String, ComponentConfiguration> configurations = new HashMap<>();
		
		for(NodeComponentProxy proxy : this.componentProxies.values()) {
			try {
				ComponentConfiguration configuration = proxy.getConfiguration();
				configurations.put(proxy.getId(), configuration);
			}
			catch(NodeException e) {
				logger.error(StringFormater.format(
					"Component '{}' get configuration failed!", 
					proxy.getId()
				));
				throw e;
			}
			catch (Exception e) {
				logger.error(StringFormater.format(
					"Component '{}' get configuration failed!", 
					proxy.getId()
				));
				throw new NodeException(e);
			}
		}
		
		return configurations;
	}
	
	/**
	 * Current-value counterpart of getChildNodesRegistConfiguration; each child builds its whole
	 * subtree.
	 */
	protected List<NodeConfiguration> getChildNodesConfiguration() throws NodeException {
		List<NodeConfiguration> configurations = new LinkedList<>();
		
		for(Node childNode : this.childNodes) {
			try {
				NodeConfiguration configuration = childNode.getConfiguration();
				
				configurations.add(configuration);
			}
			catch(NodeException e) {
				logger.error(StringFormater.format(
					"Node '{}' get configuration failed!", 
					childNode.getId()
				));
				throw e;
			}
			catch (Exception e) {
				logger.error(StringFormater.format(
					"Node '{}' get configuration failed!", 
					childNode.getId()
				));
				throw new NodeException(e);
			}
		}
		
		return configurations;
	}

	@Override
	public IpAddress getIp() {
		return this.skeleton.getIp();
	}
	
	
	public void setIp(IpAddress ip) {
		Validate.notNull(ip, "ip is null!");
		
		if(ip.equals(new IpAddress("0.0.0.0"))) {
			this.skeleton.setIp(IpAddress.getLocalIp());
		}
		else {
			this.skeleton.setIp(ip);
		}
	}

	@Override
	public List<NodeFlow> getNodeFlows() {
		return this.nodeFlows;
	}

	
	/**
	 * Only replaces the list; the proxies and the skeleton keep their old content until initialize
	 * runs again.
	 */
	public void setNodeFlows(List<NodeFlow> flows) {
		Validate.notNull(flows, "flow is empty!");
		
		this.nodeFlows = flows;
	}

	@Override
	public String getDaemonId() {
		return skeleton.getDaemonId();
	}
	
	public void setDaemonId(String daemonId) {
		this.skeleton.setDaemonId(daemonId);
	}

	
	/**
	 * Writes the IP straight to the skeleton, so unlike setIp it neither rejects null nor
	 * substitutes the local address for 0.0.0.0.
	 */
	@Override
	public synchronized void setSelfConfiguration(NodeConfiguration configuration) throws NodeException {
		this.skeleton.setIp(configuration.getIp());

		this.setSegmentsConfigutaion(configuration.getSegments());
	}

	
	/**
	 * Synchronized on this node like setSelfConfiguration, so the nested call re-enters the same
	 * monitor.
	 */
	@Override
	public synchronized void setConfiguration(NodeConfiguration configuration) throws NodeException {
		//先处理自己的配置
		setSelfConfiguration(configuration);
		
		//后处理下挂组件的配置
		setComponentsConfiguration(configuration.getComponents());
		setChildNodesConfiguration(configuration.getChildNodes());
	}

	
	protected abstract void setSegmentsConfigutaion(List<SegmentConfiguration> segments) throws NodeException;
	
	
	/**
	 * A null map does nothing. Entries are matched to proxies by configuration id, and unknown ids
	 * are logged at info and skipped. The first failing proxy stops the loop with a NodeException,
	 * leaving the proxies before it already updated.
	 */
	protected void setComponentsConfiguration(Map<String, ComponentConfiguration> componentsConfiguration) throws NodeException {
		if(componentsConfiguration == null)
		{
			return;
		}
		
		for(ComponentConfiguration componentConfiguration : componentsConfiguration.values()) {
			NodeComponentProxy proxy = this.componentProxies.get(componentConfiguration.getId());
			
			if(proxy == null) {
				if(logger.isInfoEnabled())
					logger.info(StringFormater.format(
						"There is no component id='{}'", 
						componentConfiguration.getId()
					));
				
				continue;
			}
			
			try {
				proxy.setConfiguration(componentConfiguration);
			} catch (NodeException e) {
				logger.error(StringFormater.format(
					"Component '{}' set configuratioin failed!", 
					componentConfiguration.getId()
				));
				throw e;
			}
			catch (Exception e) {
				logger.error(StringFormater.format(
					"Component '{}' set configuratioin failed!", 
					componentConfiguration.getId()
				));
				throw new NodeException(e);
			}
		}
	}
	

	/**
	 * Same rules as for components: null does nothing, unmatched ids are skipped, and a failure
	 * aborts after earlier children are already configured. Each matched child applies its
	 * configuration recursively.
	 */
	protected void setChildNodesConfiguration(List<NodeConfiguration> childNodesConfiguration) throws NodeException {
		if(childNodesConfiguration == null)
		{
			return;
		}

		for(NodeConfiguration nodeConfiguration : childNodesConfiguration)
		{
			Node childNode = this.findChildNode(nodeConfiguration.getId());
			
			if(childNode == null)
			{
				if(logger.isInfoEnabled()) {
					logger.info(StringFormater.format(
							"There is no node id='{}'", 
							nodeConfiguration.getId()
						));
				}
				continue;
			}

			try {
				childNode.setConfiguration(nodeConfiguration);
			}
			catch (NodeException e) {
				logger.error(StringFormater.format(
					"Child node '{}' set configuratioin failed!", 
					nodeConfiguration.getId()
				));
				throw e;
			}
			catch (Exception e) {
				logger.error(StringFormater.format(
					"Child node '{}' set configuratioin failed!", 
					nodeConfiguration.getId()
				));
				throw new NodeException(e);
			}
		}
	}
	
	/**
	 * Compares ids taken from each child's full getConfiguration(), not getId(), so a lookup
	 * builds the configuration of every child it passes and can throw NodeException. Returns the
	 * first match, or null.
	 */
	protected Node findChildNode(String id) throws NodeException
	{
		for(Node node : this.childNodes)
		{
			if(node.getConfiguration().getId().equals(id))
			{
				return node;
			}
		}
		
		return null;
	}

	@Override
	public String getId() {
		return this.skeleton.getId();
	}

	@Override
	public String getName() {
		return this.skeleton.getName();
	}

	@Override
	public String getType() {
		return this.skeleton.getType();
	}

	@Override
	public String getVersion() {
		return this.skeleton.getVersion();
	}

	@Override
	public boolean isRemoteControlable() {
		return this.skeleton.isRemoteControlable();
	}

	@Override
	public boolean isRemoteVisible() {
		return this.skeleton.isRemoteVisible();
	}

	
	/**
	 * Identity setters write through to the skeleton with no validation.
	 */
	public void setId(String id) {
		this.skeleton.setId(id);
	}

	
	public void setName(String name) {
		this.skeleton.setName(name);
	}

	
	public void setType(String type) {
		this.skeleton.setType(type);
	}

	
	public void setVersion(String version) {
		this.skeleton.setVersion(version);
	}

	
	public void setRemoteVisible(boolean remoteVisible) {
		this.skeleton.setRemoteVisible(remoteVisible);
	}

	
	public void setRemoteControlable(boolean remoteControlable) {
		this.skeleton.setRemoteControlable(remoteControlable);
	}
	
	@Override
	public boolean isAutonomy() {
		return this.skeleton.isAutonomy();
	}
	
	public void setAutonomy(boolean autonomy) {
		this.skeleton.setAutonomy(autonomy);
	}
}
