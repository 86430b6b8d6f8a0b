/*
 * Maps a component that belongs to a node, stored in ND_COMPONENT and joined to the NodeResource
 * table. It carries a required component id and type, a version, remote visibility/control flags
 * and a startup flag. NODE_ID ties it to its owning Node; Node.components is only the mirror of
 * this link. Its segment configurations are keyed by the NodeSegment componentId property, and
 * every persistence operation cascades to them.
 */
package com.garneza.tsm.node.domain;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.ForeignKey;

@Entity
@Table(name = "ND_COMPONENT")
@Inheritance(strategy = InheritanceType.JOINED)
public class NodeComponent extends NodeResource {
    private static final long serialVersionUID = 1L;

    /**
     * The resource type "/NdComp" distinguishes components from nodes and flows.
     */
    public NodeComponent() {
        this.setResourceType("/NdComp");
    }

    /**
     * Required, at most 128 characters; it is a column of its own, apart from the identifier
     * inherited from the resource hierarchy.
     */
    @Column(name = "COMP_ID", nullable = false, length = 128)
    private String componentId;
    @Column(name = "COMP_TYPE", nullable = false, length = 32)
    private String componentType;
    @Column(name = "VERSION")
    private String version = "1.0";
    @Column(name = "R_VISI")
    // 本节点是否可以被上级权限配置的节点可视
    private boolean remoteVisible = true;
    @Column(name = "R_CTRL")
    // 本节点是否可以被上级权限配置的节点控制
    private boolean remoteControlable = true;
    /** 是否随动力管理启动而启动 */
    @Column(name = "STARTUP")
    private boolean startup = true;
    /**
     * This is the owning side of Node.components, so setting this field is what writes NODE_ID.
     */
    @ManyToOne
    @JoinColumn(name = "NODE_ID")
    private Node node;
    /**
     * Segments point back through their componentId property; cascade ALL saves and deletes them
     * together with the component.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "componentId")
    @ForeignKey(name = "none") // OWNER_ID holds a node's or a component's id: no foreign key
    private Set<NodeSegment> segmentConfigurations = new HashSet<NodeSegment>();

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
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

    public boolean isStartup() {
        return startup;
    }

    public void setStartup(boolean startup) {
        this.startup = startup;
    }

    public Node getNode() {
        return node;
    }

    /**
     * Set this before persisting; the parent Node only cascades removal, so adding the component
     * to the node's set alone does not store the link.
     */
    public void setNode(Node node) {
        this.node = node;
    }

    public Set<NodeSegment> getSegmentConfigurations() {
        return segmentConfigurations;
    }

    /**
     * A null argument is replaced with an empty set, so the getter never returns null after this
     * call.
     */
    public void setSegmentConfigurations(Set<NodeSegment> segmentConfigurations) {
        if (segmentConfigurations == null) {
            segmentConfigurations = new HashSet<NodeSegment>();
        }
        this.segmentConfigurations = segmentConfigurations;
    }
}
