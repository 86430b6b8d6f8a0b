/*
 * Stores one row in ND_MOD_SEMAPHORE: a generated string key and a modification time in a long.
 * The mapping annotations sit on the getters, so Hibernate uses property access and reads and
 * writes the values through these getters and setters, not the fields.
 */
package com.garneza.tsm.node.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "ND_MOD_SEMAPHORE")
public class NodeSemaphore {
    private String uuid;

    private long modifiedTime;

    /**
     * The key comes from the custom UUIDGenerator when the row is first persisted and fits a
     * 24-character column.
     */
    @Id
    @GenericGenerator(name = "UUID", strategy = "com.garneza.tsm.base.persistence.support.UUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "UUID", length = 24)
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Column(name = "MODIFIED_TIME")
    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
