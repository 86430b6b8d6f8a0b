/*
 * Collects the map keys under which audit record fields are stored, the DO_TYPE marker value that
 * identifies a map or text as an audit record, and the integer status codes with their
 * descriptions. AuditRecord uses these key strings when it parses, merges and prints records.
 * Changing a key's value therefore changes the text form that toString writes and buildRecord
 * reads back.
 */
package com.garneza.tsm.base.audit;

import org.apache.commons.lang.Validate;

public abstract class AuditConstants {
	public static final String DATA_SYSTEM_TYPE 		= "DS_TYPE";
	public static final String DATA_OBJECT_TYPE			= "DO_TYPE";
	public static final String SECURITY_OBJECT_ID		= "SO_ID";
	public static final String SECURITY_OBJECT_NAME		= "SO_NAME";
	public static final String SECURITY_OBJECT_ADDRESS	= "SO_ADDRESS";
	public static final String EVENT_CATEGORY			= "EVT_CATEGORY";
	public static final String START_TIME				= "START_TIME";
	public static final String END_TIME					= "END_TIME";
	public static final String DURATION					= "DURATION";
	public static final String SEVERITY					= "SEVERITY";
	public static final String RECORDER					= "RECORDER";
	public static final String SUBJECT					= "SUBJECT";
	public static final String SUBJECT_TYPE				= "SUBJECT_TYPE";
	public static final String SUBJECT_ADDRESS			= "SUBJECT_ADDRESS";
	public static final String BEHAVIOR_TYPE			= "BEHAVIOR_TYPE";
	public static final String BEHAVIOR					= "BEHAVIOR";
	public static final String OBJECT					= "OBJECT";
	public static final String OBJECT_TYPE				= "OBJECT_TYPE";
	public static final String OBJECT_ADDRESS			= "OBJECT_ADDRESS";
	public static final String SUCCESS					= "SUCCESS";
	public static final String DESCRIPTION				= "DESCRIPTION";
	public static final String REASON					= "REASON";
	public static final String ANNEXATION				= "ANNEXATION";
	
	/**
	 * Marker value that the parsing and map constructors of AuditRecord require under
	 * DATA_OBJECT_TYPE.
	 */
	public static final String DOT_AUDIT_RECORD = "TSM/AuditRecord";
	
	public static final int	FAILURE_STATUS		= 0;
	public static final int	SUCCESS_STATUS		= 1;
	
	/**
	 * Indexed by status code: statusDesc[FAILURE_STATUS] is "Failure" and
	 * statusDesc[SUCCESS_STATUS] is "Success".
	 */
	public static final String[] statusDesc = new String[] { "Failure", "Success" };

	/**
	 * Throws IllegalArgumentException through Validate for any value other than 0 or 1, so a value
	 * that passes is a valid index into statusDesc.
	 */
	public static final void validateStatus(int status) {
		Validate.isTrue(status == FAILURE_STATUS || status == SUCCESS_STATUS, "The value must be 0 or 1!");
	}
}
