package com.garneza.tsm.node.metadata;

import com.garneza.tsm.node.support.GlobalProperty;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * 节点配置
 */ 
public class NodeConfigurationMetadata implements Serializable {
	
	private static final long serialVersionUID = 2L;
	
	/**
	 * Defaults for a configuration that was never set or imported. The setters keep later values
	 * at 1 or more.
	 */
	public static final int KEEP_ALIVE = 5;
	
	public static final int COUNTER_CYCLE = 3600;
	
	public static final int TIME_SYNC_CYCLE = 3600;
    
    /**
     * The upgrade cycle is kept as a schedule string. Its form is never checked here, only that it
     * is not null.
     */
    public static final String UPGRADE_CYCLE = "0 */30 * * * ?";
    
    public static final int TIME_SYNCHRONIZATION_INTERVAL = 3600;
	
	private int keepAlive = KEEP_ALIVE;
	
	private int counterCycle = COUNTER_CYCLE;
	
	private String upgradeCycle = UPGRADE_CYCLE;

    private boolean autoUpgrade = false;
    
	/**
	 * autoUpgrade and timeSync both start false.
	 */
	private boolean timeSync = false;
	
    private int timeSyncInterval = TIME_SYNCHRONIZATION_INTERVAL;
	
	/**
	 * Both lists start empty, not null, so the formater's loops can export a fresh instance.
	 */
	private List<CommunicationChannelMetadata> channelsMeta = new LinkedList<CommunicationChannelMetadata>();
	
	private List<GlobalProperty> properties = new LinkedList<GlobalProperty>();

	/**
	 * @return the keepAlive
	 */
	public int getKeepAlive() {
		return keepAlive;
	}


	/**
	 * @param keepAlive the keepAlive to set
	 */
	public void setKeepAlive(int keepAlive) {
		// Rejects 0 and negatives with IllegalArgumentException. The other int setters follow the
		// same rule.
		Validate.isTrue(keepAlive > 0, "keepAlive is less than 1!");
		this.keepAlive = keepAlive;
	}


	/**
	 * @return the counterCycle
	 */
	public int getCounterCycle() {
		return counterCycle;
	}


	/**
	 * @param counterCycle the counterCycle to set
	 */
	public void setCounterCycle(int counterCycle) {
		Validate.isTrue(counterCycle > 0, "counterCycle is less than 1!");
		this.counterCycle = counterCycle;
	}


	/**
	 * @return the channelsMeta
	 */
	public List<CommunicationChannelMetadata> getChannelsMeta() {
		// Returns the live list rather than a copy, so changes made by a caller affect this
		// object.
		return channelsMeta;
	}


	/**
	 * @param channelsMeta the channelsMeta to set
	 */
	public void setChannelsMeta(List<CommunicationChannelMetadata> channelsMeta) {
		Validate.notNull(channelsMeta, "channelsMeta is null!");
		this.channelsMeta = channelsMeta;
	}


	/**
	 * @return the properties
	 */
	public List<GlobalProperty> getProperties() {
		return properties;
	}


	/**
	 * @param properties the properties to set
	 */
	public void setProperties(List<GlobalProperty> properties) {
		this.properties = properties;
	}


	/**
	 * @return the timeSync
	 */
	public boolean isTimeSync() {
		return timeSync;
	}


	/**
	 * @param timeSync the timeSync to set
	 */
	public void setTimeSync(boolean timeSync) {
		this.timeSync = timeSync;
	}

	/**
	 * @return the timeSyncInterval
	 */
	public int getTimeSyncInterval() {
		return timeSyncInterval;
	}


	/**
	 * @param timeSyncInterval the timeSyncInterval to set
	 */
	public void setTimeSyncInterval(int timeSyncInterval) {
		Validate.isTrue(timeSyncInterval > 0, "timeSyncInterval is less than 1!");
		this.timeSyncInterval = timeSyncInterval;
	}


    /**
     * @return the upgradeCycle
     */
    public String getUpgradeCycle() {
        return upgradeCycle;
    }


    /**
     * @param upgradeCycle the upgradeCycle to set
     */
    public void setUpgradeCycle(String upgradeCycle) {
        // Only null is rejected. Any string, including an empty one, is accepted.
        Validate.notNull(upgradeCycle, "upgradeCycle is null!");
        this.upgradeCycle = upgradeCycle;
    }


    /**
     * @return the autoUpgrade
     */
    public boolean isAutoUpgrade() {
        return autoUpgrade;
    }


    /**
     * @param autoUpgrade the autoUpgrade to set
     */
    public void setAutoUpgrade(boolean autoUpgrade) {
        this.autoUpgrade = autoUpgrade;
    }
}
