/*
 * Maps a flow that belongs to a node, stored in ND_FLOW with its definition kept as XML text in a
 * required LOB column. A flow refers to any number of components through the ND_FLOW_COMPONENT
 * join table, and this side owns that table. The owning node is fetched lazily.
 */
package com.garneza.tsm.node.domain;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "ND_FLOW")
@Inheritance(strategy = InheritanceType.JOINED)
public class NodeFlow extends NodeResource {
    private static final long serialVersionUID = 1L;

    public NodeFlow() {
        this.setResourceType("/NdFlow");
    }

    /**
     * Lazy fetch: the node is loaded on first access, which needs an open Hibernate session at
     * that moment.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NODE_ID")
    private Node node;

    /**
     * Each row pairs a flow's RES_ID with a component's RES_ID; no cascade is declared, so the
     * components must already be persisted when the flow is saved.
     */
    @ManyToMany
    @JoinTable(name = "ND_FLOW_COMPONENT", joinColumns = { @JoinColumn(name = "FLOW_ID", referencedColumnName = "RES_ID") }, inverseJoinColumns = { @JoinColumn(name = "COMP_ID", referencedColumnName = "RES_ID") })
    private Set<NodeComponent> components = new HashSet<NodeComponent>();

    // 流程XML
    @Lob
    @Type(type = "text")
    @Column(name = "FLOW_XML", nullable = false)
    private String flowXml;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Set<NodeComponent> getComponents() {
        return components;
    }

    /**
     * A null argument becomes an empty set, which clears the join-table rows for this flow on the
     * next flush.
     */
    public void setComponents(Set<NodeComponent> components) {
        if (components == null) {
            components = new HashSet<NodeComponent>();
        }
        this.components = components;
    }

    public String getFlowXml() {
        return flowXml;
    }

    public void setFlowXml(String flowXml) {
        this.flowXml = flowXml;
    }
}
