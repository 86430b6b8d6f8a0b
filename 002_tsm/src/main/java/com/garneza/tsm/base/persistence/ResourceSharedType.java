/*
 * Whether a resource is shared: general or special case.
 */
package com.garneza.tsm.base.persistence;

/**
 * 资源共享情况，有：通用资源、特例资源
 */
public enum ResourceSharedType {

	GENERAL, SPECIAL
}
