/*
 * Decorates a NodeContext: every interface method forwards unchanged to the wrapped delegate, and
 * two typed accessors read well-known affixes from it. Because getFileBackup and getTypeDef go
 * through getAffix, overriding getAffix in a subclass also changes what they return.
 */
package com.garneza.tsm.node.support;

import com.garneza.tsm.base.audit.AuditRecord;
import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.framework.interfaces.TypeDef;
import com.garneza.tsm.node.ComponentStatusMap;
import com.garneza.tsm.node.NodeComponent;
import com.garneza.tsm.node.NodeContext;
import com.garneza.tsm.node.comm.CommandDispatcher;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.node.comm.EventDispatcher;
import com.garneza.tsm.util.io.backup.FileBackup;

import java.util.Set;

import org.apache.commons.lang.Validate;

public class NodeContextHelper implements NodeContext {


    /**
     * Affix name under which the delegate is expected to hold the TypeDef returned by getTypeDef.
     */
    public static final String AFFIX_TYPEDEF = "AffixTypeDef";

    /**
     * Affix name under which the delegate is expected to hold the FileBackup returned by
     * getFileBackup.
     */
    public static final String AFFIX_FILE_BACKUP = "AffixFileBackup";

    /**
     * Delegate that receives every call; it is set only by the one-argument constructor.
     */
    private NodeContext context;

    /**
     * Leaves the delegate null, so any forwarding method called on such an instance throws
     * NullPointerException.
     */
    public NodeContextHelper() {

    }

    /**
     * Rejects a null delegate up front with an IllegalArgumentException carrying the message,
     * instead of failing later on first use.
     */
    public NodeContextHelper(NodeContext context) {
        Validate.notNull(context, "context is null!");
        this.context = context;
    }

    /**
     * Passes the time straight to the delegate's adjustTime; no correction is applied here.
     */
    public long adjustTime(long currentTime) {
        return this.context.adjustTime(currentTime);
    }

    public AuditRecord createConfigAuditRecord() {
        return this.context.createConfigAuditRecord();
    }

    public AuditRecord createSystemAuditRecord() {
        return this.context.createSystemAuditRecord();
    }

    public Object getAffix(String name) {
        return this.context.getAffix(name);
    }

    public CommandDispatcher getBaseCommandDispatcher() {
        return this.context.getBaseCommandDispatcher();
    }

    public CommandDispatcher getCommandDispatcher(String name) {
        return this.context.getCommandDispatcher(name);
    }

    public long getCommandTimeout() {
        return this.context.getCommandTimeout();
    }

    public NodeComponent getComponent(String componentId) {
        return this.context.getComponent(componentId);
    }

    public ComponentStatusMap getComponentStatusMap(String name) {
        return this.context.getComponentStatusMap(name);
    }

    public EventDispatcher getEventDispatcher(String name) {
        return this.context.getEventDispatcher(name);
    }

    public Object getGlobalProperty(String name) {
        return this.context.getGlobalProperty(name);
    }

    public ComponentStatusMap getHeartBeatStatusMap(String namespace) {
        return this.context.getHeartBeatStatusMap(namespace);
    }

    public String getId() {
        return this.context.getId();
    }

    public IpAddress getIp() {
        return this.context.getIp();
    }

    public String getName() {
        return this.context.getName();
    }

    public String getSuperior() {
        return this.context.getSuperior();
    }

    public long getSuperiorTime() {
        return this.context.getSuperiorTime();
    }

    public String getType() {
        return this.context.getType();
    }

    public String getVersion() {
        return this.context.getVersion();
    }

    public boolean isAutonomy() {
        return this.context.isAutonomy();
    }

    public void sendAuditRecord(AuditRecord auditRecord) {
        this.context.sendAuditRecord(auditRecord);
    }

    /**
     * Registration and removal of command listeners, for a single name or an array, are left
     * entirely to the delegate.
     */
    public void regist(String name, CommandListener listener) {
        this.context.regist(name, listener);
    }

    public void regist(String[] names, CommandListener listener) {
        this.context.regist(names, listener);
    }

    public void unregist(String name, CommandListener listener) {
        this.context.unregist(name, listener);

    }

    public void unregist(String[] names, CommandListener listener) {
        this.context.unregist(names, listener);

    }

    /**
     * Service registration and lookup by interface class are also delegated, so the set from
     * getServices reflects the wrapped context.
     */
    public void registService(Class<?> serviceInterface, Object serviceSupplier) {
        this.context.registService(serviceInterface, serviceSupplier);
    }

    public Object unregistService(Class<?> serviceInterface) {
        return this.context.unregistService(serviceInterface);
    }

    public Set<String> getServices() {
        return this.context.getServices();
    }

    public Object getService(Class<?> serviceInterface) {
        return this.context.getService(serviceInterface);
    }

    /**
     * Looks the affix up by AFFIX_FILE_BACKUP and casts it: an absent affix yields null, and an
     * object of another type throws ClassCastException.
     */
    public FileBackup getFileBackup() {
        return (FileBackup)this.getAffix(AFFIX_FILE_BACKUP);
    }

    /**
     * Same lookup and cast as getFileBackup, keyed by AFFIX_TYPEDEF.
     */
    public TypeDef getTypeDef() {
        return (TypeDef)this.getAffix(AFFIX_TYPEDEF);
    }

}
