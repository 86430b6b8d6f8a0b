/*
 * Builds audit records in which the node describes itself and sends them through its own context.
 * createAuditRecord fills the security-object fields from the NodeContext, and the category
 * helpers add "/Configuration" or "/System". fillSubject names the same node as the subject. The
 * record methods combine these with a behavior of "start", "stop" or "upgrade" and the success
 * flag.
 */
package com.garneza.tsm.node.support;

import com.garneza.tsm.base.audit.AuditRecord;
import com.garneza.tsm.node.NodeContext;

/**
 * 用来帮助节点自动生成一些关于自己的审计记录<br>
 * <br>
 */
public abstract class  AuditRecordHelper {
 
	public static AuditRecord createConfigAuditRecord(NodeContext nodeContext){
		AuditRecord record = createAuditRecord(nodeContext);
		record.setCategory("/Configuration");
		return record;
	}
	 
	public static AuditRecord createSystemAuditRecord(NodeContext nodeContext){
		AuditRecord record = createAuditRecord(nodeContext);
		record.setCategory("/System");
		return record;
	}
	
	/**
	 * Only the object side is filled here; subject, category, behavior and outcome are left to the
	 * callers.
	 */
	protected static AuditRecord createAuditRecord(NodeContext nodeContext){
		AuditRecord record = new AuditRecord();
		record.setSecurityObjectId(nodeContext.getId());
		record.setSecurityObjectName(nodeContext.getName());
		record.setSecurityObjectAddress(nodeContext.getIp());
		record.setDataSystemType(nodeContext.getType());
		return record;
	}
	
	protected static void fillSubject(AuditRecord record, NodeContext nodeContext){
		record.setSubjectType(nodeContext.getType());
		record.setSubject(nodeContext.getName());
		record.setSubjectAddress(nodeContext.getIp());		
	}
	
	/**
	 * Start, stop and upgrade records differ only in their behavior string, and each one goes out
	 * through nodeContext.sendAuditRecord.
	 */
	public static void recordNodeStart(NodeContext nodeContext, boolean success){
		AuditRecord record = createSystemAuditRecord(nodeContext);
		fillSubject(record, nodeContext);
		record.setBehavior("start");
		record.setSuccess(success);
		nodeContext.sendAuditRecord(record);
	}
	
	public static void recordNodeStop(NodeContext nodeContext, boolean success){
		AuditRecord record = createSystemAuditRecord(nodeContext);
		fillSubject(record, nodeContext);
		record.setBehavior("stop");
		record.setSuccess(success);	
		nodeContext.sendAuditRecord(record);
	}
	
	public static void recordNodeUpgrade(NodeContext nodeContext, boolean success){
		AuditRecord record = createSystemAuditRecord(nodeContext);
		fillSubject(record, nodeContext);
		record.setBehavior("upgrade");
		record.setSuccess(success);	
		nodeContext.sendAuditRecord(record);
	}

}
