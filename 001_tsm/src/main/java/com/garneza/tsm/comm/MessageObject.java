/*
 * Message envelope holding a Serializable payload plus a property map that carries every piece of
 * metadata under short keys: channel, message name and id, response id, delivery mode, priority,
 * timestamp, expiration, distance and flags. Each typed accessor reads or writes one key of that
 * map and casts on read, so a wrong-typed value put under a reserved key through setProperty makes
 * the matching getter throw ClassCastException. Setters for names and ids reject null or empty
 * strings. Numeric accessors replace out-of-range values with defaults.
 */
package com.garneza.tsm.comm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class MessageObject {
		
	/** 以下为属性表中的属性名 **/
	public static final String MO_NODE_TYPE = "MNt";
	public static final String MO_CHANNEL_NAME = "MCl";
	public static final String MO_MESSAGE_NAME = "MNm";
	public static final String MO_MESSAGE_ID = "MId";
	public static final String MO_RESPONSE_ID = "MRId";                        //响应的消息ID
	public static final String MO_DESTINATION = "MDst";                        //本地消息, 消息的目标地址    
	public static final String MO_REPLYTO = "MR2";                             //消息应答的目标地址
	public static final String MO_NEED_RESPONSE = "MNR";                       //是否需要回应
	public static final String MO_BACKTRACK = "MBt";                           //是否需要回溯
	public static final String MO_DELIVERY_MODE = "MDM";                       //消息传播方式 PERSISTENT, NON_PERSISTENT
	public static final String MO_PRIORITY = "MPri";                           //消息的优先级
	public static final String MO_TIMESTAMP = "MTs";
	public static final String MO_TYPE = "MTp";
	public static final String MO_REDELIVERED = "MRd";
	public static final String MO_EXPIRATION = "MExp";
	public static final String MO_DISTANCE = "MDist";
	public static final String MO_COMPRESSION = "MCmp";
	
	/** 传播方式 **/
	public static final int  DELIVERY_NON_PERSISTENT = 1; //非持久化，缺省为这种方式
	public static final int  DELIVERY_PERSISTENT = 2;     //持久化
	
	/***消息优先级**/
	public static final int MIN_PRIORITY = 0;
	public static final int DEFAULT_PRIORITY = 4;
	public static final int MAX_PRIORITY = 9;
	
	public static final long INFINITE_EXPIRATION = 0L;         //无限过期
	/**
	 * Used by getExpiration when no expiration is stored; an explicit negative value becomes
	 * INFINITE_EXPIRATION instead.
	 */
	public static final long DEFAULT_EXPIRATION = 5000L;
	/**
	 * Lowest distance kept: setDistance and getDistance turn any value below 1 into this.
	 */
	public static final int DEFAULT_DISTANCE = 1;

	public static final char MO_SYSTEM_MESSAGE_PREFIX = '$';

	/**
	 * getProperties hands out this live map and setProperties stores the caller's map itself, so
	 * changes on either side are shared.
	 */
	protected Map<String, Serializable> properties;			//属性表
	protected Serializable object;                                // the object
	
	public MessageObject()
	{
		properties = new HashMap<String, Serializable> ();
	}	
	
	public Serializable getObject() {
		return object;
	}
	public void setObject(Serializable object) {
		this.object = object;
	}
	
	public Map<String, Serializable> getProperties() {
		return properties;
	}
	
	/**
	 * Null is refused so every accessor can dereference properties without a check.
	 */
	public void setProperties(Map<String, Serializable> properties) {
		Validate.notNull(properties,"properties is null!");
		
		this.properties = properties;
	}
	
	/**
	 * 返回指定属性的值
	 * @param name
	 * @return
	 */
	public Serializable getProperty(String name) {
		// Validate.notEmpty throws IllegalArgumentException on a null or empty name; a missing key
		// and a stored null both read as null.
		Validate.notEmpty(name,"name is empty!");
		
		return properties.get(name);
	}
	
	/**
	 * 设置指定属性的值
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, Serializable value)
	{
		Validate.notEmpty(name,"name is empty!");
		
		properties.put(name, value);
	}
	
	/**
	 * 获得消息的目标消息通道名称
	 * @return
	 */
	public String getChannelName()
	{
		return (String)properties.get(MO_CHANNEL_NAME);
	}
	
	/**
	 * 设置消息的目标消息通道名称
	 * @param channelName
	 */
	public void setChannelName(String channelName)
	{
		Validate.notEmpty(channelName,"channelName is empty!");
		
		properties.put(MO_CHANNEL_NAME, channelName);
	}
	
	/**
	 * 获得消息的名字
	 * @return
	 */
	public String getMessageName()
	{
		return (String)properties.get(MO_MESSAGE_NAME);
	}
	
	/**
	 * 设置消息名
	 * @param messageName
	 */
	public void setMessageName(String messageName)
	{
		Validate.notEmpty(messageName,"messageName is empty!");
		
		properties.put(MO_MESSAGE_NAME, messageName);
	}
	
	/**
	 * 获取消息目标节点的节点类型
	 * @return
	 */
	public String getNodeType()
	{
		return (String)properties.get(MO_NODE_TYPE);
	}
		
	/**
	 * 设置消息目标节点的节点类型
	 * @param nodeType
	 */
	public void setNodeType(String nodeType)
	{
		Validate.notEmpty(nodeType,"messageName is empty!");
		
		properties.put(MO_NODE_TYPE, nodeType);
	}
	
	/**
	 * 判断消息是否是系统消息， 系统消息以'$'开头
	 * @return
	 */
	public boolean isSystemMessage()
	{
		// Needs a non-empty name, which setMessageName enforces, because charAt(0) is read
		// directly. "$ping" is a system message, "ping" is not.
		String message = (String)properties.get(MO_MESSAGE_NAME);
		if(message == null)
			return false;
		if(message.charAt(0) == MO_SYSTEM_MESSAGE_PREFIX)
			return true;
		return false;
	}
	
	/**
	 * 判断是否是一个响应消息
	 * @return
	 */
	public boolean isMessageResponse() {
		// Any non-null response id marks a response, whatever isNeedResponse says.
		if(properties.get(MO_RESPONSE_ID) == null)
			return false;
		return true;
	}
	
	/**
	 * 获取消息id， 作为消息的唯一标识
	 * @return
	 */
	public String getMessageId()
	{
		return (String)properties.get(MO_MESSAGE_ID);
	}
	
	/**
	 * 设置消息ID， 作为消息的唯一标识
	 * @param messageId
	 */
	public void setMessageId(String messageId)
	{
		Validate.notEmpty(messageId,"messageId is empty!");
		
		properties.put(MO_MESSAGE_ID, messageId);
	}
	
	/**
	 * 获取消息的目标地址
	 * @return
	 */
	public ChannelDestination getDestination()
	{
		return (ChannelDestination)properties.get(MO_DESTINATION);
	}
	
	/**
	 * 设置消息的目标地址
	 * @param destination
	 */
	public void setDestination(ChannelDestination destination)
	{
		Validate.notNull(destination,"destination is null!");
		
		// The cast requires the destination object to also implement Serializable, or
		// ClassCastException is thrown before anything is stored.
		properties.put(MO_DESTINATION, (Serializable)destination);
	}
	
	/**
	 * 获得消息响应id
	 * @return
	 */
	public String getResponseId()
	{
		return (String)properties.get(MO_RESPONSE_ID);
	}
	
	/**
	 * 设置消息响应id
	 * @param messageReplyId
	 */
	public void setResponseId(String messageReplyId)
	{
		Validate.notEmpty(messageReplyId,"messageReplyId is empty!");
		
		properties.put(MO_RESPONSE_ID, messageReplyId);
	}
	
	/**
	 * 判断消息是否需要响应
	 * @return
	 */
	public boolean isNeedResponse()
	{
		// Boolean flags read false when unset; the setter stores a boxed Boolean.
		Boolean needResponse = (Boolean)properties.get(MO_NEED_RESPONSE);
		if(needResponse == null) return false;
		return needResponse.booleanValue();
	}
	
	/**
	 * 设置消息是否需要响应
	 * @param needResponse
	 */
	public void setNeedResponse(boolean needResponse)
	{
		properties.put(MO_NEED_RESPONSE, needResponse);
	}
	
	public boolean isBacktrack()
	{
		Boolean backtrack = (Boolean)properties.get(MO_BACKTRACK);
		if(backtrack == null) return false;
		return backtrack.booleanValue();
	}
	
	public void setBacktrack(boolean backtrack)
	{
		properties.put(MO_BACKTRACK, backtrack);
	}
	
	/**
	 * 获得消息的传播方式
	 * @return
	 */
	public long getDeliveryMode()
	{
		// Any stored value other than 1 is reported as DELIVERY_PERSISTENT, so 0 or 7 both read as
		// 2; unset reads as 1, widened to long.
		Integer deliveryMode = (Integer)properties.get(MO_DELIVERY_MODE);
		if(deliveryMode == null)
			return DELIVERY_NON_PERSISTENT;
		if(deliveryMode.intValue() != DELIVERY_NON_PERSISTENT )
			deliveryMode = DELIVERY_PERSISTENT;
		
		return deliveryMode.longValue();
	}
	
	/**
	 * 设置消息的传播方式
	 * @param deliveryMode
	 */
	public void setDeliveryMode(int deliveryMode) {
		// Same normalization on write, so this setter stores only 1 or 2.
		if (deliveryMode != DELIVERY_NON_PERSISTENT)
			deliveryMode = DELIVERY_PERSISTENT;
		properties.put(MO_DELIVERY_MODE, deliveryMode);
	}
	/**
	 * 获得当前消息的优先级
	 * @return
	 */
	public long getPriority() {
		
		Integer priority = (Integer)properties.get(MO_PRIORITY);
		// Also guards values put through setProperty: 12 or -1 read as 4.
		if(priority == null || priority < MIN_PRIORITY || priority > MAX_PRIORITY)
			return DEFAULT_PRIORITY;
		
		return priority.longValue();
	}
	
	/**
	 * 设置当前消息的优先级
	 * @param priority
	 */
	public void setPriority(int priority) {
		
		// Out-of-range input stores the default rather than failing: setPriority(12) stores 4.
		if(priority < MIN_PRIORITY  || priority > MAX_PRIORITY)
			priority = DEFAULT_PRIORITY;
		properties.put(MO_PRIORITY, priority);
	}
	
	/**
	 * 返回消息的生成时间，未设置时返回当前系统时间
	 * @return
	 */
	public long getTimestamp() {
		
		Long timestamp = (Long)properties.get(MO_TIMESTAMP);
		// Unset or negative yields the time of this call, so repeated reads of an unstamped
		// message can differ.
		if(timestamp == null || timestamp < 0)
			return System.currentTimeMillis();
		
		return timestamp;
	}
	
	/**
	 * 设置消息的生成时间
	 * @param timestamp
	 */
	public void setTimestamp(long timestamp) {
		
		// A negative argument stamps the current time once, fixing the value for later reads.
		if(timestamp < 0)
			timestamp = System.currentTimeMillis();
		properties.put(MO_TIMESTAMP, timestamp);
	}
	
	/**
	 * 获取消息的类型
	 * @return
	 */
	public String getType() {
		return (String)properties.get(MO_TYPE);
	}
	
	/**
	 * 设置消息的类型
	 * @param type
	 */
	public void setType(String type) {
		
		Validate.notEmpty(type,"type is empty!");
		
		properties.put(MO_TYPE, type);
	}
	
	/**
	 * 判断消息是否为重传消息
	 * @return
	 */
	public boolean isRedelivered()
	{
		Boolean redelivered = (Boolean)properties.get(MO_REDELIVERED);
		if(redelivered == null) return false;
		return redelivered.booleanValue();
	}	
	
	/**
	 * 设置消息是否为重传消息
	 * @param redelivered
	 */
	public void setRedelivered(boolean redelivered) {
		properties.put(MO_REDELIVERED, redelivered);
	}
	
	/**
	 * 获取消息的过期时间
	 * @return
	 */
	public long getExpiration() {
		Long expiration = (Long)properties.get(MO_EXPIRATION);
		// Unset means DEFAULT_EXPIRATION (5000), not infinite; only a stored negative maps to
		// INFINITE_EXPIRATION (0), so -1 reads as 0.
		if(expiration == null) return DEFAULT_EXPIRATION;
		if(expiration < 0)
			expiration = INFINITE_EXPIRATION;
		
		return expiration.longValue();
	}
	
	/**
	 * 设置消息的过期时间
	 * @param expiration
	 */
	public void setExpiration(long expiration) {
		
		// setExpiration(-5) stores 0, the infinite value.
		if(expiration < 0)
			expiration = INFINITE_EXPIRATION;
		properties.put(MO_EXPIRATION, expiration);
	}
	
	/**
	 * 获得消息的生存级
	 * @return
	 */
	public int getDistance() {
		Integer distance = (Integer)properties.get(MO_DISTANCE);
		if(distance == null) return DEFAULT_DISTANCE;
		// A stored 0 or -3 gives 1, while 3 stays 3.
		if(distance < 1)
			distance = DEFAULT_DISTANCE;
		
		return distance.intValue();
	}

	/**
	 * 设置消息的生存级
	 * @param distance
	 */
	public void setDistance(int distance) {
		
		// setDistance(0) stores 1, so a distance written here is at least 1.
		if(distance < 1)
			distance = DEFAULT_DISTANCE;
		properties.put(MO_DISTANCE, distance);
	}
	
	/**
	 * 判断消息是否需要压缩
	 * @return
	 */
	public boolean isCompression()
	{
		Boolean compression = (Boolean)properties.get(MO_COMPRESSION);
		if(compression == null) return false;
		return compression.booleanValue();
	}
	
	/**
	 * 设置消息是否需要压缩
	 * @param compression
	 */
	public void setCompression(boolean compression) {
		properties.put(MO_COMPRESSION, compression);
	}
	


}
