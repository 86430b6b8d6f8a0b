/*
 * Manages stored node trees through four DAOs: it creates nodes from a NodeConfiguration, reads
 * nodes, components, flows and segments, and merges an incoming configuration into a stored tree.
 * The merge path loads and initializes the stored Node and marks its whole subtree with one
 * deletion time. It then converts the configuration into a detached Node tree and copies it onto
 * the stored objects, matched by componentId, flow name, segment name and child id, which resets
 * their deletion time. Components and flows still marked are then pruned, and saveOrUpdate writes
 * the tree. The class-level @Transactional(REQUIRED) makes each public call join or open one
 * transaction.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.base.persistence.support.LifeFiller;
import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeRuntimeException;
import com.garneza.tsm.node.dao.NodeComponentDao;
import com.garneza.tsm.node.dao.NodeDao;
import com.garneza.tsm.node.dao.NodeFlowDao;
import com.garneza.tsm.node.dao.NodeSegmentDao;
import com.garneza.tsm.node.domain.ConnectPermission;
import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.node.domain.NodeFlow;
import com.garneza.tsm.node.domain.NodeSegment;
import com.garneza.tsm.node.support.NodeHelper;
import com.garneza.tsm.ui.page.PageBean;
import com.garneza.tsm.util.ResourceUriUtils;
import com.garneza.tsm.util.StringFormater;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 节点服务实现类,提供节点管理服务
 * 
 */
@Transactional(propagation = Propagation.REQUIRED)
public class NodeFacadeImpl implements NodeFacade {
	private static final Logger logger = LoggerFactory.getLogger(NodeFacadeImpl.class);

	/**
	 * Injected by Spring; only nodeDao also has a public setter.
	 */
	@Autowired
	protected NodeDao nodeDao;
	@Autowired
	protected NodeComponentDao nodeComponentDao;
	@Autowired
	protected NodeFlowDao nodeFlowDao;
	@Autowired
	protected NodeSegmentDao nodeSegmentDao;

	/**
	 * Resolves the parent by id and fails with IllegalArgumentException when it does not exist,
	 * before anything is built or saved.
	 */
	@Override
	public void addNode(String parentId, NodeConfiguration nodeConfiguration) {
		Validate.notEmpty(parentId, "parentId is empty!");
		Validate.notNull(nodeConfiguration, "nodeConfiguration is null!");
		Node parent = nodeDao.getNode(parentId);
		if (parent == null) {
			throw new IllegalArgumentException(StringFormater.format("There is no parent node which id is '{}'",
					new Object[] { parentId }));
		}
		addNode(parent, nodeConfiguration);
	}

	/**
	 * The parent's URI is passed to the conversion so the new node's URI is built under it; an
	 * XmlAccessException becomes an unchecked RuntimeException carrying only the message.
	 */
	protected void addNode(Node parent, NodeConfiguration nodeConfiguration) {
		Node node = null;
		try {
			node = NodeHelper.transNodeConfigurationToNode(parent.getUri(), nodeConfiguration);
		} catch (XmlAccessException e) {
			// 这里应该不会抛异常
			throw new RuntimeException(e.getMessage());
		}
		node.setParent(parent);
		addNode(node);
	}

	/**
	 * The IP is captured before saving, and the node is re-read by the id the save gave it. The IP
	 * is then set on the re-read instance, and nodeDao.update writes only that node.
	 */
	@Override
	public void addNode(Node node) {
		IpAddress ipAddress = node.getIp();
		saveOrUpdate(node);

		// 保存后重新读取节点并恢复IP
		node = getNode(node.getId());
		node.setIp(ipAddress);
		nodeDao.update(node); // 直接更新此节点对象，然后不更新子级节点
	}

	/**
	 * The node's components, flows and children are taken out and replaced with empty sets before
	 * the node is written, so the node row is saved without its associations. Each component and
	 * flow is then saved or updated on its own, and children recurse, so a parent is always
	 * written before its children. On return the passed node holds the new empty sets, not the
	 * originals.
	 */
	protected void saveOrUpdate(Node node) {
		// 先将关联数据转移出来
		Set<NodeComponent> components = node.getComponents();
		Set<NodeFlow> flows = node.getFlows();
		Set<Node> children = node.getChildren();

		// 将这些关联数据置空
		node.setComponents(new HashSet<NodeComponent>());
		node.setFlows(new HashSet<NodeFlow>());
		node.setChildren(new HashSet<Node>());

		// Only objects with no createdTime go through LifeFiller.fill, so objects that already
		// have one are left as they are.
		if (node.getCreatedTime() == null)
			LifeFiller.fill(node);

		// A null id means the object was never stored and is saved; any id leads to update.
		if (node.getId() == null) {
			nodeDao.save(node);
		} else {
			nodeDao.update(node);
		}

		for (NodeComponent component : components) {
			if (component.getCreatedTime() == null)
				LifeFiller.fill(component);
			if (component.getId() == null) {
				nodeComponentDao.save(component);
			} else {
				nodeComponentDao.update(component);
			}
		}

		for (NodeFlow flow : flows) {
			if (flow.getCreatedTime() == null)
				LifeFiller.fill(flow);
			if (flow.getId() == null) {
				nodeFlowDao.save(flow);
			} else {
				nodeFlowDao.update(flow);
			}
		}

		for (Node child : children) {
			// 递归更新子级节点
			saveOrUpdate(child);
		}
	}

	@Override
	public Node getNode(String nodeId) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		return nodeDao.getNode(nodeId);
	}

	/**
	 * depth must be at least -1: depth -1 passes the check, depth -2 fails it. Returns null for an
	 * unknown id, and any conversion failure is wrapped in NodeRuntimeException.
	 */
	@Override
	public NodeConfiguration getNodeConfiguration(String nodeId, int depth, String[] nodeTypes) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		Validate.isTrue(depth > -2, "depth less than -1!");
		Node node = nodeDao.getNode(nodeId, depth, nodeTypes);
		if (node == null)
			return null;
		try {
			return NodeHelper.transNodeToNodeConfiguration(node);
		} catch (Exception e) {
			throw new NodeRuntimeException(e);
		}
	}

	/**
	 * Unlike getNode, the id is not validated here; the node's segments are initialized before
	 * conversion.
	 */
	@Override
	public NodeConfiguration getNodeSelfConfiguration(String nodeId) {
		Node node = nodeDao.getNode(nodeId);
		if (node == null)
			return null;
		nodeDao.initializeNodeSegments(node);
		try {
			return NodeHelper.transNodeToNodeSelfConfiguration(node);
		} catch (Exception e) {
			throw new NodeRuntimeException(e);
		}
	}

	/**
	 * Returns silently for an unknown id. The stored node's parent URI is the conversion base, so
	 * the rebuilt tree gets the same URIs. syncNode runs with clearDeleted false and nothing is
	 * marked first, so stored objects already deleted are skipped, and components or flows missing
	 * from the configuration are kept.
	 */
	@Override
	public void setNodeConfiguration(NodeConfiguration nodeConfiguration) {
		Validate.notNull(nodeConfiguration, "nodeConfiguration is null!");
		// 先根据NodeConfiguration获取Node
		Node node = nodeDao.getNode(nodeConfiguration.getId());
		if (node == null)
			return;
		nodeDao.initializeNode(node);

		Node newNode;
		try {
			newNode = NodeHelper.transNodeConfigurationToNode(ResourceUriUtils.getParentUri(node.getUri()),
					nodeConfiguration);
		} catch (XmlAccessException e) {
			// 这里的异常情况应该不存在
			logger.error(e.getMessage());
			throw new NodeRuntimeException(e);
		}
		syncNode(newNode, node, false);
		nodeDao.updateNode(node);
	}

	@Override
	public List<Node> getNodes(String nodeId, int depth, String[] nodeTypes) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		Validate.isTrue(depth > -2, "depth less than -1!");
		return nodeDao.getNodes(nodeId, depth, nodeTypes);
	}

	@Override
	public List<Node> getNodes(String nodeId, ConnectPermission connectPermission, PageBean pageBean) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		return nodeDao.getNodes(nodeId, connectPermission, pageBean);
	}

	@Override
	public List<Node> getChildNodes(String nodeId, String[] nodeTypes, PageBean pageBean) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		return nodeDao.getChildNodes(nodeId, nodeTypes, pageBean);
	}

	@Override
	public NodeComponent getNodeComponent(String componentId) {
		Validate.notEmpty(componentId, "componentId is empty!");
		return nodeComponentDao.findById(NodeComponent.class, componentId);
	}

	@Override
	public List<NodeComponent> getNodeComponents(String nodeId) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		return nodeComponentDao.getNodeComponents(nodeId, true);
	}

	/**
	 * Hibernate.initialize loads the flow's component collection before it is copied into a new
	 * LinkedList, so the caller gets a separate list.
	 */
	@Override
	public List<NodeComponent> getNodeComponentsFromFlow(String flowId) {
		Validate.notEmpty(flowId, "flowId is empty!");
		NodeFlow nodeFlow = getNodeFlow(flowId);
		Hibernate.initialize(nodeFlow.getComponents());
		return new LinkedList<NodeComponent>(nodeFlow.getComponents());
	}

	/**
	 * The component's segments are initialized before conversion; the id is not validated here.
	 */
	@Override
	public ComponentConfiguration getComponentConfiguration(String componentId) {
		NodeComponent component = nodeComponentDao.findById(NodeComponent.class, componentId);
		nodeComponentDao.initializeComponentSegments(component);
		try {
			return NodeHelper.transComponentToComponentConfiguration(component);
		} catch (Exception e) {
			throw new NodeRuntimeException(e);
		}
	}

	@Override
	public NodeFlow getNodeFlow(String flowId) {
		Validate.notEmpty(flowId, "flowId is empty!");
		return nodeFlowDao.findById(NodeFlow.class, flowId);
	}

	@Override
	public List<NodeFlow> getNodeFlows(String nodeId) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		return nodeFlowDao.getNodeFlows(nodeId, true);
	}

	@Override
	public List<NodeSegment> getSegments(String ownerId) {
		Validate.notEmpty(ownerId, "ownerId is empty!");
		return nodeSegmentDao.getSegmentsByOwner(ownerId);
	}

	@Override
	public NodeSegment getSegment(String segmentId) {
		Validate.notEmpty(segmentId, "segmentId is empty!");
		return nodeSegmentDao.getSegment(segmentId);
	}

	@Override
	public void checkAndDeleteNodeSegmentFk() throws SQLException {
		nodeDao.checkAndDeleteNodeSegmentFk();
	}

	@Override
	public void removeNode(String nodeId) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		nodeDao.removeNode(nodeId);
	}

	/**
	 * An unknown configuration id turns the call into addNode under parentId. Otherwise the order
	 * matters. Marking must come before syncNode so that matching resets the mark on everything
	 * still present. deleteMarkedNode must come after it so that only unmatched components and
	 * flows stay marked and are pruned.
	 */
	@Override
	public void syncNode(String parentId, NodeConfiguration nodeConfiguration) {
		Validate.notNull(nodeConfiguration, "nodeConfiguration is null!");
		Node node = nodeDao.getNode(nodeConfiguration.getId());
		if (node == null) {
			addNode(parentId, nodeConfiguration);
			return;
		}
		nodeDao.initializeNode(node);

		// 标记删除已经不存在的Node对象
		markNodeDeleted(node);

		Node newNode;
		try {
			newNode = NodeHelper.transNodeConfigurationToNode(ResourceUriUtils.getParentUri(node.getUri()),
					nodeConfiguration);
		} catch (XmlAccessException e) {
			// 这里的异常情况应该不存在
			logger.error(e.getMessage());
			throw new NodeRuntimeException(e);
		}
		syncNode(newNode, node, true);

		// 清除标记已删除的数据
		deleteMarkedNode(node);

		saveOrUpdate(node);
	}

	/**
	 * Every node, component and flow in the subtree gets the same Date instance.
	 */
	protected void markNodeDeleted(Node node) {
		Date now = new Date();
		node.setDeletedTime(now); // 标记删除
		for (NodeComponent nc : node.getComponents()) {
			nc.setDeletedTime(now); // 标记删除
		}

		for (NodeFlow flow : node.getFlows()) {
			flow.setDeletedTime(now);
		}

		for (Node child : node.getChildren()) {
			markNodeDeleted(child); // 递归
		}
	}

	/**
	 * Only components and flows are pruned; child nodes stay in their set even if still marked,
	 * and are only recursed into.
	 */
	protected void deleteMarkedNode(Node node) {
		Iterator<NodeComponent> it = node.getComponents().iterator();
		while (it.hasNext()) {
			NodeComponent component = it.next();
			if (component.isDeleted()) {
				it.remove();
			}
		}

		Iterator<NodeFlow> flowIt = node.getFlows().iterator();
		while (flowIt.hasNext()) {
			NodeFlow flow = flowIt.next();
			if (flow.isDeleted()) {
				flowIt.remove();
			}
		}

		for (Node child : node.getChildren()) {
			deleteMarkedNode(child); // 递归
		}
	}

	/**
	 * With clearDeleted false, a deleted dst stops the whole subtree. compMap is filled from dst
	 * before syncNodeComponents adds new components to it, and components run before flows. This
	 * lets syncNodeFlows resolve each flow member to the dst instance, existing or newly added.
	 */
	protected void syncNode(Node src, Node dst, boolean clearDeleted) {
		if (dst.isDeleted() && !clearDeleted)
			return;
		dst.setAutonomy(src.isAutonomy());
		dst.setIp(src.getIp());
		dst.setName(src.getName());
		dst.setNodeType(src.getNodeType());
		dst.setRemoteControlable(src.isRemoteControlable());
		dst.setRemoteVisible(src.isRemoteVisible());
		dst.setVersion(src.getVersion());
		dst.setLastModifiedTime(new Date());
		dst.setDeletedTime(null);

		syncSegments(src.getSegmentConfigurations(), dst.getSegmentConfigurations());

		Set<NodeComponent> components = dst.getComponents();
		Map<String, NodeComponent> compMap = new HashMap<String, NodeComponent>();
		for (NodeComponent nc : components) {
			compMap.put(nc.getComponentId(), nc);
		}
		syncNodeComponents(src, dst, compMap, clearDeleted);
		syncNodeFlows(src, dst, compMap, clearDeleted);
		syncChildNode(src, dst, clearDeleted);
	}

	/**
	 * Components are matched by componentId. A match takes src's fields and segments, and its
	 * deletion time is reset. An unmatched src component is added to dst and to compMap as it is.
	 */
	protected void syncNodeComponents(Node src, Node dst, Map<String, NodeComponent> compMap, boolean clearDeleted) {
		Set<NodeComponent> newComponents = src.getComponents();
		for (NodeComponent newComp : newComponents) {
			NodeComponent comp = compMap.get(newComp.getComponentId());
			if (comp != null) {
				if (comp.isDeleted() && !clearDeleted)
					continue;

				comp.setAlias(newComp.getAlias());
				comp.setComponentType(newComp.getComponentType());
				comp.setDeletedTime(null);
				comp.setExternalId(newComp.getExternalId());
				comp.setLastModifiedTime(new Date());
				comp.setName(newComp.getName());
				comp.setRemoteControlable(newComp.isRemoteControlable());
				comp.setStartup(newComp.isStartup());
				comp.setRemoteVisible(newComp.isRemoteVisible());
				// a segment new to the component belongs to it, not to newComp's generated id
				for (NodeSegment segment : newComp.getSegmentConfigurations())
					segment.setComponentId(comp.getId());
				syncSegments(newComp.getSegmentConfigurations(), comp.getSegmentConfigurations());
			} else { // 新添加
				dst.getComponents().add(newComp);
				compMap.put(newComp.getComponentId(), newComp);
			}
		}
	}

	/**
	 * Segments are matched by name. A match reuses the old instance, moves its current XML into
	 * lastXmlContent and takes the src XML. An unmatched src segment is added as it is, and old
	 * segments whose names are absent from src drop out of the set. Example: dst {a:x1, b:y1} and
	 * src {a:x2, c:z} give {a (last x1, xml x2), c}.
	 */
	protected void syncSegments(Set<NodeSegment> srcSegments, Set<NodeSegment> dstSegments) {
		// 现将原来的现场配置转移出来
		Set<NodeSegment> segments = new HashSet<NodeSegment>(dstSegments);
		// 然后清除原来的现场配置,方便复用原有实例
		dstSegments.clear();
		for (NodeSegment src : srcSegments) {
			NodeSegment dst = findNodeSegmentByName(src.getName(), segments);
			if (dst != null) {
				// 复用原有实例,同时更新原segment
				dst.setLastXmlContent(dst.getXmlContent());
				dst.setXmlContent(src.getXmlContent());
				dstSegments.add(dst);
			} else {
				dstSegments.add(src);
			}
		}
	}

	/**
	 * Linear scan that returns the first segment with that name, or null.
	 */
	protected NodeSegment findNodeSegmentByName(String name, Set<NodeSegment> segments) {
		for (NodeSegment segment : segments) {
			if (segment.getName().equals(name))
				return segment;
		}
		return null;
	}

	protected void syncNodeFlows(Node src, Node dst, Map<String, NodeComponent> compMap, boolean clearDeleted) {
		Set<NodeFlow> newFlows = src.getFlows();
		Set<NodeFlow> flows = dst.getFlows();
		for (NodeFlow newFlow : newFlows) {
			// Flows are matched by name. A matched flow takes the src XML and its members are
			// replaced by the dst components with the same componentId; a new flow is added with its members mapped the same way.
			// Flows absent from src are left untouched.
			NodeFlow flow = findFlowByName(newFlow.getName(), flows);
			if (flow != null) {
				if (flow.isDeleted() && !clearDeleted)
					continue;
				// the flow's steps are its XML, and a matched flow is present again (as components are)
				flow.setFlowXml(newFlow.getFlowXml());
				flow.setDeletedTime(null);
				flow.getComponents().clear();
				Set<NodeComponent> ncs = newFlow.getComponents();
				for (NodeComponent nc : ncs) {
					// A member whose componentId is not in compMap is added as null.
					flow.getComponents().add(compMap.get(nc.getComponentId()));
				}
			} else {
				// Members are copied out first because the flow's own set is cleared and refilled
				// with the dst instances from compMap.
				Set<NodeComponent> members = new HashSet<NodeComponent>(newFlow.getComponents());
				newFlow.getComponents().clear();
				for (NodeComponent nc : members) {
					newFlow.getComponents().add(compMap.get(nc.getComponentId()));
				}
				flows.add(newFlow);
			}
		}
	}

	protected NodeFlow findFlowByName(String name, Set<NodeFlow> nodeFlows) {
		for (NodeFlow nodeFlow : nodeFlows) {
			if (nodeFlow.getName().equals(name))
				return nodeFlow;
		}
		return null;
	}

	/**
	 * Children are matched by id. An unmatched src child is added with its whole converted
	 * subtree, and dst children absent from src are not touched here.
	 */
	protected void syncChildNode(Node src, Node dst, boolean clearDeleted) {
		for (Node child : src.getChildren()) {
			// 按id查找对应的已有子节点
			Node dstChild = findNodeById(child.getId(), dst.getChildren());
			if (dstChild == null) {
				dst.getChildren().add(child);
			} else {
				syncNode(child, dstChild, clearDeleted);
			}
		}
	}

	protected Node findNodeById(String id, Set<Node> nodes) {
		for (Node node : nodes) {
			if (node.getId().equals(id))
				return node;
		}
		return null;
	}

	/**
	 * Goes through saveOrUpdate, so the passed node's associations are saved separately and left
	 * as empty sets afterwards.
	 */
	@Override
	public void updateNode(Node node) {
		Validate.notNull(node, "node is null!");
		saveOrUpdate(node);
	}

	@Override
	public void updateNodeAttributes(Node node) {
		Validate.notNull(node, "node is null!");
		nodeDao.updateNodeAttributes(node);
	}

	@Override
	public void updateNodeConnectPermission(String nodeId, ConnectPermission connectPermission) {
		Validate.notEmpty(nodeId, "nodeId is empty!");
		Validate.notNull(connectPermission, "connectPermission is null!");
		nodeDao.updateNodeConnectPermission(nodeId, connectPermission);
	}

	/**
	 * Like the sync path, but the node is not checked for null and deleteMarkedNode is not called.
	 * Unmatched components and flows therefore stay in their sets with deletedTime set and are
	 * saved that way.
	 */
	@Override
	public void updateNode(NodeConfiguration nodeConfiguration) {
		Validate.notNull(nodeConfiguration, "nodeConfiguration is null!");
		Node node = nodeDao.getNode(nodeConfiguration.getId());
		nodeDao.initializeNode(node);
		// 标记删除
		markNodeDeleted(node);

		Node newNode;
		try {
			newNode = NodeHelper.transNodeConfigurationToNode(ResourceUriUtils.getParentUri(node.getUri()),
					nodeConfiguration);
		} catch (XmlAccessException e) {
			// 这里的异常情况应该不存在
			logger.error(e.getMessage());
			throw new NodeRuntimeException(e);
		}
		syncNode(newNode, node, true);
		saveOrUpdate(node);
	}

	@Override
	public void updateNodeComponent(NodeComponent nodeComponent) {
		nodeComponentDao.update(nodeComponent);
	}

	@Override
	public void updateSegment(NodeSegment segment) {
		nodeSegmentDao.updateSegment(segment);
	}

	public NodeDao getNodeDao() {
		return nodeDao;
	}

	public void setNodeDao(NodeDao nodeDao) {
		this.nodeDao = nodeDao;
	}

}
