/*
 * Represents one audit event as a map from AuditConstants keys to typed values: strings, dates,
 * severity, duration, IP addresses, a success Boolean and a string-to-string annexation map. Every
 * constructor first fills in defaults. It then keeps them, overwrites them by parsing text, or
 * replaces the whole map with a caller's map. The last two require the DO_TYPE marker to equal
 * DOT_AUDIT_RECORD. Setters validate their argument and write straight into the map, getEndTime
 * and getDuration fill in missing values, merge folds in another map, and toString writes the
 * "{KEY=value}" text that buildRecord reads back.
 */
package com.garneza.tsm.base.audit;

import com.garneza.tsm.base.type.BaseTypeCreateException;
import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.base.type.Duration;
import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.base.type.Severity;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.StringSpliter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.Validate;

public class AuditRecord implements Serializable {
	/**
	 * toString writes this text for a null value, and buildRecord turns it back into null.
	 */
	public	static final String		NULL				= "NULL";
	public	static final String		EQUAL				= "=";
	public	static final char		SEPARATOR			= ',';
	public	static final char		BEGIN_ENCLOSURE		= '{';
	public	static final char		END_ENCLOSURE		= '}';
	public	static final String		NOT_AVAILABLE		= "N/A";

	private static final long		serialVersionUID	= 1L;

	/**
	 * Backing store for every field; toMap returns this same instance, so changes made through it
	 * appear in this record.
	 */
	protected Map<String, Object>	record				= new HashMap<String, Object>();

	/**
	 * Known field keys checked by isRecordKey; DATA_OBJECT_TYPE and DESCRIPTION are not in this
	 * list.
	 */
	protected static String[]		RECORD_KEYS			= new String[] {
    	AuditConstants.DATA_SYSTEM_TYPE,
    	AuditConstants.SECURITY_OBJECT_ID,
    	AuditConstants.SECURITY_OBJECT_NAME,
    	AuditConstants.SECURITY_OBJECT_ADDRESS,
    	AuditConstants.EVENT_CATEGORY,
    	AuditConstants.START_TIME,
		AuditConstants.END_TIME,
		AuditConstants.SEVERITY,
		AuditConstants.DURATION,
		AuditConstants.SUBJECT_TYPE,
		AuditConstants.SUBJECT,
		AuditConstants.SUBJECT_ADDRESS,
		AuditConstants.OBJECT_TYPE,
		AuditConstants.OBJECT,
		AuditConstants.OBJECT_ADDRESS,
		AuditConstants.BEHAVIOR_TYPE,
		AuditConstants.BEHAVIOR,
		AuditConstants.SUCCESS,
		AuditConstants.REASON,
		AuditConstants.RECORDER,
		AuditConstants.ANNEXATION
	};

	/**
	 * Besides the marker, the defaults are lowest severity, an N/A category, IpAddress.MIN_ADDRESS
	 * for all three addresses, success true and an empty annexation; times and the other string
	 * fields stay unset, so their getters return null.
	 */
	public AuditRecord() {
		setDataObjectType(AuditConstants.DOT_AUDIT_RECORD);
    	
    	setSeverity(Severity.LOWEST);
    	setCategory(NOT_AVAILABLE);
    	setSecurityObjectAddress(IpAddress.MIN_ADDRESS);
		setSubjectAddress(IpAddress.MIN_ADDRESS);
		setObjectAddress(IpAddress.MIN_ADDRESS);
		setSuccess(true);
    	
    	setAnnexation(new HashMap<String, String>());
	}

	/**
	 * Starts from the same defaults as the no-argument constructor, so any key missing from the
	 * text keeps its default value.
	 */
	public AuditRecord(String record) throws BaseTypeCreateException {
		setDataObjectType(AuditConstants.DOT_AUDIT_RECORD);
    	
    	setSeverity(Severity.LOWEST);
    	setCategory(NOT_AVAILABLE);
    	setSecurityObjectAddress(IpAddress.MIN_ADDRESS);
		setSubjectAddress(IpAddress.MIN_ADDRESS);
		setObjectAddress(IpAddress.MIN_ADDRESS);
		setSuccess(true);
    	
    	setAnnexation(new HashMap<String, String>());
    	
		// A null or empty string throws IllegalArgumentException before any parsing happens.
		Validate.notEmpty(record, "record is empty!");
		buildRecord(record);
		
		// The default marker was stored before parsing, so text without a DO_TYPE key still
		// passes; text whose DO_TYPE has another value, is NULL or is empty is rejected.
		Object value = this.record.get(AuditConstants.DATA_OBJECT_TYPE);
		if (value == null || !value.equals(AuditConstants.DOT_AUDIT_RECORD)) {
			throw new IllegalArgumentException(StringFormater.format("Record '{}' is not an audit record!", record));
		}
	}

	public AuditRecord(Map<String, Object> record) {
		setDataObjectType(AuditConstants.DOT_AUDIT_RECORD);
    	
    	setSeverity(Severity.LOWEST);
    	setCategory(NOT_AVAILABLE);
    	setSecurityObjectAddress(IpAddress.MIN_ADDRESS);
		setSubjectAddress(IpAddress.MIN_ADDRESS);
		setObjectAddress(IpAddress.MIN_ADDRESS);
		setSuccess(true);
    	
    	setAnnexation(new HashMap<String, String>());
    	
		// If DO_TYPE holds a non-String value, the cast in isAuditRecordMap throws
		// ClassCastException instead of returning false.
		if (!isAuditRecordMap(record)) {
			throw new IllegalArgumentException("It's not an audit record!");
		}

		// The defaults set above are discarded because the caller's own map becomes the store.
		// Fields missing from it read as null, with isSuccess then returning true, and later
		// setter calls write into the caller's map.
		this.record = record;
	}

	/**
	 * Returns true only when DO_TYPE is exactly DOT_AUDIT_RECORD; a missing or null value gives
	 * false, and a null map throws NullPointerException.
	 */
	public static boolean isAuditRecordMap(Map<String, Object> record) {
		String value = (String)record.get(AuditConstants.DATA_OBJECT_TYPE);
		if (value == null) {
			return false;
		}

		return value.equals(AuditConstants.DOT_AUDIT_RECORD)? true : false;
	}

	// Parses "{KEY=value},{KEY=value},..." into the record map
	protected void buildRecord(String record) throws BaseTypeCreateException {
		// The next line drops the first and last character of each segment, so segments must still
		// include their braces.
		Collection<String> segs = StringSpliter.enclosureSplit(record, SEPARATOR, BEGIN_ENCLOSURE, END_ENCLOSURE);
		for (String seg : segs) {
			// For "{SEVERITY=3}" this leaves "SEVERITY=3"; a segment shorter than two characters
			// makes substring throw StringIndexOutOfBoundsException.
			seg = seg.substring(1, seg.length() - 1);
			// Only the first '=' splits the segment, so "REASON=a=b" gives key REASON and value
			// "a=b"; a segment with no '=' is skipped silently.
			int pos = seg.indexOf(EQUAL);
			if (pos == -1) {
				continue;
			}

			String key = seg.substring(0, pos);
			String value = seg.substring(pos + 1);
			// Both the literal NULL and an empty value store null, so a null written by toString
			// reads back as null and replaces any default; an empty ANNEXATION is an empty map.
			if (value.equals(NULL) || (value.length() == 0 && !key.equals(AuditConstants.ANNEXATION))) {
				this.record.put(key, null);
			} else if (key.equals(AuditConstants.START_TIME) || key.equals(AuditConstants.END_TIME)) {
				// Typed keys are converted through BaseTypeFactory. A conversion failure
				// propagates as BaseTypeCreateException and stops the loop, and keys parsed before
				// it remain in the map.
				this.record.put(key, BaseTypeFactory.createDate(value, null));
			} else if (key.equals(AuditConstants.SEVERITY)) {
				this.record.put(key, BaseTypeFactory.createSeverity(value));
			} else if (key.equals(AuditConstants.DURATION)) {
				this.record.put(key, BaseTypeFactory.createDuration(value));
			} else if (key.equals(AuditConstants.ANNEXATION)) {
				this.record.put(key, BaseTypeFactory.createMap(value));
			} else if (key.equals(AuditConstants.SECURITY_OBJECT_ADDRESS) || key.equals(AuditConstants.SUBJECT_ADDRESS)
					|| key.equals(AuditConstants.OBJECT_ADDRESS)) {
				this.record.put(key, BaseTypeFactory.createIpAddress(value));
			} else if (key.equals(AuditConstants.SUCCESS)) {
				this.record.put(key, BaseTypeFactory.createBoolean(value));
			} else {
				// All other keys are stored as the raw string.
				this.record.put(key, value);
			}
		}
	}

	public String getDataSystemType() {
		// Getters cast the stored object, so a value of another type, such as a String put in
		// through toMap, throws ClassCastException.
		return (String)record.get(AuditConstants.DATA_SYSTEM_TYPE);
	}

	public void setDataSystemType(String dataSystemType) {
		// String setters use Validate.notEmpty, so null or "" throws IllegalArgumentException. A
		// null field can only come from parsing or from the map returned by toMap.
		Validate.notEmpty(dataSystemType, "dataSystemType is empty!");
		record.put(AuditConstants.DATA_SYSTEM_TYPE, dataSystemType);
	}

	protected void setDataObjectType(String dataObjectType) {
		// Writes the marker without validation; the parsing and map constructors reject any marker
		// other than DOT_AUDIT_RECORD.
		record.put(AuditConstants.DATA_OBJECT_TYPE, dataObjectType);
	}

	public String getSecurityObjectId() {
		return (String)record.get(AuditConstants.SECURITY_OBJECT_ID);
	}

	public void setSecurityObjectId(String securityObjectId) {
		Validate.notEmpty(securityObjectId, "securityObjectId is empty!");
		record.put(AuditConstants.SECURITY_OBJECT_ID, securityObjectId);
	}

	public String getSecurityObjectName() {
		return (String)record.get(AuditConstants.SECURITY_OBJECT_NAME);
	}

	public void setSecurityObjectName(String securityObjectName) {
		Validate.notEmpty(securityObjectName, "securityObjectName is empty!");
		record.put(AuditConstants.SECURITY_OBJECT_NAME, securityObjectName);
	}

	public IpAddress getSecurityObjectAddress() {
		return (IpAddress)record.get(AuditConstants.SECURITY_OBJECT_ADDRESS);
	}

	public void setSecurityObjectAddress(IpAddress securityObjectAddress) {
		Validate.notNull(securityObjectAddress, "securityObjectAddress is null!");
		record.put(AuditConstants.SECURITY_OBJECT_ADDRESS, securityObjectAddress);
	}

	public String getCategory() {
		return (String)record.get(AuditConstants.EVENT_CATEGORY);
	}

	public void setCategory(String category) {
		Validate.notEmpty(category, "category is empty!");
		record.put(AuditConstants.EVENT_CATEGORY, category);
	}

	public Date getStartTime() {
		return (Date)record.get(AuditConstants.START_TIME);
	}

	public void setStartTime(Date startTime) {
		// Setting the start time does not refresh an END_TIME or DURATION that is already stored,
		// whether it was set or derived earlier.
		Validate.notNull(startTime, "startTime is null!");
		record.put(AuditConstants.START_TIME, startTime);
	}

	// Derives the end time from start time and duration when not set
	public Date getEndTime() {
		Date endTime = (Date)record.get(AuditConstants.END_TIME);
		if (endTime == null) {
			Date startTime = getStartTime();
			if (startTime == null) {
				return null;
			}

			Duration duration = (Duration)record.get(AuditConstants.DURATION);
			if (duration != null) {
				// The value from getDuration is added to the start's epoch milliseconds: a start
				// of 1000 and a duration of 500 give an end of 1500.
				endTime = new Date(startTime.getTime() + duration.getDuration());
			} else {
				// Without a duration, the end time equals the start time.
				endTime = startTime;
			}

			// The derived end time is stored, so later changes to the start time or duration no
			// longer affect it.
			setEndTime(endTime);
		}

		return endTime;
	}

	public void setEndTime(Date endTime) {
		Validate.notNull(endTime, "endTime is null!");
		record.put(AuditConstants.END_TIME, endTime);
	}

	// Derives the duration from start and end time when not set
	public Duration getDuration() {
		Duration duration = (Duration)record.get(AuditConstants.DURATION);
		if (duration == null) {
			long num = 0;
			// Reads END_TIME directly rather than through getEndTime, so the two derivations never
			// call each other.
			Date endTime = (Date)record.get(AuditConstants.END_TIME);
			if (endTime != null) {
				// Needs START_TIME whenever END_TIME is stored; a null start time throws
				// NullPointerException here.
				num = endTime.getTime() - getStartTime().getTime();
				// The order of start and end does not matter: a start of 1500 and an end of 1000
				// give 500, the same as the reverse.
				num = Math.abs(num);
			}

			// With no end time the duration is 0, and that 0 is stored, so a later setEndTime does
			// not change it.
			duration = new Duration(num);
			record.put(AuditConstants.DURATION, duration);
		}

		return duration;
	}

	public void setDuration(Duration duration) {
		Validate.notNull(duration, "duration is null!");
		record.put(AuditConstants.DURATION, duration);
	}

	public Severity getSeverity() {
		return (Severity)record.get(AuditConstants.SEVERITY);
	}

	public void setSeverity(Severity severity) {
		Validate.notNull(severity, "severity is null!");
		record.put(AuditConstants.SEVERITY, severity);
	}

	public String getSubjectType() {
		return (String)record.get(AuditConstants.SUBJECT_TYPE);
	}

	public void setSubjectType(String subjectType) {
		Validate.notEmpty(subjectType, "subjectType is empty!");
		record.put(AuditConstants.SUBJECT_TYPE, subjectType);
	}

	public String getSubject() {
		return (String)record.get(AuditConstants.SUBJECT);
	}

	public void setSubject(String subject) {
		Validate.notEmpty(subject, "subject is empty!");
		record.put(AuditConstants.SUBJECT, subject);
	}

	public IpAddress getSubjectAddress() {
		return (IpAddress)record.get(AuditConstants.SUBJECT_ADDRESS);
	}

	public void setSubjectAddress(IpAddress subjectAddress) {
		Validate.notNull(subjectAddress, "subjectAddress is null!");
		record.put(AuditConstants.SUBJECT_ADDRESS, subjectAddress);
	}

	public String getBehaviorType() {
	    return (String)record.get(AuditConstants.BEHAVIOR_TYPE);
	}

	public void setBehaviorType(String behaviorType) {
		Validate.notEmpty(behaviorType, "behaviorType is empty!");
		record.put(AuditConstants.BEHAVIOR_TYPE, behaviorType);
	}

	public String getBehavior() {
	    return (String)record.get(AuditConstants.BEHAVIOR);
	}

	public void setBehavior(String behavior) {
		Validate.notEmpty(behavior, "behavior is empty!");
		record.put(AuditConstants.BEHAVIOR, behavior);
	}

	public String getObjectType() {
		return (String)record.get(AuditConstants.OBJECT_TYPE);
	}

	public void setObjectType(String objectType) {
		Validate.notEmpty(objectType, "object is empty!");
		record.put(AuditConstants.OBJECT_TYPE, objectType);
	}

	public String getObject() {
		return (String)record.get(AuditConstants.OBJECT);
	}

	public void setObject(String object) {
		Validate.notEmpty(object, "object is empty!");
		record.put(AuditConstants.OBJECT, object);
	}

	public IpAddress getObjectAddress() {
		return (IpAddress)record.get(AuditConstants.OBJECT_ADDRESS);
	}

	public void setObjectAddress(IpAddress objectAddress) {
		Validate.notNull(objectAddress, "objectAddress is null!");
		record.put(AuditConstants.OBJECT_ADDRESS, objectAddress);
	}

	public boolean isSuccess() {
		Boolean status = (Boolean)record.get(AuditConstants.SUCCESS);

		// A missing or null SUCCESS value counts as success.
		return status == null ? true : status.booleanValue();
	}

	public void setSuccess(boolean success) {
		record.put(AuditConstants.SUCCESS, success);
	}

	public String getReason() {
		return (String)record.get(AuditConstants.REASON);
	}

	public void setReason(String reason) {
		// Unlike the other string setters, only null is rejected here. An empty reason is
		// accepted, but buildRecord reads an empty value back as null.
		Validate.notNull(reason, "reason is null!");
		record.put(AuditConstants.REASON, reason);
	}

	public String getDescription() {
		return (String)record.get(AuditConstants.DESCRIPTION);
	}

	public void setDescription(String description) {
		Validate.notEmpty(description, "description is empty!");

		record.put(AuditConstants.DESCRIPTION, description);
	}

	public String getRecorder() {
		return (String)record.get(AuditConstants.RECORDER);
	}

	public void setRecorder(String recorder) {
		Validate.notEmpty(recorder, "recorder is empty!");
		record.put(AuditConstants.RECORDER, recorder);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getAnnexation() {
		// Returns the stored map itself, so callers and merge change it in place; the result is
		// null when a map given to the constructor had no ANNEXATION entry.
		return (Map<String, String>)record.get(AuditConstants.ANNEXATION);
	}

	public void setAnnexation(Map<String, String> annexation) {
		// The given map is stored as is, so later changes the caller makes to it show up in the
		// record.
		Validate.notNull(annexation, "annexation is null!");
		record.put(AuditConstants.ANNEXATION, annexation);
	}

	// Known keys are stored in the record, unknown keys go into the annexation
	@SuppressWarnings("unchecked")
	public void merge(Map<String, Object> record) {
		Validate.notNull(record, "record is null!");
		Set<Entry<String, Object>> entrys = record.entrySet();
		for (Entry<String, Object> entry : entrys) {
			String key = entry.getKey();
			if (AuditConstants.DATA_SYSTEM_TYPE.equals(key)
					|| AuditConstants.SECURITY_OBJECT_ID.equals(key)
					|| AuditConstants.SECURITY_OBJECT_NAME.equals(key)
					|| AuditConstants.EVENT_CATEGORY.equals(key)
					|| AuditConstants.SUBJECT_TYPE.equals(key)
					|| AuditConstants.SUBJECT.equals(key)
					|| AuditConstants.OBJECT_TYPE.equals(key)
					|| AuditConstants.OBJECT.equals(key)
					|| AuditConstants.BEHAVIOR_TYPE.equals(key)
					|| AuditConstants.BEHAVIOR.equals(key)
					|| AuditConstants.REASON.equals(key)
					|| AuditConstants.RECORDER.equals(key)) {
				// Known string keys store the value's toString(), so non-string values are
				// converted and a null value throws NullPointerException.
				this.record.put(key, entry.getValue().toString());
			} else if (AuditConstants.START_TIME.equals(key)
					|| AuditConstants.END_TIME.equals(key)) {
				// Typed keys are cast, so a value of the wrong type throws ClassCastException,
				// while a null value passes the cast and clears the field.
				this.record.put(key, (Date)entry.getValue());
			} else if (AuditConstants.SECURITY_OBJECT_ADDRESS.equals(key)
					|| AuditConstants.SUBJECT_ADDRESS.equals(key)
					|| AuditConstants.OBJECT_ADDRESS.equals(key)) {
				this.record.put(key, (IpAddress)entry.getValue());
			} else if (AuditConstants.SEVERITY.equals(key)) {
				this.record.put(key, (Severity)entry.getValue());
			} else if (AuditConstants.DURATION.equals(key)) {
				this.record.put(key, (Duration)entry.getValue());
			} else if (AuditConstants.SUCCESS.equals(key)) {
				this.record.put(key, (Boolean)entry.getValue());
			} else if (AuditConstants.ANNEXATION.equals(key)) {
				// Entries are added into the existing annexation map, overwriting values under the
				// same keys, rather than replacing the map.
				getAnnexation().putAll((Map<String, String>)entry.getValue());
			} else {
				// DESCRIPTION, DO_TYPE and every unknown key end up here as strings, not as record
				// fields.
				getAnnexation().put(key, entry.getValue().toString());
			}
		}
	}

	protected static boolean isRecordKey(String key) {
		// A linear scan over RECORD_KEYS; a null key returns false because equals(null) is false.
		for (int i = 0; i < RECORD_KEYS.length; ++i) {
			if (RECORD_KEYS[i].equals(key)) {
				return true;
			}
		}

		return false;
	}

	public Map<String, Object> toMap() {
		// Returns the live backing map, not a copy; the typed getters expect the value types that
		// buildRecord and the setters store.
		return record;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Set<Entry<String, Object>> entrys = record.entrySet();
		// Entries appear in HashMap iteration order, which is unspecified, so two equal records
		// may print their fields in different orders.
		for (Entry<String, Object> entry : entrys) {
			StringBuffer tmp = new StringBuffer();
			String value = NULL;
			// A null value is written as the NULL text so that buildRecord can restore it as null.
			if (entry.getValue() != null) {
				value = BaseTypeFactory.toString(entry.getValue(), null);
			}
			tmp.append(BEGIN_ENCLOSURE).append(entry.getKey()).append(EQUAL)
				.append(value).append(END_ENCLOSURE);
			// The separator goes before every entry except the first, so the output has no leading
			// or trailing comma.
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(tmp);
		}
		
		return sb.toString();
	}
}
