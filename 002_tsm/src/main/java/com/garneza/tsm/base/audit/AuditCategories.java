/*
 * Defines the path-style category strings shared by audit events.
 */
package com.garneza.tsm.base.audit;

public abstract class AuditCategories {
	// 审计分类
	public static final String	CAT_SYSTEM = "/System";
	public static final String	CAT_CONFIGURATION = "/Configuration";
}
