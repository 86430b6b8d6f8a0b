/*
 * Holds string constants that name the node's communication channels; the class is abstract, so it
 * cannot be instantiated directly.
 */
package com.garneza.tsm.node.main;

public abstract class ChannelConstants
{

    /**
     * ChannelGate matches names with equals, so a value here must match a channel's name exactly,
     * case included.
     */
    public static final String COMM_BASE_COMMAND_CHANNEL = "BaseCommandChannel";

    public static final String COMM_RAW_EVENT_CHANNEL = "RawEventChannel";
    
    public static final String COMM_RAW_LOG_CHANNEL = "RawLogChannel";

    public static final String COMM_RAW_COMPRESS_EVENT_CHANNEL = "CompressRawEventChannel";
    
    public static final String COMM_DEVICESTATE_MONITOR_CHANNEL = "DeviceStateMonitorEventChannel";
    
    public static final String COMM_KEEP_ALIVE_CHANNEL = "KeepAliveChannel";
    
    public static final String COMM_AUDIT_CHANNEL = "AuditChannel";
    
    public static final String COMM_ALARM_CHANNEL = "AlarmChannel";
    
    public static final String COMM_LICENSE_CHANNEL = "LicenseCommandChannel";
}
