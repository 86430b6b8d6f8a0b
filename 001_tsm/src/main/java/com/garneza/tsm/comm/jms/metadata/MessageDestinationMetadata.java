/*
 * Serializable bean holding the settings of one message destination: its kind (queue or topic),
 * the channel name that uses it, the queue or topic name on the server, an optional selector, and
 * whether it receives and compresses. Until setType is called the kind is the topic constant, and
 * both flags start false.
 */
package com.garneza.tsm.comm.jms.metadata;

import java.io.Serializable;

/**
 * 消息目标（队列或主题）的元数据配置。
 */
public class MessageDestinationMetadata implements Serializable {

	/**
	 * Fixed, so Java serialization does not derive a version number from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	/** 目标类型，MessageConstants.MESSAGE_QUEUE或MESSAGE_TOPIC */
	private String type = MessageConstants.MESSAGE_TOPIC;
	/** 目标名称，即使用该目标的通道名称 */
	private String name;
	/** 消息服务器上的队列或主题名称 */
	private String realName;
	/** 消息选择器，为null时接收全部消息 */
	private String selector;
	/** 是否在该目标上接收消息 */
	private boolean recv = false;
	/** 发送的消息是否压缩 */
	private boolean compression = false;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public boolean isRecv() {
		return recv;
	}

	public void setRecv(boolean recv) {
		this.recv = recv;
	}

	public boolean isCompression() {
		return compression;
	}

	public void setCompression(boolean compression) {
		this.compression = compression;
	}

}
