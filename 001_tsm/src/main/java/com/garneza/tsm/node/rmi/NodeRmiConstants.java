package com.garneza.tsm.node.rmi;

/**
 * Limits for remote delegate objects created by NodeRemoteServicesProxy.
 */
public abstract class NodeRmiConstants {
	/** Maximum of delegate objects' count */
	public static final int MAX_DELEGATE_OBJECT_COUNT = 1000;
	/** Timeout for delegate object(seconds) */
	public static final long DELEGATE_OBJECT_EXPIRATION = 60 * 60 * 8;
}
