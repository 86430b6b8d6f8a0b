/*
 * Holds one connector's settings as read from the messaging configuration. DefaultMessageConnector
 * turns the type, ip, url pattern, credentials, timeouts and context into one ActiveMQ connection.
 * DefaultMessageChannelsManager looks up each name in sessions among the configured sessions and
 * skips unknown names with a warning.
 */
package com.garneza.tsm.comm.jms.metadata;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * 连接器（一个消息服务器连接）的元数据配置。
 */
public class MessageConnectorMetadata implements Serializable {

	private static final long serialVersionUID = 1L;
	/** 连接器名称 */
	private String name;
	/** 消息服务器类型 */
	private String type;
	/** 消息服务器地址 */
	private String ip;
	/** 用户名，为null时匿名连接 */
	private String username;
	/** 密码 */
	private String password;
	/** 连接地址模式，其中的"{}"由ip填充，如：tcp://{}:61616 */
	private String urlPattern;
	/** 连接工厂的附加属性，每行一个name=value */
	private String context;
	/** 关闭连接的超时时间（毫秒），0或以下表示使用消息服务器客户端的缺省值 */
	private int closeTimeout = 0;
	/** 发送消息的超时时间（毫秒），0或以下表示使用消息服务器客户端的缺省值 */
	private int sendTimeout = 0;
	/**
	 * Failed attempts after which a listener that does not wait until success is told of the
	 * failure. DEFALUT_CONN_TEST_INFINITE (-1) keeps trying without telling.
	 */
	private int connTestTimes = MessageConstants.DEFALUT_CONN_TEST_INFINITE;
	/** 连接测试间隔，以MessageConnectorManager的节拍（1秒）为单位 */
	private int connTestInterval = 5;
	/** 连接器上的会话名称列表 */
	private List<String> sessions = new LinkedList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * DefaultMessageConnector accepts only ACTIVEMQ here, compared ignoring case; null or any
	 * other value makes connect fail.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * When null, the connection is created without credentials and the password is never read.
	 */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}

	/**
	 * Loaded as properties text and applied to the factory after the timeouts, so its entries can
	 * override them; null or empty is skipped.
	 */
	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public int getCloseTimeout() {
		return closeTimeout;
	}

	public void setCloseTimeout(int closeTimeout) {
		this.closeTimeout = closeTimeout;
	}

	/**
	 * Only a value above 0 is set on the connection factory.
	 */
	public int getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(int sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public int getConnTestTimes() {
		return connTestTimes;
	}

	public void setConnTestTimes(int connTestTimes) {
		this.connTestTimes = connTestTimes;
	}

	public int getConnTestInterval() {
		return connTestInterval;
	}

	public void setConnTestInterval(int connTestInterval) {
		this.connTestInterval = connTestInterval;
	}

	public List<String> getSessions() {
		return sessions;
	}

	/**
	 * The list is kept as given, not copied, so later changes to it show here.
	 */
	public void setSessions(List<String> sessions) {
		Validate.notNull(sessions, "sessions is null!");
		this.sessions = sessions;
	}

}
