/*
 * Enumerates audit flag levels and maps integer codes back to them.
 */
package com.garneza.tsm.base.audit;

public enum AuditFlag {
	DEPENDENCY,
	NONE,
	FAILURE,
	SUCCESS,
	ALL;
	
	/**
	 * Codes 0, 2, 3 and 4 give the constant with that ordinal; 1 and any other value, negatives
	 * included, fall back to NONE.
	 */
	public static AuditFlag valueOf(int oridinal)
	{
		switch (oridinal) {
		case 0:
			return DEPENDENCY;
		case 2:
			return FAILURE;
		case 3:
			return SUCCESS;
		case 4:
			return ALL;
		default:
			return NONE;
		}
	}
}
