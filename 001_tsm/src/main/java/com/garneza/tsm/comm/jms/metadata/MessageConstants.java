/*
 * Holds the string names that configuration uses for destination kinds and acknowledge modes, plus
 * default limits. It also converts between the acknowledge names and the javax.jms.Session integer
 * constants in both directions.
 */
package com.garneza.tsm.comm.jms.metadata;

import javax.jms.Session;

import org.apache.commons.lang.Validate;

public class MessageConstants {

	public static final String MESSAGE_TOPIC = "TOPIC";
	public static final String MESSAGE_QUEUE = "QUEUE";

	public static final String AUTO_ACKNOWLEDGE = "AUTO";
	public static final String CLIENT_ACKNOWLEDGE = "CLIENT";
	public static final String DUPS_OK_ACKNOWLEDGE = "DUPS";
	public static final String NO_ACKNOWLEDGE = "NO";

	/** 连接测试间隔的无穷变量值 */
	public static final int DEFALUT_CONN_TEST_INFINITE = -1;
	/** 最大同时处理响应数量的默认值 */
	public static final int DEFAULT_MAX_WAITING_RESPONSES = 100;
	/** 最大队列消息数量默认值 */
	public static final int DEFAULT_MAX_QUEUE_MESSAGES = 5000;

	public static final String MESSAGE_OBJECT = "MESSAGE_OBJECT";

	/**
	 * Matches ignoring case and folds every value other than QUEUE into TOPIC. So "queue" gives
	 * QUEUE, while "Topic" or "xyz" give TOPIC. A null argument fails Validate with
	 * IllegalArgumentException.
	 */
	public static String adjustMessageType(String type) {
		Validate.notNull(type);
		if (type.equalsIgnoreCase(MESSAGE_QUEUE)) {
			return MESSAGE_QUEUE;
		} else {
			return MESSAGE_TOPIC;
		}
	}

	/**
	 * Names are compared ignoring case. Any name that matches none of AUTO, CLIENT or DUPS falls
	 * through to Session.AUTO_ACKNOWLEDGE.
	 */
	public static int getAcknowledgeMode(String acknowledge) {
		Validate.notNull(acknowledge);
		if (acknowledge.equalsIgnoreCase(AUTO_ACKNOWLEDGE)) {
			return Session.AUTO_ACKNOWLEDGE;
		}

		if (acknowledge.equalsIgnoreCase(CLIENT_ACKNOWLEDGE)) {
			return Session.CLIENT_ACKNOWLEDGE;
		}

		if (acknowledge.equalsIgnoreCase(DUPS_OK_ACKNOWLEDGE)) {
			return Session.DUPS_OK_ACKNOWLEDGE;
		}

		// NO_ACKNOWLEDGE
		if (acknowledge.equalsIgnoreCase(NO_ACKNOWLEDGE)) {

		}

		return Session.AUTO_ACKNOWLEDGE;
	}

	/**
	 * Reverse of getAcknowledgeMode. Any int other than the three Session constants listed maps to
	 * the name AUTO.
	 */
	public static String getAcknowledgeModeName(int acknowledgeMode) {
		switch (acknowledgeMode) {
		case Session.AUTO_ACKNOWLEDGE:
			return AUTO_ACKNOWLEDGE;
		case Session.CLIENT_ACKNOWLEDGE:
			return CLIENT_ACKNOWLEDGE;
		case Session.DUPS_OK_ACKNOWLEDGE:
			return DUPS_OK_ACKNOWLEDGE;
		}

		return AUTO_ACKNOWLEDGE;
	}
}
