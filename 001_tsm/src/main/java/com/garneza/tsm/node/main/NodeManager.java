/*
 * Acts as the node-management service of this node. Calls declared by NodeFacade are forwarded to
 * a NodeFacade, and online-status and remote-lookup calls go to a NodeRemoteServicesManager owned
 * by this instance. It also takes commands from subordinate nodes over a CommandChannel obtained
 * from the CommandRegister: it stores, re-stores, synchronizes or returns their configurations,
 * and it pushes configurations back to nodes that are online. Stored changes made through
 * commands, updateNode(Node) and updateNodeComponent are reported to an optional
 * ConfigurationModifiedListener. The register, channel names and facade must be set before
 * initialize(), which wires the channels and announces this node.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeRuntimeException;
import com.garneza.tsm.node.NodeStatusMap;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.node.comm.NodeMessageObject;
import com.garneza.tsm.node.domain.ConnectPermission;
import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.node.domain.NodeFlow;
import com.garneza.tsm.node.domain.NodeSegment;
import com.garneza.tsm.node.rmi.NodeRemoteServicesManager;
import com.garneza.tsm.node.rmi.NodeStatus;
import com.garneza.tsm.node.rmi.ServiceSupplierSelector;
import com.garneza.tsm.ui.page.PageBean;
import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeManager implements NodeService, CommandListener, ConnectionListener {

	private static final Logger logger = LoggerFactory.getLogger(NodeManager.class);

	/**
	 * Commands this manager subscribes to on its command channel. onCommand compares against these
	 * exact strings, including the leading '#' of the last entry, so a name added here needs a
	 * matching branch there or it is answered with null.
	 */
	protected String[] subscriptionCommandsOnCommandChannel = { 
			"node.reg.reg", 
			"node.rreg.reg", 
			"node.get.reg",
			"node.syn.cnf",
			"node.syn.tm",
			"#node.get.worksta" };

	/**
	 * Id of this node. It is used as the parent for configurations that arrive over a two-element
	 * route, and as the route reported by updateNode(Node) and updateNodeComponent.
	 */
	protected String nodeId;

	protected NodeFacade nodeFacade;
	
	protected CommandChannel commandChannel;
	
	protected String commandChannelName;
	protected String keepAliveChannelName;
	protected CommandRegister commandRegister;
	
	protected ConfigurationModifiedListener configurationModifiedListener;

	/**
	 * Created together with the instance, so the timeout setters at the end can configure it
	 * before initialize() wires its dispatchers.
	 */
	protected NodeRemoteServicesManager servicesManager = new NodeRemoteServicesManager();
	
	/**
	 * Written only by onConnect from the connection callback and read by isSuperiorOnline; it is
	 * false until the first callback.
	 */
	protected boolean superiorOnline = false;
	
	/**
	 * Total number of attempts initialize() makes to send its online notice. It is decremented on
	 * each failure and never restored.
	 */
	protected int tryTimes = 3;
	
	/**
	 * Order matters: the channel must be registered and fetched before initializeServesManager,
	 * which hands it to the services manager. The announcement is then broadcast to '*' and
	 * retried after a one-second pause. With tryTimes 3, the first failure leaves 2, the second
	 * leaves 1, and the third reaches 0 and rethrows the last CommunicationException. An
	 * interrupted pause is printed and the retry still happens.
	 */
	public void initialize() throws CommunicationException {
		commandRegister.regist(commandChannelName, subscriptionCommandsOnCommandChannel, this);
		commandChannel = commandRegister.getCommandChannel(commandChannelName);
		initializeServesManager();
		while (true) {
			try {
				commandChannel.sendCommand(new String[]{"*"}, "superior.nty.ol", null);
				return;
			} catch (CommunicationException e) {
				tryTimes--;
				if (tryTimes == 0)
					throw e;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Both channels come from the same register, and the keepalive channel is looked up by
	 * keepAliveChannelName here, so that name must be set before initialize().
	 */
	protected void initializeServesManager() {
		servicesManager.setCommandDispatcher(commandChannel);
		CommandChannel keepaliveChannel = commandRegister.getCommandChannel(keepAliveChannelName);
		servicesManager.setKeepaliveDispatcher(keepaliveChannel);
		servicesManager.initialize();
	}

	@Override
	public void addNode(String parentId, NodeConfiguration nodeConfiguration) {
		nodeFacade.addNode(parentId, nodeConfiguration);
	}

	@Override
	public void addNode(Node node) {
		nodeFacade.addNode(node);
	}
	
	@Override
	public List<NodeSegment> getSegments(String componentId) {
		return nodeFacade.getSegments(componentId);
	}
	
	@Override
	public Node getNode(String nodeId) {
		return nodeFacade.getNode(nodeId);
	}

	@Override
	public NodeConfiguration getNodeConfiguration(String nodeId, int depth, String[] nodeTypes) {
		return nodeFacade.getNodeConfiguration(nodeId, depth, nodeTypes);
	}

	@Override
	public void setNodeConfiguration(NodeConfiguration nodeConfiguration) {
		nodeFacade.setNodeConfiguration(nodeConfiguration);
	}
	
	@Override
	public List<Node> getNodes(String nodeId, int depth, String[] nodeTypes) {
		return nodeFacade.getNodes(nodeId, depth, nodeTypes);
	}
	
	@Override
	public List<Node> getChildNodes(String nodeId, String[] nodeTypes, PageBean pageBean) {
		return nodeFacade.getChildNodes(nodeId, nodeTypes, pageBean);
	}

	@Override
	public NodeComponent getNodeComponent(String componentId) {
		return nodeFacade.getNodeComponent(componentId);
	}

	@Override
	public List<NodeComponent> getNodeComponents(String nodeId) {
		return nodeFacade.getNodeComponents(nodeId);
	}
	
	@Override
	public NodeFlow getNodeFlow(String flowId) {
		return nodeFacade.getNodeFlow(flowId);
	}

	@Override
	public List<NodeFlow> getNodeFlows(String nodeId) {
		return nodeFacade.getNodeFlows(nodeId);
	}
	
	@Override
	public NodeSegment getSegment(String segmentId) {
		return nodeFacade.getSegment(segmentId);
	}

	@Override
	public void checkAndDeleteNodeSegmentFk() throws SQLException {
		nodeFacade.checkAndDeleteNodeSegmentFk();
	}
	
	@Override
	public void removeNode(String nodeId) {
		nodeFacade.removeNode(nodeId);
	}
	
	@Override
	public void syncNode(String parentId, NodeConfiguration nodeConfiguration) {
		nodeFacade.syncNode(parentId, nodeConfiguration);
	}

	/**
	 * After storing, listeners are notified with a one-element route holding this manager's
	 * nodeId.
	 */
	@Override
	public void updateNode(Node node) {
		nodeFacade.updateNode(node);
		onModified(new String[]{nodeId});
	}

	@Override
	public List<NodeComponent> getNodeComponentsFromFlow(String flowId) {
		return nodeFacade.getNodeComponentsFromFlow(flowId);
	}

	@Override
	public void updateNodeAttributes(Node node) {
		nodeFacade.updateNodeAttributes(node);
	}

	@Override
	public void updateNode(NodeConfiguration nodeConfiguration) {
		nodeFacade.updateNode(nodeConfiguration);
	}

	@Override
	public void updateNodeComponent(NodeComponent nodeComponent) {
		nodeFacade.updateNodeComponent(nodeComponent);
		onModified(new String[]{nodeId});
	}

	@Override
	public void updateSegment(NodeSegment segment) {
		nodeFacade.updateSegment(segment);
	}

	@Override
	public List<Node> getNodes(String nodeId, ConnectPermission connectPermission, PageBean pageBean) {
		return nodeFacade.getNodes(nodeId, connectPermission, pageBean);
	}

	@Override
	public void updateNodeConnectPermission(String nodeId, ConnectPermission connectPermission) {
		nodeFacade.updateNodeConnectPermission(nodeId, connectPermission);
	}

	@Override
	public ComponentConfiguration getComponentConfiguration(String componentId) {
		return nodeFacade.getComponentConfiguration(componentId);
	}

	@Override
	public NodeConfiguration getNodeSelfConfiguration(String nodeId) {
		return nodeFacade.getNodeSelfConfiguration(nodeId);
	}

	/**
	 * Pushes the node's own configuration only when the services manager reports the node online;
	 * offline nodes are skipped without error. A send failure surfaces as the unchecked
	 * NodeRuntimeException.
	 */
	@Override
	public void setNodeSelfConfigurationToNode(String nodeId) {
		if (isOnline(nodeId)) {
			NodeConfiguration configuration = nodeFacade.getNodeSelfConfiguration(nodeId);
			try {
				commandChannel.sendCommand(new String[] { nodeId }, "node.set.scnf", configuration);
			} catch (CommunicationException e) {
				throw new NodeRuntimeException(e);
			}
		}
	}
	
	/**
	 * The component is loaded first only to find its owning node, whose id serves as both the
	 * online check and the send target. componentId must resolve to a component, since its node is
	 * dereferenced.
	 */
	@Override
	public void setComponentConfigurationToNode(String componentId) {
		NodeComponent component = nodeFacade.getNodeComponent(componentId);
		if (isOnline(component.getNode().getId())) {
			ComponentConfiguration configuration = nodeFacade.getComponentConfiguration(componentId);
			try {
				commandChannel.sendCommand(new String[] { component.getNode().getId() }, "comp.set.cnf", configuration);
			} catch (CommunicationException e) {
				throw new NodeRuntimeException(e);
			}
		}
	}

	/**
	 * Sends the configuration fetched with depth -1 and no type filter, the same query
	 * getRegistedConfiguration answers with. Nothing is sent when the node is offline.
	 */
	@Override
	public void setNodeConfigurationToNode(String nodeId) {
		if (isOnline(nodeId)) {
			NodeConfiguration configuration = nodeFacade.getNodeConfiguration(nodeId, -1, null);
			try {
				commandChannel.sendCommand(new String[] { nodeId }, "node.set.cnf", configuration);
			} catch (CommunicationException e) {
				throw new NodeRuntimeException(e);
			}
		}
	}
	
	@Override
	public List<Boolean> isOnline(List<String> nodeIds) {
		return servicesManager.isOnline(nodeIds);
	}

	@Override
	public boolean isOnline(String nodeId) {
		return servicesManager.isOnline(nodeId);
	}

	@Override
	public List<String> getAllOnlineNodes() {
		return servicesManager.getAllOnlineNodes();
	}

	@Override
	public List<NodeStatus> getAllOnlineNodeStatus() {
		return servicesManager.getAllOnlineNodeStatus();
	}

	@Override
	public List<NodeStatus> getNodePerformances(List<String> nodeIds) {
		return servicesManager.getNodePerformances(nodeIds);
	}

	@Override
	public NodeStatus getNodePerformance(String nodeId) {
		return servicesManager.getNodePerformance(nodeId);
	}

	@Override
	public NodeStatusMap getNodeStatus(String nodeId) {
		return servicesManager.getNodeStatus(nodeId);
	}

	@Override
	public Object delegate(Object target) {
		return servicesManager.delegate(target);
	}

	@Override
	public Object lookup(Class<?> serviceInterface, ServiceSupplierSelector selector, long timeout) {
		return servicesManager.lookup(serviceInterface, selector, timeout);
	}

	@Override
	public Object lookup(Class<?> serviceInterface, ServiceSupplierSelector selector) {
		return servicesManager.lookup(serviceInterface, selector);
	}

	@Override
	public Object lookup(Class<?> serviceInterface) {
		return servicesManager.lookup(serviceInterface);
	}

	@Override
	public Object lookup(Class<?> serviceInterface, String nodeId) {
		return servicesManager.lookup(serviceInterface, nodeId);
	}

	@Override
	public Object lookup(Class<?> serviceInterface, String nodeId, long timeout) {
		return servicesManager.lookup(serviceInterface, nodeId, timeout);
	}

	@Override
	public Object lookupAndBind(Class<?> serviceInterface, ServiceSupplierSelector selector, long timeout) {
		return servicesManager.lookupAndBind(serviceInterface, selector, timeout);
	}

	@Override
	public Object lookupAndBind(Class<?> serviceInterface, ServiceSupplierSelector selector) {
		return servicesManager.lookupAndBind(serviceInterface, selector);
	}
	
	@Override
	public NodeStatus select(Class<?> serviceInterface, ServiceSupplierSelector selector) {
		return servicesManager.select(serviceInterface, selector);
	}

	/**
	 * Dispatches on exact command equality. The register, re-register and sync commands store data
	 * and then notify listeners with the incoming route. The get commands return a value to the
	 * sender, and anything unmatched returns null.
	 */
	@Override
	public Serializable onCommand(String command, Serializable obj, String[] route, CommandHandle handle) {
		if (logger.isDebugEnabled())
			logger.debug(StringFormater.format("Command '{}' from route '{}'!", new Object[] { command, NodeMessageObject.route2String(route) }));
		
		if (command.equals("node.reg.reg")) {
			registConfiguration(obj, route);
			onModified(route);
			return null;
		}
		
		if (command.equals("node.rreg.reg")) {
			reRegistConfiguration(obj, route);
			onModified(route);
			return null;
		}
		
		if (command.equals("node.get.reg")) {
			return getRegistedConfiguration(obj, route);
		}
		
		if (command.equals("node.syn.cnf")) {
			synchronizeConfiguration(obj, route);
			onModified(route);
			return null;
		}
		
		// Answers with this host's current clock in milliseconds.
		if (command.equals("node.syn.tm")) {
			return Long.valueOf(System.currentTimeMillis());
		}
		
		if (command.equals("#node.get.worksta")) {
			return getWorkStatus(obj, route);
		}
		
		return null;
	}
	
	/**
	 * route[0] is the node whose configuration arrives, and its stored entry is removed first so
	 * the add starts from nothing. A two-element route attaches it under this node; a longer one
	 * uses route[1] as the parent, so route {A, B, C} gives parent B. obj must be a
	 * NodeConfiguration or the cast throws.
	 */
	protected void registConfiguration(Serializable obj, String[] route) {
		String parentId;
		if (route.length == 2) 
			parentId = nodeId;
		else 
			parentId = route[1];
		nodeFacade.removeNode(route[0]);
		addNode(parentId, (NodeConfiguration) obj);
	}
	
	/**
	 * Ignores route and applies the whole configuration through updateNode(NodeConfiguration).
	 * That method does not notify listeners itself, so onCommand does.
	 */
	protected void reRegistConfiguration(Serializable obj, String[] route) {
		updateNode((NodeConfiguration) obj);
	}
	
	protected NodeConfiguration getRegistedConfiguration(Serializable obj, String[] route) {
		return getNodeConfiguration(route[0], -1, null);
	}
	
	/**
	 * Picks the parent with the same route-length rule as registConfiguration, but merges through
	 * syncNode instead of removing the old entry first.
	 */
	protected void synchronizeConfiguration(Serializable obj, String[] route) {
		String parentId;
		if (route.length == 2)
			parentId = nodeId;
		else
			parentId = route[1];
		syncNode(parentId, (NodeConfiguration) obj);
	}
	
	/**
	 * The listener is optional; with none set, modifications are not reported.
	 */
	protected void onModified(String[] route) {
		if (configurationModifiedListener != null)
			configurationModifiedListener.onModified(this, route);
	}
	
	/**
	 * Maps the stored connect permission of node route[0] to a status string. The node must exist,
	 * since its permission is read directly.
	 */
	protected String getWorkStatus(Serializable obj, String[] route) {
		Node node = nodeFacade.getNode(route[0]);
		return transConnectPermission2WorkStatus(node.getConnectPermission());
	}
	
	/**
	 * Branches on enum position: ordinal 1 gives grey, 2 gives white, and 0 or any later constant
	 * gives black.
	 */
	protected String transConnectPermission2WorkStatus(ConnectPermission connectPermission) {
		switch (connectPermission.ordinal()) {
		case 1:
			return "node.worksta.grey";
		case 2:
			return "node.worksta.white";
		default:
			return "node.worksta.black";
		}
	}

	/**
	 * Called by the connection layer. Each call replaces the flag, so a failed reconnect marks the
	 * superior offline.
	 */
	@Override
	public void onConnect(boolean success) {
		superiorOnline = success;
	}
	
	@Override
	public boolean isSuperiorOnline() {
		return superiorOnline;
	}
	
	public NodeFacade getNodeFacade() {
		return nodeFacade;
	}

	public void setNodeFacade(NodeFacade nodeFacade) {
		this.nodeFacade = nodeFacade;
	}

	@Override
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getCommandChannelName() {
		return commandChannelName;
	}

	public void setCommandChannelName(String commandChannelName) {
		this.commandChannelName = commandChannelName;
	}
	
	public String getKeepAliveChannelName() {
		return keepAliveChannelName;
	}

	public void setKeepAliveChannelName(String keepAliveChannelName) {
		this.keepAliveChannelName = keepAliveChannelName;
	}

	public ConfigurationModifiedListener getConfigurationModifiedListener() {
		return configurationModifiedListener;
	}

	public void setConfigurationModifiedListener(ConfigurationModifiedListener configurationModifiedListener) {
		this.configurationModifiedListener = configurationModifiedListener;
	}

	public CommandRegister getCommandRegister() {
		return commandRegister;
	}

	public void setCommandRegister(CommandRegister commandRegister) {
		this.commandRegister = commandRegister;
	}

	/**
	 * Both timeout setters forward straight to the services manager and keep nothing here.
	 */
	public void setCommandTimeout(long commandTimeout) {
		servicesManager.setCommandTimeout(commandTimeout);
	}

	public void setKeepaliveTimeout(long keepaliveTimeout) {
		servicesManager.setKeepaliveTimeout(keepaliveTimeout);
	}

}
