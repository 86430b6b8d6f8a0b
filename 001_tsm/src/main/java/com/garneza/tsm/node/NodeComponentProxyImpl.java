/*
 * Wraps one NodeComponent and forwards lifecycle, identity and processing-step calls to it
 * unchanged. It keeps its own ComponentConfigurationImpl, built from the component, whose only
 * changing part is the startup flag. The configuration getters clone it and attach segments
 * fetched from the component at call time. Command names are qualified with the component id on
 * subscription and split apart again before delivery.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.message.MessageDefinition;
import com.garneza.tsm.node.comm.CommandHandle;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * NodeComponentProxy，NodeComponent代理实现
 */
public class NodeComponentProxyImpl implements NodeComponentProxy {
	
	private ComponentConfigurationImpl configuration;
	private NodeComponent component;

	public NodeComponentProxyImpl(NodeComponent component) {
		configuration = new ComponentConfigurationImpl(component);
		this.component = component;
		Validate.notNull(component, "component is null!");
	}
	/**
	 * 返回节点组件
	 * @return
	 */
	public NodeComponent getComponent() {
		return component;
	}

	@Override
	public void destroy() throws ComponentException {
		component.destroy();
	}

	@Override
	public ComponentConfiguration getConfiguration() throws ComponentException {
		// Segments are set on the clone, so the kept configuration never holds them.
		ComponentConfiguration ret = (ComponentConfiguration)configuration.clone();
		ret.setSegments(component.getConfiguration());
		return ret;
	}

	@Override
	public List<NodeComponentStep> getNextComponentSteps() {
		return component.getNextComponentSteps();
	}

	@Override
	public ComponentConfiguration getRegistConfiguration()
			throws ComponentException {
		ComponentConfiguration ret = (ComponentConfiguration)configuration.clone();
		ret.setSegments(component.getRegistConfiguration());
		return ret;
	}

	@Override
	public String[] getSubscriptionCommands() {
		return MessageDefinition.assemble(component.getId(), component.getSubscriptionCommands());
	}

	@Override
	public void initialize() throws ComponentException {
		component.initialize();
	}

	@Override
	public void setConfiguration(ComponentConfiguration configuration)
			throws ComponentException {
		Validate.notNull(configuration);
		// Only the startup flag is kept here; the segments go straight to the component.
		this.configuration.setStartup(configuration.isStartup());
		component.setConfiguration(configuration.getSegments());
	}

	@Override
	public void setNodeContext(NodeContext nodeContext) {
		component.setNodeContext(nodeContext);
	}

	@Override
	public void start() throws NodeException {
		component.start();
	}

	@Override
	public void stop() throws NodeException {
		component.stop();
	}

	@Override
	public Serializable onCommand(String command, Serializable obj,
			String[] route, CommandHandle handle) {
		// The component receives element 1 of the split command, the counterpart of the id
		// qualification added in getSubscriptionCommands.
		String[] msgAry = MessageDefinition.disassemble(command);
		return component.onCommand(msgAry[1], obj, route, handle);
	}

	@Override
	public String getId() {
		return component.getId();
	}

	@Override
	public String getName() {
		return component.getName();
	}

	@Override
	public String getType() {
		return component.getType();
	}

	@Override
	public String getVersion() {
		return component.getVersion();
	}

	@Override
	public boolean isRemoteControlable() {
		return component.isRemoteControlable();
	}

	@Override
	public boolean isRemoteVisible() {
		return component.isRemoteVisible();
	}

	/**
	 * Reports the flag last passed in setConfiguration; start and stop do not change it.
	 */
	@Override
	public boolean isStartup() {
		return configuration.isStartup();
	}

}
