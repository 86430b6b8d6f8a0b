package com.garneza.tsm.comm;

import java.io.Serializable;
import java.util.Map;

/**
 * 消息分发器｜用来负责异步和同步消息的分发,并负责把消息分发出去
 */
public interface MessageDispatcher
{
	/**
	 * 为指定的消息通道添加消息监听器
	 * @param channelName 指定的消息通道
	 * @param listener 要添加的消息监听器
	 */
	public void addMessageListener(String channelName, MsgListener listener);
	/**
	 * 从指定的消息通道里移除一个消息监听器
	 * @param channelName  指定的消息通道
	 * @param listener  要移除的消息监听器
	 * @return	被移除的消息监听器，如果等于null，则表示无此消息监听器
	 */
	public MsgListener removeMessageListener(String channelName, MsgListener listener);
	
	/**
	 * 为指定的消息通道添加消息监听器
	 * @param channelName 指定的消息通道
	 * @param listener 要添加的消息监听器
	 */
	public void addMessageListener(String channelName, MsgObjectListener listener);
	/**
	 * 从指定的消息通道里移除一个消息监听器
	 * @param channelName  指定的消息通道
	 * @param listener  要移除的消息监听器
	 * @return	被移除的消息监听器，如果等于null，则表示无此消息监听器
	 */
	public MsgObjectListener removeMessageListener(String channelName, MsgObjectListener listener);
	
	
	/**
	 * 为指定的消息通道添加节点状态监听器
	 * @param channelName 指定的消息通道
	 * @param listener 要添加的连接状态监听器
	 */
	public void addConnectionListener(String channelName, ConnectionListener listener);
	
	/**
	 * 为指定的消息通道移除节点状态监听器
	 * @param channelName 指定的消息通道
	 * @param listener 要移除的连接状态监听器，如果等于null，则表示无此监听器
	 * @return	被移除的监听器
	 */
	public ConnectionListener removeConnectionListener(String channelName, ConnectionListener listener);
	
	/**
	 * 初始化
	 * @throws CommunicationException
	 */
	public void initialize() throws CommunicationException;
	
	/**
	 * 销毁
	 * @throws CommunicationException 
	 */
	public void destroy() throws CommunicationException;
	
	/**
	 * 连接
	 * @throws CommunicationException
	 */
	public void connect() throws CommunicationException;
	
	/**
	 * 断开
	 * @throws CommunicationException
	 */
	public void disconnect() throws CommunicationException;
	
	/**
	 * 是否建立连接
	 */
	public boolean isConnected();
		
	/**
	 * 异步分发消息对象，分发的消息对象不需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 消息对象
	 * @return 返回消息的ID
	 * @throws CommunicationException
	 */
	public String send (String channelName, Serializable message) throws CommunicationException;
	
	/**
	 * 异步分发消息对象，分发的消息对象不需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param properties 消息的属性表
	 * @return 返回消息的ID
	 * @throws CommunicationException
	 */
	public String send (String channelName, Serializable message, Map<String,Serializable> properties) throws CommunicationException;
	
	/**
	 * 异步分发消息对象，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param timeout 超时时间
	 * @return 返回消息的ID
	 * @throws CommunicationException
	 */
	public String send (String channelName, Serializable message, long timeout) throws CommunicationException;
	
	/**
	 * 异步分发消息对象，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param properties 消息的属性表
	 * @param timeout 超时时间
	 * @return 返回消息的ID
	 * @throws CommunicationException
	 */
	public String send (String channelName, Serializable message, Map<String,Serializable> properties, long timeout) throws CommunicationException;
	
	/**
	* 异步分发消息对象，目标通道由参数channelNmae指定
	* @param channelName 目标消息通道
	* @param message 待分发的消息对象
	* @return 返回消息的ID
	* @throws CommunicationException
	*/
	public String send (String channelName, MessageObject message) throws CommunicationException;
	
	/**
	 * 同步分发消息对象，分发的消息需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param timeout 等待应答的超时时间
	 * @return 应答的消息对象
	 * @throws CommunicationException
	 */
	public Serializable dispatch (String channelName, Serializable message, long timeout) throws CommunicationException;
	
	/**
	 * 同步分发消息对象，分发的消息需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param properties 消息的属性表
	 * @param timeout 等待应答的超时时间
	 * @return 应答的消息对象
	 * @throws CommunicationException
	 */
	public Serializable dispatch (String channelName, Serializable message, Map<String,Serializable> properties, long timeout) throws CommunicationException;
	
	/**
	 * 同步分发消息，并等待响应
	 * @param channelName
	 * @param message
	 * @return  应答的消息对象
	 * @throws CommunicationException
	 */
	public MessageObject dispatch (String channelName, MessageObject message) throws CommunicationException;
	
	/**
	 * 异步分发消息对象，分发的消息需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param timeout 等待应答的超时时间
	 * @param callback 回调函数
	 * @return 消息ID
	 * @throws CommunicationException
	 */
	public String dispatch (String channelName, Serializable message, long timeout, MessageCallback callback) throws CommunicationException;
	
	/**
	 * 异步分发消息对象，分发的消息需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param properties 消息的属性表
	 * @param timeout 等待应答的超时时间
	 * @param callback 回调函数
	 * @return 消息ID
	 * @throws CommunicationException
	 */
	public String dispatch (String channelName, Serializable message, Map<String,Serializable> properties, long timeout, MessageCallback callback) throws CommunicationException;
	/**
	 * Asynchronous dispatch of a whole MessageObject with a MessageObjectCallback. Unlike the
	 * Serializable overloads, it takes no timeout or properties argument. Headers such as
	 * MO_EXPIRATION and MO_NEED_RESPONSE travel in the message's own property map instead. There
	 * an unset expiration reads as 5000 and a negative one as 0, meaning no expiry. The callback
	 * receives a MessageObject rather than the bare Serializable that MessageCallback gets.
	 */
	public String dispatch (String channelName, MessageObject message, MessageObjectCallback callback) throws CommunicationException;

	
	/**
	 * 异步分发消息对象，分发的消息需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param timeout 等待应答的超时时间
	 * @param callback 回调函数
	 * @return 消息ID
	 * @throws CommunicationException
	 */
	public String dispatchWithMultiCallback(String channelName, Serializable message, long timeout, MessageCallback callback) throws CommunicationException;
	
	/**
	 * 异步分发消息对象，分发的消息需要回应，目标通道由参数channelNmae指定
	 * @param channelName 目标消息通道
	 * @param message 待分发的消息对象
	 * @param properties 消息的属性表
	 * @param timeout 等待应答的超时时间
	 * @param callback 回调函数
	 * @return 消息ID
	 * @throws CommunicationException
	 */
	public String dispatchWithMultiCallback(String channelName, Serializable message, Map<String,Serializable> properties, long timeout, MessageCallback callback) throws CommunicationException;
	
	/**
	 * Takes exactly the same arguments as dispatch(String, MessageObject, MessageObjectCallback).
	 * Callers therefore choose between the two only by method name, since the parameter lists
	 * cannot tell them apart. The Serializable dispatchWithMultiCallback overloads above mirror
	 * their dispatch twins in the same way, with identical parameters and return type, so renaming
	 * or merging either family changes which behaviour existing callers get without any compile
	 * error.
	 */
	public String dispatchWithMultiCallback(String channelName, MessageObject message, MessageObjectCallback callback) throws CommunicationException;
	
	
	/**
	 * 取消一个待响应的消息
	 * @param messageId
	 */
	public void cancel(String messageId);
	
	/**
	 * 打印出所有等待消息
	 */
	public void dump();

	
}
