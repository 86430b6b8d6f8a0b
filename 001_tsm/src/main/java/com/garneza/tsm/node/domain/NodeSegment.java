package com.garneza.tsm.node.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

/**
 * A configuration segment of a node or of a component: its XML text, the class that reads it, and
 * the XML it replaced. The owner is a node or a component; both nodeId and componentId map to the
 * one OWNER_ID column, so either setter sets the owner and, once read back, both hold it.
 * componentId writes the column, nodeId only reads it.
 */
@Entity
@Table(name = "ND_SEGMENT")
public class NodeSegment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated on save when not set.
     */
    @Id
    @GenericGenerator(name = "UUID", strategy = "com.garneza.tsm.base.persistence.support.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "SEG_ID", length = 24)
    private String id;
    // 配置段名称
    @Column(name = "SEG_NAME", length = 128)
    private String name;
    // 配置段的类名
    @Column(name = "SEG_TYPE", length = 256)
    private String type;
    // 当前配置XML
    @Lob
    @Type(type = "text")
    @Column(name = "XML_CONTENT")
    private String xmlContent;
    // 上一次配置XML
    @Lob
    @Type(type = "text")
    @Column(name = "LAST_XML_CONTENT")
    private String lastXmlContent;
    /**
     * Inverse side of Node.segmentConfigurations; read only, componentId writes the column.
     */
    @Column(name = "OWNER_ID", length = 24, insertable = false, updatable = false)
    private String nodeId;
    /**
     * Inverse side of NodeComponent.segmentConfigurations; writes OWNER_ID.
     */
    @Column(name = "OWNER_ID", length = 24)
    private String componentId;

    public String getId() {
        return id;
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

    public String getXmlContent() {
        return xmlContent;
    }

    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    public String getLastXmlContent() {
        return lastXmlContent;
    }

    public void setLastXmlContent(String lastXmlContent) {
        this.lastXmlContent = lastXmlContent;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Sets the owner: OWNER_ID is shared with componentId, which is set too.
     */
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
        this.componentId = nodeId;
    }

    public String getComponentId() {
        return componentId;
    }

    /**
     * Sets the owner: OWNER_ID is shared with nodeId, which is set too.
     */
    public void setComponentId(String componentId) {
        this.componentId = componentId;
        this.nodeId = componentId;
    }
}
