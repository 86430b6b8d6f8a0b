/*
 * Adapts a MessageChannelsManager to the MessageDispatcher interface by registering one shared
 * listener on each channel it uses and routing every incoming message from there. A message with
 * distance 1 and a response id is matched to the waiting entry that sendWaitResponse stored under
 * the id returned by send, and goes to that entry's callback. Other messages go to the per-channel
 * proxies in listenerMap. A TimeoutCheckerThread, started by initialize and stopped by destroy,
 * counts each entry's expiration down and calls back with a CommunicationExpirationException
 * payload. The channels manager must be set before initializing, connecting, sending or adding
 * listeners.
 */
package com.garneza.tsm.comm.main;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.CommunicationExpirationException;
import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageCallback;
import com.garneza.tsm.comm.MessageDispatcher;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MessageObjectCallback;
import com.garneza.tsm.comm.MessageObjectListener;
import com.garneza.tsm.comm.MsgListenable;
import com.garneza.tsm.comm.MsgListener;
import com.garneza.tsm.comm.MsgObjectListener;
import com.garneza.tsm.comm.jms.core.MessageChannelsManager;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.comm.jms.core.WaitingResponsesExceedException;
import com.garneza.tsm.comm.jms.metadata.MessageConstants;
import com.garneza.tsm.comm.support.MsgSpeedThreadPool;
import com.garneza.tsm.comm.support.MsgStopwatch;
import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 为{@link MessageChannelsManager}提供兼容接口{@link MessageDispatcher}的适配实现。
 */
public class JmsMessageDispatcher implements MessageDispatcher {
	private static final Logger logger = LoggerFactory.getLogger(JmsMessageDispatcher.class);

	/** 消息监听线程池 */
	protected MsgSpeedThreadPool msgThreadPool;
	/** 消息秒表，默认为InnerMsgStopwatch(实际上什么都不发生) */
	protected MsgStopwatch msgStopwatch = new InnerMsgStopwatch();
	/** 消息通道管理器 */
	protected MessageChannelsManager channelsManager;

	/** 通道名称作为key，MsgListenableProxy列表作为value的监听器映射。key和value的内容都不能为null！ */
	protected Map<String, List<MsgListenableProxy>> listenerMap = new HashMap<String, List<MsgListenableProxy>>();
	/** 通道名称作为key，ConnectionListener列表作为value的链接监听器映射。key和value的内容都不能为null！ */
	protected Map<String, List<ConnectionListener>> connectionListenerMap = new HashMap<String, List<ConnectionListener>>();
	/** 消息监听处理对象，用于转发消息对应到注册在该类的listenerMap中监听器 */
	protected MessageObjectListener messageListener = new InnerObjectListener();
	/** 订阅过的通道名称。channelName字段不为null！ */
	protected Set<String> subscribedChannels = new HashSet<>();

	/** 等待中的消息回应映射。消息编号作为key，ResponseWaitingBean作为value */
	protected Map<String, ResponseWaitingBean> waitingMessages = new HashMap<>();
	/** 最大同时处理响应数量，默认值为100 */
	protected int maxWaitingResponses = MessageConstants.DEFAULT_MAX_WAITING_RESPONSES;

	/** 超时检测线程 */
	protected Thread timeoutCheckerThread;

	@Override
	public void addMessageListener(String channelName, MsgListener listener) {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(listener, "listener is null!");
		// A listener implementing both interfaces is refused here, so it can only be registered
		// through the MsgObjectListener overload.
		if (listener instanceof MsgObjectListener) {
			throw new IllegalArgumentException("The listener also implemented MsgObjectListener interface!");
		}
		addMsgListenable(channelName, listener);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * 添加一个通讯监听实现到监听器映射容器中。如果监听器已经存在，则忽略！
	 * 
	 * @param channelName
	 * @param listener
	 */
	protected void addMsgListenable(String channelName, MsgListenable listener) {
		synchronized (listenerMap) {
			List<MsgListenableProxy> proxyList = listenerMap.get(channelName);

			MsgListenableProxy proxy = null;
			// The first listener of a channel creates its list and subscribes the channel. Later
			// listeners are matched by equals, so adding an equal listener twice keeps a single
			// proxy.
			if (proxyList == null) {// 第一次加入监听器，新建监听列表
				proxyList = new LinkedList<>();
				listenerMap.put(channelName, proxyList);

				// 订阅该数据
				subscribeChannelData(channelName);
			} else {
				// 查找是否存在该监听器的代理
				proxy = findListener(proxyList, listener);
			}

			if (proxy == null) {// 未存在该监听器的代理
				// 新建代理，加入到代理列表中
				proxy = new MsgListenableProxy(listener, msgThreadPool, msgStopwatch, channelsManager);
				proxyList.add(proxy);
			}
		}
	}

	/**
	 * 如果监听器存在于监听列表中，则返回该监听器对应的代理，否则返回null。
	 * 
	 * @param proxyList
	 * @param listener
	 * @return
	 */
	protected MsgListenableProxy findListener(List<MsgListenableProxy> proxyList, MsgListenable listener) {
		// Linear scan using the stored listener's equals; the first equal entry is returned.
		for (MsgListenableProxy proxy : proxyList) {
			if (proxy.getListener().equals(listener)) {
				return proxy;
			}
		}

		return null;
	}

	@Override
	public void addMessageListener(String channelName, MsgObjectListener listener) {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(listener, "listener is null!");

		addMsgListenable(channelName, listener);
	}

	@Override
	public void connect() throws CommunicationException {
		// 重新订阅disconnect时取消监听的通道
		synchronized (subscribedChannels) {
			// Re-adds the shared listener to every remembered channel before connecting the
			// manager, undoing what disconnect removed.
			for (String channelName : subscribedChannels) {
				channelsManager.addMessageListener(channelName, messageListener);
			}
		}
		channelsManager.connect();
	}

	@Override
	public void destroy() throws CommunicationException {
		// A null thread means initialize never ran or destroy already ran, so a repeated destroy
		// does nothing.
		if (timeoutCheckerThread == null) {
			return;
		}

		// 断开连接
		disconnect();

		// 关闭超时检测线程
		destroyThread();

		// The manager is destroyed last, after its listeners are removed and the checker has
		// stopped.
		channelsManager.destroy();
	}

	/**
	 * 停止超时检测线程
	 */
	protected void destroyThread() {
		// Interrupting wakes the checker from its sleep, which ends its loop. join waits at most
		// two seconds, and the field is cleared whether or not the thread has finished by then.
		timeoutCheckerThread.interrupt();
		try {
			timeoutCheckerThread.join(2 * 1000L);
		} catch (InterruptedException e) {
			logger.warn(e.getMessage());
		}
		timeoutCheckerThread = null;
	}

	@Override
	public void disconnect() throws CommunicationException {
		// 取消监听订阅通道
		synchronized (subscribedChannels) {
			// Channel names stay in subscribedChannels, so connect can restore exactly these
			// registrations.
			for (String channelName : subscribedChannels) {
				channelsManager.removeMessageListener(channelName, messageListener);
			}
		}

		channelsManager.disconnect();
	}

	@Override
	public void initialize() throws CommunicationException {
		// A running checker marks an earlier initialize, so repeated calls neither initialize the
		// manager again nor start a second thread.
		if (timeoutCheckerThread != null) {
			return;
		}

		// 初始化通道管理器
		channelsManager.initialize();

		// 初始化线程
		initializeThread();
	}

	/**
	 * 初始化并启动线程。
	 */
	public void initializeThread() {
		// 启动超时检测线程
		timeoutCheckerThread = new TimeoutCheckerThread();
		timeoutCheckerThread.start();
	}

	@Override
	public boolean isConnected() {
		return channelsManager.isConnected();
	}

	@Override
	public MsgListener removeMessageListener(String channelName, MsgListener listener) {
		MsgListenable msgListener = null;
		msgListener = removeMsgListenable(channelName, listener);

		if (msgListener != null) {
			return (MsgListener) msgListener;
		}

		return null;
	}

	/**
	 * Only the proxy is dropped. The channel keeps its possibly empty list and stays subscribed,
	 * so its messages still arrive and simply reach no proxy.
	 */
	protected MsgListenable removeMsgListenable(String channelName, MsgListenable listener) {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(listener, "listener is null!");

		MsgListenableProxy proxy = null;

		synchronized (listenerMap) {
			List<MsgListenableProxy> proxyList = listenerMap.get(channelName);
			if (proxyList == null) {// 未登记过监听，直接返回null
				return null;
			}

			// 查找监听代理
			proxy = findListener(proxyList, listener);
			if (proxy == null) {// 未找到代理，直接返回null
				return null;
			}

			// 先移除该代理
			proxyList.remove(proxy);
		}

		// Returns the stored listener, which equals the argument but need not be the same
		// instance.
		return proxy.getListener();
	}

	@Override
	public MsgObjectListener removeMessageListener(String channelName, MsgObjectListener listener) {
		MsgListenable msgObjectListener = null;

		msgObjectListener = removeMsgListenable(channelName, listener);
		if (msgObjectListener != null) {
			return (MsgObjectListener) msgObjectListener;
		}

		return null;
	}

	@Override
	public void addConnectionListener(String channelName, ConnectionListener listener) {
		// Connection listeners are held by the channels manager itself; connectionListenerMap is
		// not touched by these methods.
		channelsManager.addConnectionListener(channelName, listener);
	}

	@Override
	public ConnectionListener removeConnectionListener(String channelName, ConnectionListener listener) {
		return channelsManager.removeConnectionListener(channelName, listener);
	}

	@Override
	public String send(String channelName, Serializable object) throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is empty!");
		MessageObject mo = new MessageObject();
		// Without an expiration argument the message is marked with
		// MessageObject.INFINITE_EXPIRATION.
		mo.setExpiration(MessageObject.INFINITE_EXPIRATION);
		mo.setObject(object);

		return send(channelName, mo);
	}

	@Override
	public String send(String channelName, Serializable object, Map<String, Serializable> properties)
			throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is empty!");
		Validate.notNull(properties, "properties is null!");

		MessageObject mo = new MessageObject();
		mo.setExpiration(MessageObject.INFINITE_EXPIRATION);
		mo.setObject(object);
		mo.setProperties(properties);

		return send(channelName, mo);
	}

	@Override
	public String send(String channelName, Serializable object, long expiration) throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");
		MessageObject mo = new MessageObject();
		mo.setObject(object);
		mo.setExpiration(expiration);

		return send(channelName, mo);
	}

	@Override
	public String send(String channelName, Serializable object, Map<String, Serializable> properties, long expiration)
			throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");
		Validate.notNull(properties, "properties is null!");

		MessageObject mo = new MessageObject();
		mo.setObject(object);
		mo.setProperties(properties);
		mo.setExpiration(expiration);

		return send(channelName, mo);
	}

	@Override
	public Serializable dispatch(String channelName, Serializable object, long expiration)
			throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");

		MessageObject mo = new MessageObject();
		mo.setObject(object);
		// Always asks for a response, so this goes through the blocking dispatch below and returns
		// only the payload of the reply.
		mo.setNeedResponse(true);
		mo.setExpiration(expiration);

		MessageObject response = dispatch(channelName, mo);
		return response.getObject();
	}

	@Override
	public Serializable dispatch(String channelName, Serializable object, Map<String, Serializable> properties,
			long expiration) throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");
		Validate.notNull(properties, "properties is null!");

		MessageObject mo = new MessageObject();
		mo.setObject(object);
		mo.setProperties(properties);
		mo.setNeedResponse(true);
		mo.setExpiration(expiration);

		MessageObject response = dispatch(channelName, mo);
		return response.getObject();
	}

	@Override
	public MessageObject dispatch(String channelName, MessageObject messageObject) throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");
		Validate.notNull(messageObject, "messageObject is null!");

		// With needResponse set, a SyncMessageObjectCallback is registered and the caller blocks
		// in lock(). Without it, the message is only sent and null is returned.
		if (messageObject.isNeedResponse()) {
			SyncMessageObjectCallback callback = new SyncMessageObjectCallback();

			sendWaitResponse(channelName, messageObject, callback, false);

			// The callback receives either the reply or, from the timeout checker, a message
			// carrying a CommunicationExpirationException. An entry with expiration 0 is skipped
			// by the checker, so such a wait lasts until a reply comes.
			callback.lock();

			// 根据返回的异常类型抛出异常
			Object ret = callback.getMessageObject().getObject();
			// Exceptions carried as the payload are thrown here: CommunicationException and
			// RuntimeException as they are, any other Exception wrapped in CommunicationException.
			// Any other payload is returned inside the reply.
			if (ret instanceof CommunicationException) {
				throw (CommunicationException) ret;
			} else if (ret instanceof RuntimeException) {
				throw (RuntimeException) ret;
			} else if (ret instanceof Exception) {
				throw new CommunicationException((Exception) ret);
			}

			return callback.getMessageObject();
		} else {
			this.send(channelName, messageObject);
		}

		return null;
	}

	/**
	 * 发送等待响应消息
	 * 
	 * @param channelName
	 * @param messageObject
	 * @param callback
	 * @return
	 * @throws MessageException
	 */
	protected String sendWaitResponse(String channelName, MessageObject messageObject, MessageObjectCallback callback,
			boolean waitExpiration) throws MessageException {
		// This first check fails fast before subscribing or building the entry. Nothing is sent
		// when the limit is reached.
		waitingResponsesExceed();

		// Subscribing before sending puts the shared listener on the channel before any reply to
		// this message can arrive.
		subscribeChannelData(channelName);

		// 添加到map中
		ResponseWaitingBean waitingBean = new ResponseWaitingBean();
		waitingBean.messageName = messageObject.getMessageName();
		waitingBean.channelName = channelName;
		// The expiration is copied into the bean and counted down there by the timeout checker;
		// the message object keeps its own value.
		waitingBean.expiration = messageObject.getExpiration();
		waitingBean.waitExpiration = waitExpiration;
		waitingBean.callback = callback;
		// The bean is keyed by the id returned from send. The lock is held from the send on, so a
		// response that comes back at once waits for the bean instead of finding none.
		synchronized (waitingMessages) {
			// Checked again under the lock, because other threads may have added entries since the
			// first check; this keeps the limit exact.
			waitingResponsesExceed();
			String id = send(channelName, messageObject);
			waitingBean.messageId = id;
			// Taken after send returns; the checker uses it so a new entry is charged only for the
			// time it has actually waited.
			waitingBean.startTime = System.currentTimeMillis();
			waitingMessages.put(id, waitingBean);
			return id;
		}
	}

	/**
	 * 检查等待响应的数量是否超过最大值<code>maxWaitingResponses</code>。
	 * 
	 * @throws WaitingResponsesExceedException
	 *             超过最大值时抛出该异常
	 */
	protected void waitingResponsesExceed() throws WaitingResponsesExceedException {
		// Returns while the count is below the limit. Otherwise it counts entries per message name
		// under the lock and builds the text outside it. With a limit of 100, 60 entries named A
		// and 40 named B give "Waiting messages are : A=60;B=40;", in HashMap order.
		final Map<String, int[]> responseMap = new HashMap<String, int[]>();
		synchronized (waitingMessages) {
			if (waitingMessages.size() < maxWaitingResponses) {
				return;
			}

			// 汇总数据
			for (ResponseWaitingBean waitingBean : waitingMessages.values()) {
				// A null messageName is counted under the null key and appended as "null".
				int[] counter = responseMap.get(waitingBean.messageName);
				if (counter == null) {
					counter = new int[1];
					responseMap.put(waitingBean.messageName, counter);
				}

				counter[0]++;
			}
		}

		// 转换为字符串
		StringBuilder sb = new StringBuilder(256);
		sb.append("Waiting messages are : ");

		for (Map.Entry<String, int[]> entry : responseMap.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue()[0]);
			sb.append(";");
		}

		throw new WaitingResponsesExceedException(sb.toString());
	}

	@Override
	public void cancel(String messageId) {
		Validate.notEmpty(messageId, "messageId is empty!");

		// Once removed, neither a reply nor the timeout checker will call this entry's callback.
		// An unknown id is ignored.
		synchronized (waitingMessages) {
			waitingMessages.remove(messageId);
		}
	}

	@Override
	public void dump() {
		// Prints to standard output while holding the lock, so senders, replies and the timeout
		// checker wait until it finishes.
		synchronized (waitingMessages) {
			for (ResponseWaitingBean waitingBean : waitingMessages.values()) {
				String output = StringFormater.format("ChannelName='{}',MessageName='{}',Expiration='{}',WaitExpiration='{}'",
						new Object[] { waitingBean.channelName, waitingBean.messageName, waitingBean.expiration,
								waitingBean.waitExpiration });

				System.out.println(output);
			}
		}
	}

	@Override
	public String dispatch(String channelName, MessageObject messageObject, MessageObjectCallback callback)
			throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");
		Validate.notNull(messageObject, "messageObject is null!");

		// Returns the message id in both branches. The callback is only required, and only
		// checked, when a response is expected.
		if (messageObject.isNeedResponse()) {
			Validate.notNull(callback, "callback is null!");

			return sendWaitResponse(channelName, messageObject, callback, false);
		} else {
			return this.send(channelName, messageObject);
		}
	}

	@Override
	public String dispatch(String channelName, Serializable object, long expiration, MessageCallback callback)
			throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");

		MessageObject mo = new MessageObject();
		mo.setExpiration(expiration);
		mo.setObject(object);

		// A null callback makes this a one-way send. Otherwise the MessageCallback is wrapped in
		// MsgCallbackProxy so the waiting entry can hold it as a MessageObjectCallback.
		if (callback != null) {
			mo.setNeedResponse(true);

			MsgCallbackProxy proxy = new MsgCallbackProxy();
			proxy.setCallback(callback);

			return sendWaitResponse(channelName, mo, proxy, false);
		} else {
			return this.send(channelName, mo);
		}
	}

	@Override
	public String dispatch(String channelName, Serializable object, Map<String, Serializable> properties,
			long expiration, MessageCallback callback) throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");

		MessageObject mo = new MessageObject();
		mo.setExpiration(expiration);
		mo.setObject(object);
		mo.setProperties(properties);

		// Same flow as the overload above, with properties attached; unlike send, properties are
		// not validated here.
		if (callback != null) {
			mo.setNeedResponse(true);

			MsgCallbackProxy proxy = new MsgCallbackProxy();
			proxy.setCallback(callback);

			return sendWaitResponse(channelName, mo, proxy, false);
		} else {
			return this.send(channelName, mo);
		}
	}

	@Override
	public String dispatchWithMultiCallback(String channelName, MessageObject messageObject,
			MessageObjectCallback callback) throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");
		Validate.notNull(messageObject, "messageObject is null!");

		// Entries made here stay in waitingMessages after each reply, so the callback may run
		// several times. The timeout checker then removes the entry and calls it once more with
		// the expiration payload.
		if (messageObject.isNeedResponse()) {
			Validate.notNull(callback, "callback is null!");
			// Zero is refused because the checker skips entries whose expiration is 0, and only
			// expiry removes these entries, so such an entry would never leave the map.
			if (messageObject.getExpiration() < 1) {
				throw new IllegalArgumentException("Expiration is less than 1,It should be a positive number!");
			}

			return sendWaitResponse(channelName, messageObject, callback, true);
		} else {
			return this.send(channelName, messageObject);
		}
	}

	@Override
	public String dispatchWithMultiCallback(String channelName, Serializable object,
			Map<String, Serializable> properties, long expiration, MessageCallback callback)
			throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");

		MessageObject mo = new MessageObject();
		mo.setExpiration(expiration);
		mo.setObject(object);
		mo.setProperties(properties);

		if (callback != null) {
			mo.setNeedResponse(true);

			MsgCallbackProxy proxy = new MsgCallbackProxy();
			proxy.setCallback(callback);

			return sendWaitResponse(channelName, mo, proxy, true);
		} else {
			return this.send(channelName, mo);
		}
	}

	@Override
	public String dispatchWithMultiCallback(String channelName, Serializable object, long expiration,
			MessageCallback callback) throws CommunicationException {
		Validate.notEmpty(channelName, "channelName is emtpy!");

		MessageObject mo = new MessageObject();
		mo.setExpiration(expiration);
		mo.setObject(object);

		if (callback != null) {
			mo.setNeedResponse(true);

			MsgCallbackProxy proxy = new MsgCallbackProxy();
			proxy.setCallback(callback);

			return sendWaitResponse(channelName, mo, proxy, true);
		} else {
			return this.send(channelName, mo);
		}
	}

	@Override
	public String send(String channelName, MessageObject mo) throws MessageException {
		Validate.notEmpty(channelName, "channelName is emtpy!");
		Validate.notNull(mo, "mo is null!");

		// Every send path ends here. The returned id is assigned by the channels manager and is
		// the key that replies are matched against in waitingMessages.
		return channelsManager.send(channelName, mo);
	}

	/**
	 * 订阅通道数据，使用统一监听器接收数据。 通道已经订阅数据，则忽略。
	 * 
	 * @param channelName
	 *            不能为null。
	 */
	protected void subscribeChannelData(String channelName) {
		synchronized (subscribedChannels) {
			// Set.add returns false for a known name, so the shared listener is registered with
			// the manager at most once per channel.
			if (subscribedChannels.add(channelName)) {
				channelsManager.addMessageListener(channelName, messageListener);
			}
		}
	}

	public MessageChannelsManager getChannelsManager() {
		return channelsManager;
	}

	public void setChannelsManager(MessageChannelsManager channelsManager) {
		Validate.notNull(channelsManager, "channelsManager is null!");
		this.channelsManager = channelsManager;
	}

	public MsgSpeedThreadPool getMsgThreadPool() {
		return msgThreadPool;
	}

	public void setMsgThreadPool(MsgSpeedThreadPool msgThreadPool) {
		Validate.notNull(msgThreadPool, "msgThreadPool is null!");
		this.msgThreadPool = msgThreadPool;
	}

	public MsgStopwatch getMsgStopwatch() {
		return msgStopwatch;
	}

	public void setMsgStopwatch(MsgStopwatch msgStopwatch) {
		Validate.notNull(msgStopwatch, "msgStopwatch is null!");
		this.msgStopwatch = msgStopwatch;
	}

	public int getMaxWaitingResponses() {
		return maxWaitingResponses;
	}

	public void setMaxWaitingResponses(int maxWaitingResponses) {
		// Values below 1 are refused because waitingResponsesExceed would then reject every wait.
		Validate.isTrue(maxWaitingResponses > 0, "maxWaitingResponses less than 1!");
		this.maxWaitingResponses = maxWaitingResponses;
	}

	/**
	 * 通道统一监听器，把通道上的消息送入每一个监听器的代理进行处理。
	 */
	class InnerObjectListener implements MessageObjectListener {

		@Override
		public void onMessage(MessageObject message) {
			int distance = message.getDistance();
			String id = message.getResponseId();

			// distance 1 with a response id marks a reply; the id is the message id under which
			// sendWaitResponse stored the waiting entry.
			if ((distance == 1) && (id != null)) {// 属于回应消息
				String messageName = message.getMessageName();

				// 获取响应等待的代理
				ResponseWaitingBean waitingBean = null;
				synchronized (waitingMessages) {
					waitingBean = waitingMessages.get(id);
					// 非多次回调时，收到回应即移除等待，超时检查便不会再回调它
					if ((waitingBean != null) && !waitingBean.waitExpiration) {
						waitingMessages.remove(id);
					}
				}
				if (waitingBean == null) {// 没有等待的消息
					if (logger.isInfoEnabled()) {
						logger.info(StringFormater.format("No message waiting for id '{}' named '{}' at channel '{}'!",
								new Object[] { id, messageName, message.getChannelName() }));
					}
				} else {// 找到等待的代理
					// 调用代理回调
					try {
						// The callback runs outside the lock on the thread that delivered the
						// message. Its exceptions are logged so that delivery continues.
						waitingBean.callback.call(message);
					} catch (Exception e) {
						logger.warn(e.getMessage());
					}
				}
			} else {// 非回应消息
				String channelName = message.getChannelName();

				// 获取监听器代理列表
				List<MsgListenableProxy> listeners;
				synchronized (listenerMap) {
					listeners = listenerMap.get(channelName);
					if (listeners != null) {
						// The copy lets proxies run without holding listenerMap, so adding or
						// removing listeners does not wait on message handling.
						listeners = new LinkedList<>(listeners);
					}
				}

				// 调用代理函数
				try {
					// An exception from one proxy leaves the loop, so the proxies after it on this
					// channel do not see this message.
					for (MsgListenableProxy listener : listeners) {
						listener.onMessage(message);
					}
				} catch (Exception e) {
					logger.warn(e.getMessage());
				}
			}
		}
	}

	/**
	 * 消息响应等待封装类。
	 */
	class ResponseWaitingBean {
		/** 消息编号 */
		protected String messageId;

		/** 消息名称 */
		protected String messageName;

		/** 通道名称 */
		protected String channelName;

		/** 过期时间，以毫秒为单位 */
		protected long expiration;

		/** 加入等待的时间，以毫秒为单位 */
		protected long startTime;

		/** 是否等待至过期，期间可多次回调 */
		protected boolean waitExpiration = false;

		/** 回调对象 */
		protected MessageObjectCallback callback;
	}

	/**
	 * 超时检测线程对象。
	 */
	class TimeoutCheckerThread extends Thread {

		/** 休眠时间 */
		private long sleepTime = 1000L;
		/**
		 * Time of the previous tick. The gap between ticks is normally sleepTime but grows when
		 * the thread runs late.
		 */
		private long lastTime = 0L;

		/**
		 * Carries expired entries out of the synchronized block each tick, so their callbacks can
		 * send or cancel without contending for waitingMessages; it is cleared after the
		 * callbacks.
		 */
		private List<ResponseWaitingBean> waitingBeans = new LinkedList<>();

		@Override
		public void run() {
			lastTime = System.currentTimeMillis();

			while (true) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					logger.warn(e.getMessage());

					// An interrupt, as sent by destroyThread, is the only way out of this loop.
					break;
				}

				long now = System.currentTimeMillis();
				long interval = now - lastTime;
				lastTime = now;

				synchronized (waitingMessages) {
					Iterator<ResponseWaitingBean> it = waitingMessages.values().iterator();
					while (it.hasNext()) {
						ResponseWaitingBean waitingBean = it.next();
						if (waitingBean.expiration == 0) {// 没有超时时间
							continue;
						}

						// 减去与上次经过的时间
						waitingBean.expiration -= Math.min(interval, now - waitingBean.startTime);
						if (waitingBean.expiration <= 0) {// 已经超时
							// 添加到队列中等待通知
							waitingBeans.add(waitingBean);

							// 从容器中移除该对象
							it.remove();
						}
					}
				}

				// 不在同步块内处理代理回调
				if (waitingBeans.size() > 0) {
					for (ResponseWaitingBean waitingBean : waitingBeans) {
						// 构建超时异常的消息对象
						MessageObject mo = new MessageObject();
						// The timeout is reported through the ordinary callback as a message whose
						// object is the exception, which the blocking dispatch then throws.
						mo.setObject(new CommunicationExpirationException(StringFormater.format(
								"Message id={} name={} channel={} time out!", new Object[] { waitingBean.messageId,
										waitingBean.messageName, waitingBean.channelName })));

						// 调用回调函数
						try {
							waitingBean.callback.call(mo);
						} catch (Exception e) {
							logger.warn(e.getMessage());
						}
					}

					waitingBeans.clear();
				}
			}
			logger.debug("TimeoutCheckerThread exit!");
		}

	}

	/**
	 * 默认的<code>MsgStopwatch</code>接口实现，该实现不对消息进行监控。
	 */
	class InnerMsgStopwatch implements MsgStopwatch {

		/**
		 * Every message reports time 0 and is never slow, and record discards what it is given.
		 */
		@Override
		public long getTime(String message) {
			return 0;
		}

		@Override
		public boolean isSlow(String message) {
			return false;
		}

		@Override
		public void record(String message, long executeTime) {
		}

	}
}
