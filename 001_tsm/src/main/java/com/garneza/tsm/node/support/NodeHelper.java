/*
 * Converts node configuration objects to persistable domain objects and back, recursing through
 * child nodes. Toward the domain side, flow configurations and segment payloads are serialized to
 * XML strings with DefaultDocumentFormater. Each component and flow receives a fresh compressed
 * UUID as its id, while the configuration id is kept in componentId. Toward the configuration
 * side, flow XML is parsed with a FlowConfigurationFormater, and segment XML is parsed into a new
 * instance of the class recorded as the segment type. Components are converted before flows
 * because a flow's component set is resolved from its step tree against the converted components.
 */
package com.garneza.tsm.node.support;

import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.base.xml.XmlElementFormatable;
import com.garneza.tsm.base.xml.XmlSerializable;
import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.ComponentConfigurationImpl;
import com.garneza.tsm.node.ComponentStepEntry;
import com.garneza.tsm.node.FlowConfiguration;
import com.garneza.tsm.node.FlowConfigurationFormater;
import com.garneza.tsm.node.FlowConfigurationImpl;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeConfigurationImpl;
import com.garneza.tsm.node.NodeException;
import com.garneza.tsm.node.SegmentConfiguration;
import com.garneza.tsm.node.SegmentConfigurationImpl;
import com.garneza.tsm.node.domain.Node;
import com.garneza.tsm.node.domain.NodeComponent;
import com.garneza.tsm.node.domain.NodeFlow;
import com.garneza.tsm.node.domain.NodeSegment;
import com.garneza.tsm.util.ResourceUriUtils;
import com.garneza.tsm.util.UUIDUtils;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class NodeHelper {

    /**
     * Builds the domain tree for one node and its descendants. The parentUri passed in is stored
     * as this node's own URI, while its children receive ResourceUriUtils.make(parentUri, node
     * id). So a root called with uri p stores p, and each child of it stores make(p, rootId).
     */
    public static Node transNodeConfigurationToNode(String parentUri, NodeConfiguration configuration) throws XmlAccessException {
        Node node = new Node();
        node.setId(configuration.getId());
        node.setVersion(configuration.getVersion());
        node.setResourceType("/Node");
        node.setName(configuration.getName());
        node.setIp(configuration.getIp());
        node.setNodeType(configuration.getType());
        node.setAutonomy(configuration.isAutonomy());
        node.setRemoteControlable(configuration.isRemoteControlable());
        node.setRemoteVisible(configuration.isRemoteVisible());
        node.setUri(parentUri);
        // Node-level segments are created with the node id and no component id, which makes
        // transSegmentConfigurationToSegment bind them to the node.
        node.getSegmentConfigurations().addAll(createSegments(configuration.getSegments(), node.getId(), null));
        // Keyed by configuration id rather than the new UUID, because flow step entries reference
        // components by that id; it must be filled before the flow loop below reads it.
        Map<String, NodeComponent> componentMap = new HashMap<String, NodeComponent>();
        for (ComponentConfiguration componentConfiguration : configuration.getComponents().values()) {
            NodeComponent component = transComponentConfigurationToComponent(componentConfiguration);
            component.setNode(node);
            componentMap.put(componentConfiguration.getId(), component);
            node.getComponents().add(component);
        }
        for (FlowConfiguration flowConfiguration : configuration.getFlows()) {
            NodeFlow flow = transFlowConfigurationToFlow(flowConfiguration, componentMap);
            flow.setNode(node);
            node.getFlows().add(flow);
        }
        String nodeUri = ResourceUriUtils.make(parentUri, node.getId());
        List<NodeConfiguration> children = configuration.getChildNodes();
        // A null child list is treated as no children.
        if (children != null) {
            for (NodeConfiguration child : children) {
                Node childNode = transNodeConfigurationToNode(nodeUri, child);
                childNode.setParent(node);
                node.getChildren().add(childNode);
            }
        }
        return node;
    }

    public static NodeConfiguration transNodeToNodeConfiguration(Node node) throws NodeException, XmlAccessException {
        // The cast holds because transNodeToNodeSelfConfiguration always builds a
        // NodeConfigurationImpl; components, flows and children are then added on top of that
        // base.
        NodeConfigurationImpl configuration = (NodeConfigurationImpl)transNodeToNodeSelfConfiguration(node);
        Map<String, ComponentConfiguration> componentMap = new HashMap<String, ComponentConfiguration>();
        for (NodeComponent component : node.getComponents()) {
            ComponentConfiguration componentConfiguration = transComponentToComponentConfiguration(component);
            if (componentConfiguration != null)
                componentMap.put(component.getComponentId(), componentConfiguration);
        }
        configuration.setComponents(componentMap);
        List<FlowConfiguration> flowConfigurations = new ArrayList<FlowConfiguration>();
        for (NodeFlow nodeFlow : node.getFlows()) {
            // Flows are restored from their stored XML, not from their component set, so that set
            // plays no part in the result.
            FlowConfiguration flowConfiguration = transFlowToFlowConfiguration(nodeFlow);
            if (flowConfiguration != null)
                flowConfigurations.add(flowConfiguration);
        }
        configuration.setFlows(flowConfigurations);
        // 转换子节点
        for (Node child : node.getChildren()) {
            NodeConfiguration childConfiguration = transNodeToNodeConfiguration(child);
            configuration.getChildNodes().add(childConfiguration);
        }
        return configuration;
    }

    /**
     * Copies only the node's own attributes and its segments; components, flows and child nodes
     * are left out, so the result describes the node alone.
     */
    public static NodeConfiguration transNodeToNodeSelfConfiguration(Node node) throws NodeException, XmlAccessException {
        NodeConfigurationImpl configuration = new NodeConfigurationImpl();
        configuration.setId(node.getId());
        configuration.setName(node.getName());
        configuration.setAutonomy(node.isAutonomy());
        configuration.setRemoteControlable(node.isRemoteControlable());
        configuration.setRemoteVisible(node.isRemoteVisible());
        configuration.setVersion(node.getVersion());
        configuration.setType(node.getNodeType());
        configuration.setIp(node.getIp());
        List<SegmentConfiguration> segmentConfigurations = new ArrayList<SegmentConfiguration>();
        for (NodeSegment segment : node.getSegmentConfigurations()) {
            SegmentConfiguration segmentConfiguration = transSegmentToSegmentConfiguration(segment);
            if (segmentConfiguration != null)
                segmentConfigurations.add(segmentConfiguration);
        }
        configuration.setSegments(segmentConfigurations);
        return configuration;
    }

    /**
     * The FlowConfigurationFormater must be attached before importObjectFromString, since the
     * import fills that formater and getConfiguration then returns what it read.
     */
    protected static FlowConfiguration transFlowToFlowConfiguration(NodeFlow flow) throws XmlAccessException {
        FlowConfigurationFormater formater = new FlowConfigurationFormater();
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        documentFormater.setFormater(formater);
        documentFormater.importObjectFromString(flow.getFlowXml());
        return formater.getConfiguration();
    }

    /**
     * Every call gives the flow a new UUID, so converting the same configuration twice yields two
     * flows with different ids. The configuration is written out as XML through a
     * FlowConfigurationFormater; the cast means only FlowConfigurationImpl instances are accepted,
     * and others throw ClassCastException.
     */
    protected static NodeFlow transFlowConfigurationToFlow(FlowConfiguration configuration, Map<String, NodeComponent> componentMap) throws XmlAccessException {
        NodeFlow flow = new NodeFlow();
        flow.setId(UUIDUtils.compressedUUID());
        flow.setName(configuration.getName());
        flow.setResourceType("/NdFlow");
        FlowConfigurationFormater formater = new FlowConfigurationFormater();
        DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
        documentFormater.setFormater(formater);
        formater.setConfiguration((FlowConfigurationImpl)configuration);
        String xml = documentFormater.exportObjectToString();
        flow.setFlowXml(xml);
        // The components used by the flow are gathered from its whole step tree and resolved
        // against componentMap.
        Set<NodeComponent> components = new HashSet<NodeComponent>();
        List<ComponentStepEntry> entries = configuration.getNextComponentSteps();
        getFlowComponents(components, entries, componentMap);
        flow.setComponents(components);
        return flow;
    }

    /**
     * The domain id is a new UUID and the configuration id moves to componentId. Segments are
     * created with a null node id and that new UUID, so each is bound to this component.
     */
    public static NodeComponent transComponentConfigurationToComponent(ComponentConfiguration componentConfiguration) throws XmlAccessException {
        NodeComponent component = new NodeComponent();
        component.setId(UUIDUtils.compressedUUID());
        component.setComponentId(componentConfiguration.getId());
        component.setName(componentConfiguration.getName());
        component.setResourceType("/NdComp");
        component.setVersion(componentConfiguration.getVersion());
        component.setComponentType(componentConfiguration.getType());
        component.setRemoteControlable(componentConfiguration.isRemoteControlable());
        component.setRemoteVisible(componentConfiguration.isRemoteVisible());
        component.setStartup(componentConfiguration.isStartup());
        component.setSegmentConfigurations(createSegments(componentConfiguration.getSegments(), null, component.getId()));
        return component;
    }

    /**
     * Reverses transComponentConfigurationToComponent, except that the UUID id is dropped;
     * segments that cannot be restored come back as null and are skipped.
     */
    public static ComponentConfigurationImpl transComponentToComponentConfiguration(NodeComponent component) throws NodeException, XmlAccessException {
        ComponentConfigurationImpl configuration = new ComponentConfigurationImpl();
        configuration.setId(component.getComponentId());
        configuration.setName(component.getName());
        configuration.setType(component.getComponentType());
        configuration.setVersion(component.getVersion());
        configuration.setRemoteControlable(component.isRemoteControlable());
        configuration.setRemoteVisible(component.isRemoteVisible());
        configuration.setVersion(component.getVersion());
        configuration.setStartup(component.isStartup());
        for (NodeSegment segment : component.getSegmentConfigurations()) {
            SegmentConfiguration segmentConfiguration = transSegmentToSegmentConfiguration(segment);
            if (segmentConfiguration != null)
                configuration.getSegments().add(segmentConfiguration);
        }
        return configuration;
    }

    /**
     * The XML, type and owner are filled only when the payload is XmlElementFormatable; otherwise
     * the segment carries just its name. The type is the payload's runtime class name, which
     * transSegmentToSegmentConfiguration later instantiates by reflection. A non-null nodeId wins
     * over componentId, so this method sets only one owner field.
     */
    protected static NodeSegment transSegmentConfigurationToSegment(SegmentConfiguration segmentConfiguration, String nodeId, String componentId) throws XmlAccessException {
        NodeSegment segment = new NodeSegment();
        segment.setName(segmentConfiguration.getName());
        XmlSerializable configuration = segmentConfiguration.getConfiguration();
        if (configuration instanceof XmlElementFormatable) {
            DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
            documentFormater.setFormater((XmlElementFormatable)configuration);
            String xml = documentFormater.exportObjectToString();
            segment.setXmlContent(xml);
            segment.setType(configuration.getClass().getName());
            if (nodeId != null)
                segment.setNodeId(nodeId);
            else
                segment.setComponentId(componentId);
        }
        return segment;
    }

    /**
     * Rebuilds the payload by instantiating the recorded class, which therefore needs an
     * accessible no-argument constructor; any reflection failure is wrapped in NodeException. The
     * new instance is attached as formater and then filled from the stored XML, so it becomes the
     * segment's configuration. A null type, or a class that is not XmlSerializable, yields null.
     */
    protected static SegmentConfiguration transSegmentToSegmentConfiguration(NodeSegment segment) throws NodeException, XmlAccessException {
        if (segment.getType() != null) {
            String type = segment.getType();
            Object object;
            try {
                object = Class.forName(type).newInstance();
            } catch (Exception e) {
                throw new NodeException(e);
            }
            if (object instanceof XmlSerializable) {
                XmlSerializable formater = (XmlSerializable)object;
                DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
                documentFormater.setFormater(formater);
                SegmentConfigurationImpl segmentConfiguration = new SegmentConfigurationImpl();
                documentFormater.importObjectFromString(segment.getXmlContent());
                segmentConfiguration.setName(segment.getName());
                segmentConfiguration.setConfiguration(formater);
                return segmentConfiguration;
            }
        }
        return null;
    }

    /**
     * Walks the step tree depth first, adding nested steps before the entry's own component. For
     * entry A with nested B, followed by C, the set receives B, A, C, and a component reached by
     * several steps is kept once. An id absent from componentMap adds null to the set.
     */
    private static void getFlowComponents(Set<NodeComponent> components, List<ComponentStepEntry> entrys, Map<String, NodeComponent> componentMap) throws XmlAccessException {
        for (ComponentStepEntry entry : entrys) {
            NodeComponent component = componentMap.get(entry.getComponentId());
            if (entry.getNextComponentSteps() != null)
                getFlowComponents(components, entry.getNextComponentSteps(), componentMap);
            components.add(component);
        }
    }

    /**
     * A null configuration list yields an empty set rather than null.
     */
    private static Set<NodeSegment> createSegments(List<SegmentConfiguration> segmentConfigurations, String nodeId, String componentId) throws XmlAccessException {
        Set<NodeSegment> segments = new HashSet<NodeSegment>();
        if (segmentConfigurations != null)
            for (SegmentConfiguration segmentConfiguration : segmentConfigurations) {
                segments.add(transSegmentConfigurationToSegment(segmentConfiguration, nodeId, componentId));
            }
        return segments;
    }

}
