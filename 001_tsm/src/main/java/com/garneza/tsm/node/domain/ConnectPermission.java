package com.garneza.tsm.node.domain;

/**
 * Node stores this by ordinal, so reordering or inserting constants changes the meaning of stored
 * rows.
 */
public enum ConnectPermission {
    /** 禁止 */
    CP_DENY,
    /** 控制 */
    CP_CTRL,
    /** 工作 */
    CP_WORK
}
