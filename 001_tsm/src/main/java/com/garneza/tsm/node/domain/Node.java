/*
 * Maps one node to its own row in ND_NODE; with joined inheritance, that row joins the rows of
 * NodeResource and its parent type. The row holds a connect permission, an IP address, autonomy
 * and remote visibility/control flags, a type and a version. The node also owns its segment
 * configurations, flows and components, and sits in a tree through parent and children. The
 * collection setters swap a null argument for an empty set, so the setters never store null. The
 * removal cascades reach down the tree: deleting a node also deletes its flows, its components and
 * its child nodes, and so on through every level below.
 */
package com.garneza.tsm.node.domain;

import com.garneza.tsm.base.persistence.support.IpAddressType;
import com.garneza.tsm.base.type.IpAddress;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

/**
 * Registers the Hibernate type name "ip" and makes IpAddressType the default mapping for every
 * IpAddress property.
 */
@Entity
@Table(name = "ND_NODE")
@Inheritance(strategy = InheritanceType.JOINED)
@TypeDef(name = "ip", defaultForType = IpAddress.class, typeClass = IpAddressType.class)
public class Node extends NodeResource {
    private static final long serialVersionUID = 1L;

    /**
     * Every new instance is stamped with the resource type "/Node", which marks it among the other
     * NodeResource kinds ("/NdComp", "/NdFlow").
     */
    public Node() {
        this.setResourceType("/Node");
    }

    /** 连接权限, 默认为控制权限 */
    @Column(name = "CONN_PERM", nullable = false, length = 1)
    @Enumerated(value = EnumType.ORDINAL)
    private ConnectPermission connectPermission = ConnectPermission.CP_CTRL;
    /**
     * Converted to and from the column through the "ip" type declared on the class.
     */
    @Type(type = "ip")
    @Column(name = "IP", length = 40)
    // 节点IP
    private IpAddress ip;
    @Column(name = "AUTONOMY")
    // 节点实体自主运行标识
    private boolean autonomy = false;
    @Column(name = "NODE_TYPE", length = 32, nullable = false)
    // 节点类型
    private String nodeType;
    @Column(name = "VERSION")
    // 节点版本
    private String version = "1.0";
    @Column(name = "R_VISI")
    // 本节点是否可以被上级权限配置的节点可视
    private boolean remoteVisible = true;
    @Column(name = "R_CTRL")
    // 本节点是否可以被上级权限配置的节点控制
    private boolean remoteControlable = true;
    /**
     * NodeSegment owns this link through its nodeId property, so that property decides the stored
     * owner; cascade ALL means persisting, merging or deleting the node does the same to its
     * segments.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "nodeId")
    @ForeignKey(name = "none") // OWNER_ID holds a node's or a component's id: no foreign key
    private Set<NodeSegment> segmentConfigurations = new HashSet<NodeSegment>();

    /**
     * Only removal cascades here: deleting the node deletes its flows, but a new flow must be
     * persisted on its own, and its node field must be set, because NodeFlow owns the link.
     */
    @OneToMany(cascade = CascadeType.REMOVE, mappedBy = "node")
    private Set<NodeFlow> flows = new HashSet<NodeFlow>();

    /**
     * Same rule as for flows: removal cascades, but saving does not, and NodeComponent.node is the
     * side that is written to NODE_ID.
     */
    @OneToMany(cascade = CascadeType.REMOVE, mappedBy = "node")
    private Set<NodeComponent> components = new HashSet<NodeComponent>();

    /** 父节点 */
    @ManyToOne
    @JoinColumn(name = "PARENT_ID")
    private Node parent;
    /** 下级节点 */
    @OneToMany(cascade = CascadeType.REMOVE, mappedBy = "parent")
    private Set<Node> children = new HashSet<Node>();

    public ConnectPermission getConnectPermission() {
        return connectPermission;
    }

    /**
     * The column keeps the enum ordinal in one character, so CP_DENY is 0, CP_CTRL 1 and CP_WORK
     * 2; reordering the enum constants would change the meaning of rows already stored.
     */
    public void setConnectPermission(ConnectPermission connectPermission) {
        this.connectPermission = connectPermission;
    }

    public IpAddress getIp() {
        return ip;
    }

    public void setIp(IpAddress ip) {
        this.ip = ip;
    }

    public boolean isAutonomy() {
        return autonomy;
    }

    public void setAutonomy(boolean autonomy) {
        this.autonomy = autonomy;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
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

    public Set<NodeSegment> getSegmentConfigurations() {
        return segmentConfigurations;
    }

    /**
     * A null argument becomes an empty set, so callers can always iterate the result of the
     * getter.
     */
    public void setSegmentConfigurations(Set<NodeSegment> segmentConfigurations) {
        if (segmentConfigurations == null) {
            segmentConfigurations = new HashSet<NodeSegment>();
        }
        this.segmentConfigurations = segmentConfigurations;
    }

    public Set<NodeComponent> getComponents() {
        return components;
    }

    public void setComponents(Set<NodeComponent> components) {
        if (components == null) {
            components = new HashSet<NodeComponent>();
        }
        this.components = components;
    }

    public Set<NodeFlow> getFlows() {
        return flows;
    }

    public void setFlows(Set<NodeFlow> flows) {
        if (flows == null) {
            flows = new HashSet<NodeFlow>();
        }
        this.flows = flows;
    }

    public Node getParent() {
        return parent;
    }

    /**
     * PARENT_ID is written from this field alone; adding a node to someone's children set without
     * calling this leaves the database link unchanged.
     */
    public void setParent(Node parent) {
        this.parent = parent;
    }

    public Set<Node> getChildren() {
        return children;
    }

    /**
     * The children set is the inverse side, mapped by parent, so it only mirrors PARENT_ID;
     * because of its REMOVE cascade, deleting a node deletes its whole subtree.
     */
    public void setChildren(Set<Node> children) {
        if (children == null) {
            children = new HashSet<Node>();
        }
        this.children = children;
    }

}
