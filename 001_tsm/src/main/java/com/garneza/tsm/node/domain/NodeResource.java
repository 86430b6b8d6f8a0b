/*
 * The common joined-inheritance level in ND_RESOURCE between Resource and the node, component and
 * flow entities; it adds no columns of its own.
 */
package com.garneza.tsm.node.domain;

import com.garneza.tsm.base.persistence.Resource;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "ND_RESOURCE")
@Inheritance(strategy = InheritanceType.JOINED)
public class NodeResource extends Resource {
    private static final long serialVersionUID = 1L;
}
