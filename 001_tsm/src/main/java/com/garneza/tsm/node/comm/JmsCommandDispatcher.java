/*
 * Routes node commands over a MessageDispatcher between a local command channel and a superior
 * one. Outgoing calls turn a route array into a NodeMessageObject whose first element is this
 * node, pick the channel from the second element, check that channel's token-bucket limiter, then
 * dispatch and wait for the reply, use a callback, or allow repeated callbacks. Incoming messages
 * reach one of two inner listeners, which first try route() to forward the message one hop. Only
 * when this node is the last hop do they look up the registered CommandListenerProxy, or else
 * relay the message onward or log it. The channel names, node id and dispatcher must be set before
 * initialize(), which registers the listeners and any missing limiters; commandListeners and
 * limiterMap are shared by the senders and both listeners.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageDispatcher;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MsgObjectListener;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.rate.Limiter;
import com.garneza.tsm.util.rate.LimiterFactory;
import com.garneza.tsm.util.rate.LimiterType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @category CommandDispatcher的JMS实现。<p> 
 * 基于路由信息在本地命令通道和上级命令通道之间发送、转发和处理命令，
 * 并对各通道进行速率控制（名称中包含monitor的命令不受速率控制）。
 */
public class JmsCommandDispatcher implements CommandDispatcher {
	
    /**
     * @category 默认速率控制值。单位MPS
     */
    public static final int DEFAULT_CHANNEL_RATE = 1000;
    
    /**
     * @category 日志器
     */
	private static final Logger logger = LoggerFactory
			.getLogger(JmsCommandDispatcher.class);
	
	/**
	 * @category 消息传输类
	 */
	protected MessageDispatcher messageDispatcher;
	
	/**
	 * @category 命令监听器列表
	 */
	protected Map<String, CommandListenerProxy> commandListeners = new HashMap<String, CommandListenerProxy>();
	
	/**
	 * @category 本地节点ID
	 */
	protected String nodeId;
	
	/**
	 * @category 本地命令通道名称
	 */
	protected String localCommandChannel;
	
	/**
	 * @category 上级命令通道名称
	 */
	protected String superiorCommandChannel;
	
	/**
	 * @category 本地连接监听器
	 */
	protected ConnectionListener localConnectionListener;
	
	/**
	 * @category 上级连接监听器
	 */
	protected ConnectionListener superiorConnectionListener;
	
	/**
	 * @category 本地道路控制速率
	 */
	protected int localChannelRate = DEFAULT_CHANNEL_RATE;
	
	/**
	 * @category 上级道路速度控制
	 */
	protected int superiorChannelRate = DEFAULT_CHANNEL_RATE;
	
	/**
	 * @category 本地命令监听器
	 */
	protected MsgObjectListener selfListener;
	
	/**
	 * @category 上级命令监听器
	 */
	protected MsgObjectListener superiorListener;
	
	/**
	 * @category 发送速率控制
	 */
	protected Map<String, Limiter> limiterMap = new HashMap<String, Limiter>();
	
	/**
	 * @category 是否初始化完成定义
	 */
	protected boolean initialized = false;
	
	/**
	 * @category 非法命令监听器
	 */
	protected InvalidCommandListener invalidCommandListener;
	
	/**
	 * @category 收到上级的"**"广播时是否中断向本地通道的转发。默认为否
	 */
	protected boolean breakBroadcast = false;
	
	/**
	 * @category 当收到无法处理的命令时不应该回应
	 */
	protected boolean ignoreUnknownCommand = false;
	
	/**
	 * @category 初始化命令通道监听。在localCommandChannel和superiorCommandChannel上
	 * 注册消息监听器并创建对应的速率控制器。
	 */
	@Override
	public synchronized void initialize() throws CommunicationException {
		
		//如果已经被初始化则不进行再次初始化
	    if (initialized) {
	    	// A second call does nothing, so listeners are not registered twice on the same
	    	// channel while initialized stays true.
	    	return;
	    }
		
	    //初始化本地命令的监听
	    if (localCommandChannel != null) {
	        // Only a configured channel gets a listener; a node with no local channel reacts only
	        // to superior traffic.
	        selfListener = new SelfCommandListener();
	        // An existing limiter for the channel, such as one left from an earlier initialize()
	        // or installed by setLocalChannelRate, is kept rather than recreated.
	        messageDispatcher.addMessageListener(localCommandChannel, selfListener);
            //插入对应的速率控制器
	        if (limiterMap.get(localCommandChannel) == null)
	            limiterMap.put(localCommandChannel, LimiterFactory.createInstance(LimiterType.SecondsTokenBucketLimiter, localChannelRate));
	    }
	    //初始化上级命令的监听
	    if (superiorCommandChannel != null) {
	        // The superior channel is set up the same way, with its own listener and a limiter at
	        // superiorChannelRate.
	        superiorListener = new SuperiorCommandListener();
	        messageDispatcher.addMessageListener(superiorCommandChannel, superiorListener);
            //插入对应的速率控制器
            if (limiterMap.get(superiorCommandChannel) == null)
                limiterMap.put(superiorCommandChannel, LimiterFactory.createInstance(LimiterType.SecondsTokenBucketLimiter, superiorChannelRate));
	    }
	    
	    //设置初始化完成
	    initialized = true;
	}
	
	/**
	 * @category 销毁
	 */
	@Override
	public synchronized void destroy() throws CommunicationException {
		
		//如果已经被销毁则不再进行再次销毁
	    if (!initialized) {
	    	// Calling destroy() on an uninitialized dispatcher does nothing.
	    	return;
	    }
		
	    //销毁本地命令监听
	    if (selfListener != null) {
	        // Listeners are removed and nulled but limiterMap keeps its limiters, so a later
	        // initialize() registers fresh listeners and reuses the existing limiters.
	        messageDispatcher.removeMessageListener(localCommandChannel, selfListener);
	        selfListener = null;
	    }
	    //销毁上级命令监听
	    if (superiorListener != null) {
	        messageDispatcher.removeMessageListener(superiorCommandChannel, superiorListener);
	        superiorListener = null;
	    }
	    
	    //设置初始化未完成
	    initialized = false;
	}
	
	/**
	 * @category 给定一个某命令的监听器，本功能将该监听器和命令进行绑定。
	 * 每当该命令被接收到时，监听器的onCommand()方法将被调用。
	 */
	@Override
	public void regist(String command, CommandListener listener) {
		
		// Each command maps to one CommandListenerProxy, which passes a received command to the
		// listeners added to it; the same listener can be registered under several commands.
		Validate.notEmpty(command, "command is empty!");
        Validate.notNull(listener, "listener is null!");
        CommandListenerProxy listenerProxy = null;
        
        // Without the lock, two concurrent registrations for a new command could each create a
        // proxy, and one proxy would be lost together with its listener.
        synchronized (commandListeners) {
            listenerProxy = commandListeners.get(command);
            if (listenerProxy == null) {
                listenerProxy = new CommandListenerProxy();
                commandListeners.put(command, listenerProxy);
            }
            // The proxy is looked up or created, and the listener added, under the map lock.
            listenerProxy.addCommandListener(listener);
        }
	}
	
	/**
	 * @category 给定一个监听器和要绑定的命令集。所有的命令都将被绑定到该监听器上。
	 */
	@Override
	public void regist(String[] commands, CommandListener listener) {
		
		// Each element goes through the single-command form, so an empty element fails there after
		// the earlier elements are already registered.
		Validate.notNull(commands, "commands is null!");
        Validate.notNull(listener, "listener is null!");
        for (int i = 0; i < commands.length; i++) {
            regist(commands[i], listener);
        }
	}
	
	/**
	 * @category 给定一个命令和已经绑定过该命令的监听器，该方法进行解绑定
	 */
	@Override
	public void unregist(String command, CommandListener listener) {
		
		Validate.notEmpty(command, "command is empty!");
		Validate.notNull(listener, "listener is null!");
		CommandListenerProxy listenerProxy = null;
		
		synchronized (commandListeners) {
			listenerProxy = commandListeners.get(command);
			if (listenerProxy != null) {
				listenerProxy.removeCommandListener(listener);
				// An emptied proxy is dropped from the map so the listeners treat the command as
				// having no handler; unregistering a command that was never registered does
				// nothing.
				if (listenerProxy.size() == 0) {
					commandListeners.remove(command);
				}
			}
		}
	}
	
	/**
	 * @category 给定一组命令和已经绑定过这些命令的监听器，该方法进行解绑定
	 */
	@Override
	public void unregist(String[] commands, CommandListener listener) {
		
	    // As in the array form of regist, elements are processed in order, and a failing element
	    // leaves the earlier ones already unregistered.
	    Validate.notNull(commands, "commands is null!");
        Validate.notNull(listener, "listener is null!");
        for (int i = 0; i < commands.length; i++) {
            unregist(commands[i], listener);
        }
	}
	
	/**
	 * @category 设置无效命令的监听器
	 */
	@Override
	public InvalidCommandListener setInvalidCommandListener(
			InvalidCommandListener invalidCommandListener) {
		// Returns the previous listener; passing null stops invalid-command notification.
		InvalidCommandListener old = this.invalidCommandListener;
		this.invalidCommandListener = invalidCommandListener;
		return old;
	}

	/**
	 * @category 分发命令并等待返回结果
	 */
	@Override
	public NodeMessageObject dispatchCommand(NodeMessageObject command)
			throws CommunicationException {
		
	    //检验命令为空和速率控制
        Validate.notNull(command, "command is null!");
        // adjustCommand rewrites the caller's command in place, so the route, channel and
        // needResponse of the passed object change before dispatch.
        adjustCommand(command);
        // The rate check comes after adjustCommand because the channel name is only known once the
        // route is resolved.
        limit(command.getChannelName(), command.getMessageName());
        
        //获取返回对象
        MessageObject mo = messageDispatcher.dispatch(
        		command.getChannelName(), command);
        
        //封装返回对象
        NodeMessageObject nmo = new NodeMessageObject();
        // The reply's properties and payload are copied into a new NodeMessageObject for the
        // caller.
        nmo.setProperties(mo.getProperties());
        nmo.setObject(mo.getObject());
        
        return nmo;
	}
	
	/**
	 * @category 速率控制，名称中包含monitor的命令不受限制
	 * @param channelName
	 * @param command
	 * @throws RateExceededException
	 */
	protected void limit(String channelName, String command) throws RateExceededException {
	    
	    //根据道路名称获取控制器
	    Limiter limiter = limiterMap.get(channelName);
	    // A channel without a limiter is not limited. Because of the short-circuit, a name
	    // containing "monitor" never calls limiter.limit() and uses no token; a true result from
	    // limit() is reported as RateExceededException.
	    if (limiter == null)
	        return;
	    
	    //操作
	    if (!command.contains("monitor") && limiter.limit())
	        throw new RateExceededException(StringFormater.format("Channel '{}' send command '{}' rate exceeded!",
	                new Object[]{channelName, command}));
	}

	/**
	 * @category 分发命令，使用回调方式
	 */
	@Override
	public String dispatchCommand(NodeMessageObject command,
			CommandCallback callback) throws CommunicationException {
		
	    //如果命令为空则抛出异常
	    Validate.notNull(command, "command is null!");
        Validate.notNull(callback, "callback is null!");
        // Same preparation as the waiting form; the callback proxy is then built from the
        // command's resolved route string, which already starts with this node's id.
        adjustCommand(command);
        
        //速率控制
        limit(command.getChannelName(), command.getMessageName());
        
        //创建回调代理并分发
        String routeString = command.getRoute();
        String[] route = NodeMessageObject.string2Route(routeString);
        CommandCallbackProxy proxy = new CommandCallbackProxy(callback, route);
        return messageDispatcher.dispatch(command.getChannelName(), command, proxy);
	}
	
	/**
	 * @category 请求路径调整。
	 * @param command
	 */
	protected void adjustCommand(NodeMessageObject command) {
	    
	    // The route string is parsed back to an array and run through buildNodeMessageObject, so a
	    // hand-built command gets the same source, destination, distance and channel as one built
	    // from a route array. Properties are passed as null, so the command's own properties are
	    // left as they are.
	    String[] route = NodeMessageObject.string2Route(command.getRoute());
	    NodeMessageObject mo = buildNodeMessageObject(route, command.getMessageName(), command.getObject(), 
	            command.getExpiration(), true, null);
	    // Only these seven fields are copied back; needResponse always ends up true because the
	    // temporary object is built with response set.
	    command.setRoute(mo.getRoute());
        command.setSourceNode(mo.getSourceNode());
        command.setDestionationNode(mo.getDestionationNode());
        command.setDistance(mo.getDistance());
        command.setChannelName(mo.getChannelName());
        command.setNeedResponse(mo.isNeedResponse());
        command.setExpiration(mo.getExpiration());
	}
	
	/**
	 * @category 分发数据请求
	 */
	@Override
	public String dispatchCommand(String[] route, String command,
			Serializable object, long expiration, CommandCallback callback)
			throws CommunicationException {
		
	    // The route-array forms check only the callback here; route and command are checked inside
	    // buildNodeMessageObject.
	    Validate.notNull(callback, "callback is null!");
	    NodeMessageObject mo = buildNodeMessageObject(route, command, object, 
	    		expiration, true, null);
	    limit(mo.getChannelName(), command);
	    // The proxy gets the caller's route array, not the resolved one; buildRoute may already
	    // have replaced that array's first element in place when it was "." or this node's id.
	    CommandCallbackProxy proxy = new CommandCallbackProxy(callback, route);
	    return messageDispatcher.dispatch(mo.getChannelName(), mo, proxy);
	}
	
	/**
	 * @category 分发数据请求
	 */
	@Override
	public String dispatchCommand(String[] route, String command,
			Serializable object, long expiration, 
			Map<String, Serializable> properties, 
			CommandCallback callback)
			throws CommunicationException {
		
		Validate.notNull(callback, "callback is null!");
		NodeMessageObject mo = buildNodeMessageObject(route, command, 
				object, expiration, true, properties);
		limit(mo.getChannelName(), command);
		CommandCallbackProxy proxy = new CommandCallbackProxy(callback, route);
		return messageDispatcher.dispatch(mo.getChannelName(), mo, proxy);
	}

	/**
	 * @category 分发命令，直接等待返回结果
	 */
	@Override
	public Serializable dispatchCommand(String[] route, String command,
			Serializable object, long expiration) throws CommunicationException {
		
		// Waiting form without a callback: the reply's payload is returned and its properties are
		// dropped.
		NodeMessageObject mo = buildNodeMessageObject(route, command, object, 
				expiration, true, null);
		limit(mo.getChannelName(), command);
		MessageObject ret = messageDispatcher.dispatch(mo.getChannelName(), mo);
		return ret.getObject();
	}
	
	/**
	 * @category 分发命令，直接等待返回结果
	 */
	@Override
	public Serializable dispatchCommand(String[] route, String command,
			Serializable object, long expiration,
			Map<String, Serializable> properties) throws CommunicationException {
		
		NodeMessageObject mo = buildNodeMessageObject(route, command, 
				object, expiration, true, properties);
		limit(mo.getChannelName(), command);
		MessageObject ret = messageDispatcher.dispatch(mo.getChannelName(), mo);
		return ret.getObject();
	}

	/**
	 * @category 分发数据请求，允许多次回调
	 */
	@Override
	public String dispatchCommandWithMultiCallback(NodeMessageObject command,
			CommandCallback callback) throws CommunicationException {
		
        // Same preparation as the single-callback form; only the dispatcher call differs, which by
        // this method's contract may deliver more than one reply to the proxy.
        Validate.notNull(command, "command is null!");
        Validate.notNull(callback, "callback is null!");
        adjustCommand(command);
        limit(command.getChannelName(), command.getMessageName());
        String routeString = command.getRoute();
        String[] route = NodeMessageObject.string2Route(routeString);
        CommandCallbackProxy proxy = new CommandCallbackProxy(callback, route);
        return messageDispatcher.dispatchWithMultiCallback(
        		command.getChannelName(), command, proxy);
	}

	/**
	 * @category 分发数据请求，允许多次回调
	 */
	@Override
	public String dispatchCommandWithMultiCallback(String[] route,
			String command, Serializable object, long expiration,
			CommandCallback callback) throws CommunicationException {
		
        Validate.notNull(callback, "callback is null!");
        NodeMessageObject mo = buildNodeMessageObject(route, command, object,
                expiration, true, null);
        limit(mo.getChannelName(), command);
        CommandCallbackProxy proxy = new CommandCallbackProxy(callback, route);
        return messageDispatcher.dispatchWithMultiCallback(mo.getChannelName(), mo, proxy);
	}
	
	/**
	 * @category 分发数据请求，允许多次回调
	 */
	@Override
	public String dispatchCommandWithMultiCallback(String[] route,
			String command, Serializable object, long expiration,
			Map<String, Serializable> properties, CommandCallback callback) 
			throws CommunicationException {
		
		Validate.notNull(callback, "callback is null!");
		NodeMessageObject mo = buildNodeMessageObject(route, command, 
				object, expiration, true, properties);
		limit(mo.getChannelName(), command);
		CommandCallbackProxy proxy = new CommandCallbackProxy(callback, route);
		return messageDispatcher.dispatchWithMultiCallback(mo.getChannelName(), mo, proxy);
	}

	/**
	 * @category 取消指定命令
	 */
	@Override
	public void cancel(String commandId) {
		// Passes straight to the message dispatcher; this class keeps no per-command state.
		messageDispatcher.cancel(commandId);
	}

	/**
	 * @category 发送命令，不设置有效期
	 */
	@Override
	public void sendCommand(String[] route, String command, Serializable object)
			throws CommunicationException {

		// Uses the four-argument builder, so neither expiration nor the response flag is set on
		// the message.
		NodeMessageObject mo = buildNodeMessageObject(route, command,
				object, null);
		limit(mo.getChannelName(), command);
		messageDispatcher.dispatch(mo.getChannelName(), mo);
	}

	/**
	 * @category 发送命令
	 */
	@Override
	public void sendCommand(String[] route, String command, Serializable object,
			long expiration)
			throws CommunicationException {

		// response is false here, which leaves needResponse as NodeMessageObject starts it rather
		// than clearing it.
		NodeMessageObject mo = buildNodeMessageObject(route, command, 
				object, expiration, false, null);
		limit(mo.getChannelName(), command);
		messageDispatcher.dispatch(mo.getChannelName(), mo);
	}
	
	/**
	 * @category 发送命令
	 */
	@Override
	public void sendCommand(String[] route, String command, Serializable object,
			long expiration, Map<String, Serializable> properties)
			throws CommunicationException {

		NodeMessageObject mo = buildNodeMessageObject(route, command, 
				object, expiration, false, properties);
		limit(mo.getChannelName(), command);
		messageDispatcher.dispatch(mo.getChannelName(), mo);
	}
	
	/**
	 * @category 根据本地节点ID构建路由信息。
	 * 如果路由首元素为本节点ID或者"."且路由长度大于1，则将首元素替换为本节点ID；
	 * 否则在路由前插入本节点ID。
	 */
	protected String[] buildRoute(String[] route) {
		//如果路由第一个是本节点ID或者.，则替换为本节点ID
		if ((route[0].equals(nodeId) || route[0].equals(".")) && route.length > 1) {
			// Example with nodeId "N1": [".", "B"] becomes ["N1", "B"]. The caller's array is
			// modified and returned, not copied.
			route[0] = nodeId;
			return route;
		}
		
		//主要处理新路由组成，加上本节点信息
		String[] newRoute = new String[route.length + 1];
		// Every other case prepends this node: ["B"] gives ["N1","B"], ["..","X"] gives
		// ["N1","..","X"], and a one-element ["."] gives ["N1","."] because the length check
		// fails.
		newRoute[0] = nodeId;
		System.arraycopy(route, 0, newRoute, 1, route.length);
		return newRoute;
	}

	/**
	 * @category 构建消息数据结构
	 * @param route
	 * @param command
	 * @param object
	 * @param properties
	 * @return
	 */
	protected NodeMessageObject buildNodeMessageObject(String[] route,
			String command, Serializable object,
			Map<String, Serializable> properties) {
		
	    //检测判断
	    Validate.notEmpty(route, "route is null!");
        // Both checks run before buildRoute, which reads route[0]; an empty array is refused here.
        Validate.notNull(command, "command is null!");
        
        //根据路由修正路由信息
        route = buildRoute(route);
        
        //将路由转为字符串形式
        String routeString = NodeMessageObject.route2String(route);
        
        //构建数据结构
        NodeMessageObject mo = new NodeMessageObject();
        if (properties != null) {
        	mo.setProperties(properties);
        }
        mo.setMessageName(command);
        mo.setSourceNode(route[0]);
        // The second element is the next hop and decides the channel: ".." or "..." goes to the
        // superior channel, anything else stays local.
        String destination = route[1];
        
        //根据路由转化消息队列
	    if (route[1].equals("..") || route[1].equals("...")) {
	    	if (superiorCommandChannel != null) {
	    		mo.setChannelName(superiorCommandChannel);
	    		
	    		// Upward messages are addressed to "." on the superior channel. Example:
	    		// ["N1","..","X"] gives channel superiorCommandChannel, destination "." and
	    		// distance 2.
	    		destination = ".";
	    	} else {
				// Routing upward with no superior channel is a caller error, reported before
				// anything is rate-checked or sent.
				throw new IllegalArgumentException(StringFormater.format(
						"Invalid route:{}" + ";Superior command channel is null!", new Object[]{routeString}));		    		
	    	}
	    } else {
	    	if (localCommandChannel != null) {
	    		mo.setChannelName(localCommandChannel);
	    		
				//特殊处理"**"的形式
				if (route[1].equals("**")) {
					// A "**" hop is sent as destination "*" on the local channel, while the route
					// string still holds "**" so receivers can tell it is a broadcast.
					destination = "*";
				}
	    	} else {
				throw new IllegalArgumentException(
						StringFormater.format("Invalid route:{}" 
								+ ";Local command channel is null!", new Object[]{routeString}));	    		
	    	}
	    }
	    
	    //添加数据
	    mo.setDestionationNode(destination);
	    mo.setRoute(routeString);
	    // Distance counts the hops still to travel; route() decrements it at each forwarding node
	    // and treats 1 as arrival. Example: ["N1","B","C"] starts at 2.
	    mo.setDistance(route.length - 1);
	    mo.setObject(object);
	    
		return mo;
	}
	
	/**
	 * @category 构建数据消息结构
	 * @param route
	 * @param command
	 * @param object
	 * @param expiration
	 * @param response
	 * @param properties
	 * @return
	 */
	protected NodeMessageObject buildNodeMessageObject(String[] route,
			String command, Serializable object, long expiration,
			boolean response, Map<String, Serializable> properties) {
		
		NodeMessageObject mo = buildNodeMessageObject(route, 
				command, object, properties);
		mo.setExpiration(expiration);
		// Only true sets the flag; false leaves it as the object was created.
		if (response) mo.setNeedResponse(true);
        
		return mo;
	}
	
	
	/**
	 * @category 本地节点ID
	 * @return
	 */
	public String getNodeId() {
		return nodeId;
	}
	
	/**
	 * @category 设置本地节点ID
	 * @param nodeId
	 */
	public void setNodeId(String nodeId) {
		// Null is refused; this id is what buildRoute puts first and what route() and the
		// listeners write in place of route placeholders.
		Validate.notNull(nodeId);
		this.nodeId = nodeId;
	}
	
	/**
	 * @category 获取消息传递者
	 */
	public MessageDispatcher getMessageDispatcher() {
		return messageDispatcher;
	}
	
	/*
	 * @category 设置消息传递者
	 */
	public void setMessageDispatcher(MessageDispatcher messageDispatcher) {
		Validate.notNull(messageDispatcher, "messageDispatcher is null!");
		this.messageDispatcher = messageDispatcher;
	}
	
	/**
	 * @category 获取本地命令通道名称
	 * @return
	 */
	public String getLocalCommandChannel() {
		return localCommandChannel;
	}
	
	/**
	 * @category 设置本地命令通道名称
	 * @param localCommandChannel
	 */
	public void setLocalCommandChannel(String localCommandChannel) {
		// Empty names are refused; set the channel before initialize() and before a rate setter,
		// since both act only on a channel name already present.
		Validate.notEmpty(localCommandChannel, 
				"localCommandChannel is empty!");
		this.localCommandChannel = localCommandChannel;
	}

	/**
	 * @category 获取上级命令通道名称
	 * @return
	 */
	public String getSuperiorCommandChannel() {
		return superiorCommandChannel;
	}
	
	/**
     * @category 设置上级命令通道名称
     * @param superiorCommandChannel
     */
	public void setSuperiorCommandChannel(String superiorCommandChannel) {
		Validate.notEmpty(superiorCommandChannel, 
				"superiorCommandChannel is empty!");
		this.superiorCommandChannel = superiorCommandChannel;
	}

	/**
	 * @category 设置本地命令通道连接事件监听
	 * @param listener
	 */
	public ConnectionListener setLocalChannelConnectionListener(ConnectionListener listener) {
	    // The listener is registered only when the local channel is set; otherwise nothing is
	    // stored and null is returned. The message dispatcher must already be set.
	    Validate.notNull(listener);
	    ConnectionListener oldListener = null;
	    if (localCommandChannel != null) {
	        if (localConnectionListener != null) {
	            // The previous listener is removed from the dispatcher before the new one is
	            // added, so this method leaves only one of its listeners on the channel.
	            messageDispatcher.removeConnectionListener(localCommandChannel, localConnectionListener);
	        }
	        messageDispatcher.addConnectionListener(localCommandChannel, listener);
	        oldListener = localConnectionListener;
	        localConnectionListener = listener;
	    }
	    return oldListener;
	}
	
	/**
	 * @category 设置上级命令通道连接事件监听
	 * @param listener
	 */
	public ConnectionListener setSuperiorChannelConnectionListener(ConnectionListener listener) {
	    // Same rules as the local form, applied to the superior channel.
	    Validate.notNull(listener);
	    ConnectionListener oldListener = null;
	    if (superiorCommandChannel != null) {
	        if (superiorConnectionListener != null) {
	            messageDispatcher.removeConnectionListener(superiorCommandChannel, superiorConnectionListener);
	        }
	        messageDispatcher.addConnectionListener(superiorCommandChannel, listener);
	        oldListener = superiorConnectionListener;
	        superiorConnectionListener = listener;
	    }
	    return oldListener;
	}
	
	/**
	 * @category 获取本地道路速度控制速率
	 * @return
	 */
	public int getLocalChannelRate() {
		return localChannelRate;
	}
	
	/**
	 * @category 设置本地道路速度控制速率，单位为mps
	 * @param localChannelRate
	 */
	public void setLocalChannelRate(int localChannelRate) {
		// Changing the rate replaces any existing limiter and its token state; if the channel is
		// not set yet, initialize() later creates the limiter from this stored rate.
		Validate.isTrue(localChannelRate > 0, "localChannelRate is less than 1!");
		this.localChannelRate = localChannelRate;
        //插入对应的速率控制器
		if (localCommandChannel != null)
		    limiterMap.put(localCommandChannel, LimiterFactory
		            .createInstance(LimiterType.SecondsTokenBucketLimiter, localChannelRate));
	}
	
	/**
	 * @category 获取上级道路速度控制速率
	 * @return
	 */
	public int getSuperiorChannelRate() {
		return superiorChannelRate;
	}
	
	/**
	 * @category 设置上级道路控制速率。单位为mps
	 * @param superiorChannelRate
	 */
	public void setSuperiorChannelRate(int superiorChannelRate) {
		// Same as setLocalChannelRate, for the superior channel.
		Validate.isTrue(superiorChannelRate > 0, 
				"superiorChannelRate is less than 1!");
		this.superiorChannelRate = superiorChannelRate;
        //插入对应的速率控制器
        if (superiorCommandChannel != null)
            limiterMap.put(superiorCommandChannel, LimiterFactory
                .createInstance(LimiterType.SecondsTokenBucketLimiter, superiorChannelRate));
	}
	
	/**
	 * @category 设置对某道路的速度控制
	 * @param commandChannel
	 * @param channelRate
	 */
	public void setChannelRate(String commandChannel, int channelRate) {
		// A name matching neither configured channel is ignored without error.
		Validate.notEmpty(commandChannel, "commandChannel is empty!");
		if (localCommandChannel != null && commandChannel.equals(localCommandChannel))
			setLocalChannelRate(channelRate);
		else if(superiorCommandChannel != null && commandChannel.equals(superiorCommandChannel))
			setSuperiorChannelRate(channelRate);		
	}	
	
	/**
	 * @category 是否中断上级广播向本地通道的转发
	 * @return
	 */
	public boolean isBreakBroadcast() {
		return breakBroadcast;
	}
	/**
	 * @category 设置是否中断上级广播向本地通道的转发
	 * @param breakBroadcast
	 */
	public void setBreakBroadcast(boolean breakBroadcast) {
		// When true, a "**" broadcast from the superior channel is still handled by a local
		// listener here but is not relayed down the local channel.
		this.breakBroadcast = breakBroadcast;
	}
	
	/**
	 * @category 是否忽略未知命令
	 * @return
	 */
    public boolean isIgnoreUnknownCommand() {
       return ignoreUnknownCommand;
    }

    /**
     * @category 设置是否忽略未知命令
     * @param ignoreUnknownCommand
     */
    public void setIgnoreUnknownCommand(boolean ignoreUnknownCommand) {
        // Besides hiding route-break log lines, this suppresses every error reply from both
        // listeners, not only those for unknown commands.
        this.ignoreUnknownCommand = ignoreUnknownCommand;
    }

    /**
     * @category 上级命令监听器
     */
   class SuperiorCommandListener implements MsgObjectListener {

	   /**
	    * Handles a message from the superior channel: route() forwards it while hops remain; at
	    * its last hop a "**" broadcast is first relayed down, then the command goes to its
	    * listener proxy. Returns the reply, or null when the message was forwarded, handled
	    * without a reply, or failed without a requested response.
	    */
	   @Override
	   public MessageObject onMessage(MessageObject message) {
           //转换对象数据结构并判断信息有效性
           NodeMessageObject nmo = new NodeMessageObject(message);
           // An invalid message is only reported; processing continues with it.
           if (!isValidCommand(nmo)) sendInvalidCommand(nmo);           
           NodeMessageObject rsp = null;
           
           try {
               //尝试路由如果失败，则作为命令对待
               //如果路由返回true则表示消息已被转发
               if (!route(nmo)) {   
                   String command = nmo.getMessageName();
                   // MRt holds the route string; parsing it gives the path as it arrived at this
                   // node.
                   String routeString = (String)nmo.getProperty("MRt");
                   String[] route = NodeMessageObject.string2Route(routeString);
                   //如果命令为空直接抛出错误
        		   if (command == null) {
        			   String info = StringFormater.format("Message is null! " 
        					   + "Route is {}!", new Object[]{routeString}
        					   );
        			   logger.info(info);
        			   throw new IllegalArgumentException(info);        			   
        		   }
                   //如果目标是**，则继续向本地通道转发
        		   if (route[route.length - 1].equals("**") 
        				   && localCommandChannel != null
        				   && !breakBroadcast) {
        			   // The relay runs before the local listener, so a failing relay skips local
        			   // handling and goes straight to the catch.
        			   relay(localCommandChannel, nmo, route);
        		   }
                   // A command with no proxy here is either a broadcast this node does not handle
                   // or a delivery error.
                   CommandListener cmdListener = commandListeners.get(command);
                   //如果该命令没有找到监听器，目标为*时仅记录日志，否则说明路由传输失败
                   if (cmdListener != null) {
                       // The listener sees the route with its final element (such as ".", "*" or
                       // "**") replaced by this node's id; the message's MRt property is
                       // unchanged.
                       route[route.length - 1] = nodeId;
                       //回发时如果有路由组件未确定,请补上正确的组件信息
                       nmo.setNodeId(nodeId);
                       //标识该命令为来自于上级命令
                       nmo.setFromSuperior(true);
                       Serializable obj = cmdListener.onCommand(command, 
                    		   nmo.getObject(), route, nmo);
                       // The listener's return value becomes the reply payload.
                       rsp = nmo.createResponse(obj);
                   } else if (route[route.length - 1].equals("*") || route[route.length - 1].equals("**")) {
                       // Broadcast targets need not be handled by every node, so a missing
                       // listener is only logged.
                       if (logger.isInfoEnabled()) {
                           String info = StringFormater.format(
                                  "Can't deal with command '{}', route from {}!",
                                   new Object[]{command, routeString});
                           logger.info(info);
                       }
                   } else {
                       // A directly addressed command with no listener breaks the route; the
                       // RouteException is caught below and may become an error reply.
                       throwRouteException(nmo.getMessageName(), nmo.getObject(), 
                               routeString, route.length - 1, null);
                   }
               }
           } catch(Exception e) {
               // Any failure, including a null command name or a failed relay, becomes an error
               // reply only if the sender asked for one and ignoreUnknownCommand is false.
               if (nmo.isNeedResponse() && 
                       !ignoreUnknownCommand) {
                   rsp = nmo.createResponse(e);
               }
           }
           return rsp;
	   }
   }
   
   /**
    * @category 将广播消息转发到指定通道上
    * @param channelName
    * @param message
    * @param route
    * @throws CommunicationException
    */
   protected void relay(String channelName, MessageObject message,
         String[] route) throws CommunicationException {
       
	   //验证速率
	   limit(channelName, message.getMessageName());
	   
	   // Only two cases are relayed: a "**" broadcast down the local channel and a "..." target up
	   // the superior channel. The channel is compared by reference, which matches because both
	   // callers pass the field itself.
	   if ((route[route.length - 1].equals("**") && channelName == localCommandChannel)
			   || (route[route.length - 1].equals("...") && channelName == superiorCommandChannel)) {
		   // A new message with a copied property map is sent, so the received message's
		   // properties stay as they arrived.
		   MessageObject mo = new MessageObject();
		   mo.setProperties(new HashMap<String, Serializable>(
				   message.getProperties()));
		   mo.setObject(message.getObject());
		   // Example with nodeId "C": [P, **] becomes [P, C, **] with destination "*" and source
		   // "C"; [X, ...] becomes [X, C, ...] with destination ".".
		   String[] newRoute = extendRoute(route);
		   mo.setProperty("MRt", 
				   NodeMessageObject.route2String(newRoute));
		   String destination = newRoute[route.length];
		   if (destination.equals("...")) {
			   destination = ".";
		   } else {
			   destination = "*";
		   }
		   mo.setProperty("MDNd",
				   destination);
		   mo.setProperty("MSNd", 
				   newRoute[route.length - 1]);
		   try {
			   // A send failure is rethrown as a RouteException with the cause attached.
			   messageDispatcher.send(channelName, mo); 
		   } catch(Exception e) {
			   String routeString = (String)message.getProperty("MRt");
			   throwRouteException(message.getMessageName(), message.getObject(),
					   routeString, route.length - 1, e);
		   }
	   } else {
		   // Any other target cannot be relayed, for example a local command with no listener
		   // whose route ends in a plain node id.
		   String routeString = (String)message.getProperty("MRt");
		   throwRouteException(message.getMessageName(), message.getObject(),
				   routeString, route.length - 1, null);
	   }
   }
   
   /**
    * @category 给出一个原始路由，将末尾元素替换为本节点ID，并把原末尾元素追加到最后
    * @param route
    * @return
    */
   protected String[] extendRoute(String[] route) { 	   
	   // The last element becomes this node's id and is also appended, so the route grows by one:
	   // [A, B, X] with nodeId C gives [A, B, C, X]. The input array is not modified.
	   String[] newRoute = new String[route.length + 1];
	   System.arraycopy(route, 0, newRoute, 0, route.length);
	   newRoute[route.length - 1] = nodeId;
	   newRoute[route.length] = route[route.length - 1];
	   return newRoute;
   }
   
   /**
    * @category 判断是否合法命令，包括存在属性MRt
    * @param message
    * @return
    */
   protected boolean isValidCommand(MessageObject message) {
	   // A valid message needs both a name and an MRt route property.
	   if (message.getMessageName() == null) return false;
	   if (message.getProperty("MRt") == null) return false;
	   return true;
   }
   
   /**
    * @category 将非法命令通知给非法命令监听器
    * @param message
    */
   protected void sendInvalidCommand(MessageObject message) {
	   // With no listener set, invalid commands are not reported anywhere.
	   if (invalidCommandListener != null) {
		   invalidCommandListener.onCommand(message.getObject(), message.getProperties());
	   }
   }

   
  /**
   * @category 本地命令监听器
   */
  class SelfCommandListener implements MsgObjectListener {

	  /**
	   * Handles a message from the local channel: route() forwards it while hops remain; at the
	   * last hop it goes to its listener proxy, and without one it is relayed up the superior
	   * channel, which succeeds only when the route ends in "...".
	   */
	  @Override
	  public MessageObject onMessage(MessageObject message) {
		//转换成NodeMessageObject
        NodeMessageObject nmo = new NodeMessageObject(message);
        if (!isValidCommand(nmo)) sendInvalidCommand(nmo);
        
		NodeMessageObject rsp = null;
        try {
	    	//尝试路由如果失败，则作为命令对待
        	//如果路由返回true则表示消息已被转发
		    if (!route(nmo)) {
		        String command = nmo.getMessageName();
		        String routeString = (String)nmo.getProperty("MRt");
	    		  if (command == null) {
	    			  String info = StringFormater.format(
	    					  "Message is null! Route is {}!", new Object[]{routeString});
	    			  logger.info(info);
	    			  throw new IllegalArgumentException(info);
	    		  }				  			        
		        String[] route = NodeMessageObject.string2Route(routeString);
		        CommandListener cmdListener = commandListeners.get(command);
		        if (cmdListener != null) {
		            route[route.length - 1] = nodeId;
		            //回发时如果有路由组件未确定,请补上正确的组件信息
		            nmo.setNodeId(nodeId);
		            Serializable obj = cmdListener.onCommand(command, nmo.getObject(), 
		            		route, nmo);
		            rsp = nmo.createResponse(obj);
		        } else {
		            // throwRouteException always throws, so with no superior channel the relay
		            // below is not reached.
		            if (superiorCommandChannel == null)
		                throwRouteException(nmo.getMessageName(), nmo.getObject(), 
		                        routeString, route.length - 1, null);
		            // The received MessageObject, not the wrapper, is relayed; relay copies its
		            // properties into a new message.
		            relay(superiorCommandChannel, message, route);
		        }
		     } 
        } catch(Exception e) {
		    // Same error-reply rule as the superior listener.
		    if (message.isNeedResponse() && 
                    !ignoreUnknownCommand) {
    		    rsp = nmo.createResponse(e);
		    }			        	
        }
		return rsp;
	  }
  }
  
  /**
   * @category 路由消息
   */
  protected boolean route(MessageObject message) throws CommunicationException {
      // Returns true when the message was sent on to its next hop, false when this node is the
      // last hop and must handle it itself.
      int distance = message.getDistance();
      // Distance 1 means the hop just taken was the final one.
      if (distance == 1) return false;
      //注意distance为1的时候是发完最后一节直接到达目的上
      distance--;
      message.setDistance(distance);
      String routeString = (String)message.getProperty(
    		  "MRt");
      String[] route = NodeMessageObject.string2Route(routeString);
      if (route == null) 
          throw new IllegalArgumentException("Route is null or hop is bigger than route length!");
      
      // Forwarding uses the local channel unless the next hop is "..".
      String channelName = localCommandChannel;
      //根据距离确定路由效果
      int hop = route.length - distance - 1;
      // hop is this node's position in the route. Example: [A,B,C] arrives at B with distance 2,
      // which becomes 1; hop = 3 - 1 - 1 = 1, so the next destination is route[2] = C. At C the
      // distance is 1 and route() returns false.
      String destination = route[hop + 1];
      // ".." sends the message up the superior channel addressed to "."; only on the final hop may
      // the MONd property supply a concrete destination instead.
      if (destination.equals("..")) {
    	  destination = ".";
    	  //如果命令传递到目标节点则允许更换为原始节点信息
    	  if (hop + 1 == route.length - 1) {
    	      //注意如果存在原始节点信息的话获取。
    		  String originalNode = (String)message.getProperty("MONd");
    		  if (originalNode != null) destination = originalNode;
    	  }
          channelName = superiorCommandChannel;
      } else if (destination.equals("**")) {
          // as buildNodeMessageObject and relay send it: "**" goes out on the local channel as "*"
          destination = "*";
      }

      //如果该消息并未配置可以合适响应的对应的主题或者队列则报错
      if (channelName == null)
          throwRouteException(message.getMessageName(), message.getObject(), 
                  routeString, hop, null);
      
      //验证速率
      limit(channelName, message.getMessageName());
      
      //设置目的节点、源节点和路由信息
      message.setProperty("MDNd", destination);
      // Each forwarding node stamps itself as source and replaces a "." or ".." at its own
      // position, so the forwarded route records the nodes actually passed.
      message.setProperty("MSNd", nodeId);
      if (route[hop].equals("..") || route[hop].equals(".")) {
          route[hop] = nodeId;
      }
      routeString = NodeMessageObject.route2String(route);
      message.setProperty("MRt", routeString); 
      try {
          // The same message object is sent on, carrying its decremented distance and rewritten
          // properties.
          messageDispatcher.send(channelName, message);
      } catch(Exception e) {
    	  throwRouteException(message.getMessageName(), message.getObject(),
   				routeString, hop, e);
      }
      // Returning true makes the calling listener return null, so this node sends no reply itself.
      return true;
  }
  
  /**
   * @category 
   * 拋出路由失敗的異常，這裡設置了如忽略命令，則系統不進行報警
   * @param command
   * @param object
   * @param routeString
   * @param hop
   * @throws RouteException
   */
  protected void throwRouteException(String command, 
		  Serializable object, String routeString, int hop, 
		  Exception e) throws RouteException {
      // The log and exception text combine the command, the payload text (or "NULL"), the route,
      // the hop and this node's id.
      String content = "NULL";
      if (object != null) content = object.toString();
      String info = StringFormater.format(
    		  "Message '{}' route break! Content is '{}' \nRoute is:{} and hop is {}! Reporter is {}",
              new Object[]{command, content, routeString, hop, nodeId});	
      
      // ignoreUnknownCommand only silences the log line; the exception is thrown either way.
      if (!ignoreUnknownCommand && logger.isInfoEnabled()) {
          logger.info(info);
      }
      // The method never returns normally, and callers rely on that to stop processing.
      if (e == null)
          throw new RouteException(info);
      throw new RouteException(info, e);
  }
}
