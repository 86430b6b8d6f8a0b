/*
 * Holds one channel's settings as read from the messaging configuration.
 * DefaultMessageChannelsManager builds one channel from each of these, taking the cluster from
 * here, else from the channel group, else using every connector.
 */
package com.garneza.tsm.comm.jms.metadata;

import java.io.Serializable;

/**
 * 消息通道的元数据配置。
 */
public class MessageChannelMetadata implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 通道名称，与连接器会话中的目标名称对应 */
	private String name;
	/** 消息转换模式，见MessageMarshallerFactory */
	private String messageType;
	/** 通道是否可用 */
	private boolean usable = true;
	/**
	 * The channel's own cluster. Null means the cluster of the channel group applies.
	 */
	private MessageClusterMetadata cluster;

	/**
	 * The name keys the manager's channel map and listener maps, so a later channel with the same
	 * name replaces the earlier one.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public boolean isUsable() {
		return usable;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	public MessageClusterMetadata getCluster() {
		return cluster;
	}

	public void setCluster(MessageClusterMetadata cluster) {
		this.cluster = cluster;
	}

}
