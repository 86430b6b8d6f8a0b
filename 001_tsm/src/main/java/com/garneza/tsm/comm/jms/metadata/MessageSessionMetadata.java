/*
 * Serializable bean carrying the settings of one JMS session: a sender or receiver name, the
 * acknowledge mode as a javax.jms.Session constant, the transacted flag and its destinations.
 */
package com.garneza.tsm.comm.jms.metadata;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.jms.Session;

/**
 * 会话的元数据配置。
 */
public class MessageSessionMetadata implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 发送者/接收者名称 */
	private String name;
	/** 消息的确认模式 */
	private int acknowledge = Session.AUTO_ACKNOWLEDGE;
	/** 消息是否是事务 */
	private boolean transcated = false;
	/** 目标列表 */
	private List<MessageDestinationMetadata> destinations = new LinkedList<>();

	public MessageSessionMetadata() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAcknowledge() {
		return acknowledge;
	}

	public void setAcknowledge(int acknowledge) {
		this.acknowledge = acknowledge;
	}

	public boolean isTranscated() {
		return transcated;
	}

	public void setTranscated(boolean transcated) {
		this.transcated = transcated;
	}

	public List<MessageDestinationMetadata> getDestinations() {
		return destinations;
	}

	/**
	 * Replaces the list reference itself rather than copying into the default empty LinkedList.
	 * After a null is passed here, getDestinations returns null.
	 */
	public void setDestinations(List<MessageDestinationMetadata> destinations) {
		this.destinations = destinations;
	}

}
