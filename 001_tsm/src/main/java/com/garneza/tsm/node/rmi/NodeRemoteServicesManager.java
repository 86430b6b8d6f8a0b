/*
 * Keeps a registry of remote nodes and the service interfaces they offer, fed by registration,
 * unregistration and keepalive commands that arrive through two CommandDispatcher channels. It
 * hands out cglib proxies that turn local interface calls into "node.rmi.svc" commands routed to a
 * chosen node. Both dispatchers must be set before initialize, and initialize must run before the
 * query methods, which call checkInitialized. nodeStatusBeans and serviceSuppliers are guarded
 * together by the serviceSuppliers monitor, while remoteDelegates and delegateClassNames share the
 * delegateClassNames monitor. A daemon thread drops nodes whose keepalive lease expired, and local
 * objects wrapped by delegate can be passed as arguments so remote nodes call back through
 * "node.rmi.dlgt".
 */
package com.garneza.tsm.node.rmi;

import com.garneza.tsm.node.NodeConstants;
import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.message.MessageDefinition;
import com.garneza.tsm.node.NodeException;
import com.garneza.tsm.node.NodeRuntimeException;
import com.garneza.tsm.node.NodeStatusMap;
import com.garneza.tsm.node.comm.CommandDispatcher;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.util.GlobalSwap;
import com.garneza.tsm.util.ReflectionUtils;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.UUIDUtils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 节点远程服务管理类.
 * 
 */
public class NodeRemoteServicesManager implements NodeOnlineService,
		NodeRemoteServiceLocator {
	/** 日志器. */
	private static final Logger logger = LoggerFactory
			.getLogger(NodeRemoteServicesManager.class);
	/** 命令分发器. */
	protected CommandDispatcher commandDispatcher;
	/** Keepalive分发器. */
	protected CommandDispatcher keepaliveDispatcher;
	/** 命令超时时间. */
	protected long commandTimeout = NodeConstants.COMMAND_TIMEOUT;
	/** KeepAlive超时时间. */
	protected long keepaliveTimeout = NodeConstants.KEEPALIVE_TIMEOUT;
	/** 节点状态 key=NodeId, value=NodeStatusObject. */
	protected Map<String, NodeStatusObject> nodeStatusBeans = new HashMap<String, NodeStatusObject>();
	/** 服务对应的节点ID列表. */
	protected Map<String, List<NodeStatus>> serviceSuppliers = new HashMap<String, List<NodeStatus>>();
	/** 代理对象类名. */
	protected Set<String> delegateClassNames = new HashSet<String>();
	/** 代理对象. */
	protected Map<String, RemoteDelegate> remoteDelegates = new HashMap<String, NodeRemoteServicesManager.RemoteDelegate>();

	/** 命令监听器. */
	protected CommandListener commandListener = new InnerCommandListener();

	/** 检测KEEPALIVE超时节点的线程. */
	protected KeepaliveCheckThread keepaliveChecker;

	/** 初始化标志. */
	protected boolean initialized = false;

	/** 需要订阅的命令. */
	protected String[] subscriptionCommands = new String[] {
			"node.reg.svcs",
			"node.unreg.svc",
			"node.qry.ss", "node.rmi.dlgt" };
	/** 在Keepalive通道需要订阅的命令. */
	protected String[] subscriptionCommandsOnKeepaliveChannel = new String[] { MessageDefinition.MSG_NODE_KEEP_ALIVE };

	/**
	 * 初始化.
	 */
	public void initialize() {
		// 创建全局NodeRemoteServicesManager对象
		if (GlobalSwap.get(NodeRemoteServicesManager.class.getName()) != null) {
			// Only one manager may be registered in GlobalSwap at a time; the check comes before
			// any subscription, so a second initialize leaves the first manager's listeners
			// untouched.
			throw new IllegalStateException(
					"The NodeRemoteServicesManager has been existed!");
		}
		// 订阅服务类命令
		commandDispatcher.regist(subscriptionCommands, commandListener);
		// 订阅在线消息
		keepaliveDispatcher.regist(subscriptionCommandsOnKeepaliveChannel,
				commandListener);
		// Published only after both subscriptions succeed; destroy removes this entry, which lets
		// a new manager initialize afterwards.
		GlobalSwap.put(NodeRemoteServicesManager.class.getName(), this);

		// 检测KEEPALIVE超时的节点
		keepaliveChecker = new KeepaliveCheckThread();
		// Daemon, so the expiry loop never keeps the JVM alive on its own.
		keepaliveChecker.setDaemon(true);
		keepaliveChecker.start();

		// Set last, so checkInitialized keeps rejecting callers until the checker thread has been
		// started.
		this.initialized = true;
	}

	/**
	 * 是否已经初始化.
	 */
	protected void checkInitialized() {
		// Guard used by the query and registration methods; the setters skip it so they can run
		// before initialize.
		if (!this.initialized) {
			throw new IllegalStateException("Please initialize first!");
		}
	}

	/**
	 * 销毁.
	 */
	public void destroy() {
		// 移除全局NodeRemoteServicesManager对象
		GlobalSwap.remove(NodeRemoteServicesManager.class.getName());
		// stopThread only signals the loop; the thread may still run one more expiry pass after
		// its wait ends.
		keepaliveChecker.stopThread();
		// 移除在Keepalive通道需要订阅的命令.
		keepaliveDispatcher.unregist(subscriptionCommandsOnKeepaliveChannel,
				commandListener);
		// 取消订阅服务类命令
		commandDispatcher.unregist(subscriptionCommands, commandListener);
		// All registry state is dropped, so proxies without a fixed route find no supplier and
		// throw NodeRmiException on their next call.
		this.nodeStatusBeans.clear();
		this.serviceSuppliers.clear();
		this.delegateClassNames.clear();
		this.remoteDelegates.clear();
		this.initialized = false;
	}

	/**
	 * 设置IP下线超时时间.
	 * 
	 * @param keepaliveTimeout
	 *            IP下线超时时间(秒).
	 */
	public void setKeepaliveTimeout(long keepaliveTimeout) {
		Validate.isTrue(keepaliveTimeout > 0, "keepaliveTimeout is less than 1!");
		// Stored in milliseconds: 30 seconds becomes 30000 and is passed to each new
		// NodeStatusObject; nodes already registered were given the earlier value.
		this.keepaliveTimeout = keepaliveTimeout * 1000;
	}

	public List<String> getAllOnlineNodes() {
		checkInitialized();
		List<String> retList = new LinkedList<String>();
		// Copies the keys under the serviceSuppliers lock, which also guards nodeStatusBeans, so
		// the caller gets a snapshot that later expiry cannot change.
		synchronized (this.serviceSuppliers) {
			retList.addAll(nodeStatusBeans.keySet());
		}
		return retList;
	}

	public List<Boolean> isOnline(List<String> nodeIds) {
		checkInitialized();
		List<Boolean> retList = new LinkedList<Boolean>();
		// One Boolean per input id, in the same order; a duplicated id is answered twice.
		for (String nodeId : nodeIds) {
			if (getNodeStatusObject(nodeId) != null) {
				retList.add(Boolean.TRUE);
			} else {
				retList.add(Boolean.FALSE);
			}
		}
		return retList;
	}

	protected NodeStatusObject getNodeStatusObject(String nodeId) {
		NodeStatusObject object = null;
		// Every read of nodeStatusBeans takes this lock, because the checker thread and the
		// command listener both write it.
		synchronized (this.serviceSuppliers) {
			object = this.nodeStatusBeans.get(nodeId);
		}

		return object;
	}

	public boolean isOnline(String nodeId) {
		checkInitialized();
		return getNodeStatusObject(nodeId) != null;
	}

	public List<NodeStatus> getAllOnlineNodeStatus() {
		checkInitialized();
		LinkedList<NodeStatus> list = null;
		synchronized (this.serviceSuppliers) {
			// A copy of the values, so callers can iterate while nodes register or expire.
			list = new LinkedList<NodeStatus>(this.nodeStatusBeans.values());
		}
		return list;
	}

	/** {@inheritDoc} */
	public List<NodeStatus> getNodePerformances(List<String> nodeIds) {
		checkInitialized();
		List<NodeStatus> retList = new LinkedList<NodeStatus>();
		// Ids not in the registry are skipped, so the result can be shorter than nodeIds and
		// positions need not line up.
		for (String nodeId : nodeIds) {
			NodeStatusObject nodeStatus = getNodeStatusObject(nodeId);
			if (nodeStatus != null) {
				retList.add(nodeStatus);
			}
		}
		return retList;
	}

	/** {@inheritDoc} */
	public NodeStatus getNodePerformance(String nodeId) {
		checkInitialized();
		NodeStatusObject nodeStatus = getNodeStatusObject(nodeId);
		if (nodeStatus == null) {
			return null;
		}
		return nodeStatus;
	}

	/** {@inheritDoc} */
	public NodeStatusMap getNodeStatus(String nodeId) {
		checkInitialized();
		NodeStatusObject nodeStatus = getNodeStatusObject(nodeId);
		// A node missing from the registry gets null without any network traffic.
		if (nodeStatus == null) {
			return null;
		}

		// Asks the node itself using the one-element route {nodeId} rather than the stored route,
		// waiting at most commandTimeout; transport failures surface as the unchecked
		// NodeRuntimeException.
		try {
			// 直接从节点获取
			return (NodeStatusMap) this.commandDispatcher.dispatchCommand(
					new String[] { nodeId }, "node.get.sta",
					null, this.commandTimeout);
		} catch (CommunicationException e) {
			throw new NodeRuntimeException(e);
		}
	}

	/**
	 * 查询服务.
	 * 
	 * @param serviceInterface
	 *            查找服务的接口定义
	 * @return 服务代理对象
	 */
	public Object lookup(Class<?> serviceInterface) {
		checkInitialized();
		// The null selector makes each call take the first registered supplier; see
		// selectServiceNode.
		return getService(serviceInterface, (ServiceSupplierSelector) null,
				this.commandTimeout, false);
	}

	public Object lookup(Class<?> serviceInterface,
			ServiceSupplierSelector selector) {
		checkInitialized();
		return getService(serviceInterface, selector, this.commandTimeout,
				false);
	}

	public Object lookup(Class<?> serviceInterface,
			ServiceSupplierSelector selector, long timeout) {
		checkInitialized();
		// Timeout is given in seconds and must be 2 or more: 5 becomes 5000 before reaching the
		// proxy, whereas the overloads without a timeout pass commandTimeout unconverted.
		Validate.isTrue(timeout > 1, "timeout is less than 1");
		timeout = timeout * 1000;
		return getService(serviceInterface, selector, timeout, false);
	}

	public Object lookup(Class<?> serviceInterface, String nodeId) {
		checkInitialized();
		return getService(serviceInterface, nodeId, this.commandTimeout);
	}

	public Object lookup(Class<?> serviceInterface, String nodeId, long timeout) {
		checkInitialized();
		// Same seconds-to-milliseconds conversion as the selector overload.
		Validate.isTrue(timeout > 1, "timeout is less than 1");
		timeout = timeout * 1000;
		return getService(serviceInterface, nodeId, timeout);
	}

	/**
	 * 查询并绑定服务.
	 * <p>
	 * 首次调用时选定的节点路由将被之后的调用沿用.
	 * 
	 * @param serviceInterface
	 *            查找服务的接口定义
	 * @param selector
	 *            服务选择器
	 * @param timeout
	 *            超时时间(秒)
	 * @return 服务代理对象
	 */
	public Object lookupAndBind(Class<?> serviceInterface,
			ServiceSupplierSelector selector, long timeout) {
		checkInitialized();
		Validate.isTrue(timeout > 1, "timeout is less than 1");
		// Same conversion; binding=true makes the proxy keep the route chosen on its first call.
		timeout = timeout * 1000;
		return getService(serviceInterface,
				selector, timeout, true);
	}

	public Object lookupAndBind(Class<?> serviceInterface,
			ServiceSupplierSelector selector) {
		checkInitialized();
		return getService(serviceInterface, selector, this.commandTimeout, true);
	}

	/**
	 * 获取服务.
	 * 
	 * @param serviceInterface
	 *            服务接口定义
	 * @param selector
	 *            服务选择器
	 * @param timeout
	 *            超时时间
	 * @return 服务
	 */
	protected Object getService(Class<?> serviceInterface,
			ServiceSupplierSelector selector, long timeout, boolean binding) {
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		// A proxy is built only if at least one supplier exists now; null means nobody offers the
		// interface, though suppliers can still vanish before the first call.
		if (this.hasService(serviceInterface.getCanonicalName())) {
			ServiceInvoker proxy = new ServiceInvoker(serviceInterface,
					selector, timeout, binding);
			return proxy.newProxy();
		} else {
			return null;
		}
	}

	protected boolean hasService(String serviceInterface) {
		List<NodeStatus> nodeStatusList = null;
		synchronized (this.serviceSuppliers) {
			nodeStatusList = this.serviceSuppliers.get(serviceInterface);
		}
		// Lists emptied by unregistration or expiry remain in the map, so emptiness is checked as
		// well as null.
		if (nodeStatusList != null && !nodeStatusList.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * 获取服务.
	 * 
	 * @param serviceInterface
	 *            服务接口定义
	 * @param nodeId
	 *            服务所在节点id
	 * @param timeout
	 *            超时时间
	 * @return 服务
	 */
	protected Object getService(Class<?> serviceInterface, String nodeId,
			long timeout) {
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		// Fixed-route proxies stay tied to one node and do not reselect if that node expires.
		String[] route = getSerivceRoute(serviceInterface, nodeId);
		if (route != null) {
			ServiceInvoker proxy = new ServiceInvoker(serviceInterface, route,
					timeout);
			return proxy.newProxy();
		} else {
			return null;
		}
	}

	protected String[] getSerivceRoute(Class<?> serviceInterface, String nodeId) {
		List<NodeStatus> nodeStatusList = null;
		synchronized (this.serviceSuppliers) {
			nodeStatusList = this.serviceSuppliers.get(serviceInterface
					.getCanonicalName());

			if (nodeStatusList != null) {
				for (NodeStatus nodeStatus : nodeStatusList) {
					String[] route = nodeStatus.getRoute();
					// Stored routes are reversed copies of the registration route, so the last
					// element is the node that sent the registration: a route received as {A, B,
					// C} is stored as {C, B, A} and matched by nodeId A.
					if (route[route.length - 1].equals(nodeId)) {
						return route;
					}
				}
			}
		}

		return null;
	}

	public NodeStatus select(Class<?> serviceInterface,
			ServiceSupplierSelector selector) {
		checkInitialized();
		return selectServiceNode(serviceInterface.getCanonicalName(), selector);
	}

	protected NodeStatus selectServiceNode(String serviceInterface,
			ServiceSupplierSelector selector) {
		NodeStatus ret = null;

		List<NodeStatus> nodeStatusList = null;
		synchronized (this.serviceSuppliers) {
			nodeStatusList = this.serviceSuppliers.get(serviceInterface);
			if (nodeStatusList == null || nodeStatusList.isEmpty()) {
				return null;
			}

			// Without a selector, the earliest remaining supplier wins, since lists append in
			// registration order; a selector runs while this lock is held and receives the live
			// list, so registration and expiry wait for it.
			if (selector == null) {
				ret = nodeStatusList.get(0);
			} else {
				// 选择合适的节点
				ret = selector.select(nodeStatusList);
			}
		}

		return ret;
	}

	protected ServiceSupplierObject queryServiceSuppliers(String serviceInterface) {
		List<NodeStatus> nodeStatusList = null;
		synchronized (this.serviceSuppliers) {
			nodeStatusList = this.serviceSuppliers.get(serviceInterface);
			if (nodeStatusList == null || nodeStatusList.isEmpty()) {
				return null;
			}

			// Built while the lock is held, passing the constructor the live supplier list.
			return new ServiceSupplierObject(serviceInterface, nodeStatusList);
		}
	}

	public Object delegate(Object target) {
		checkInitialized();
		Validate.notNull(target, "target is null!");
		// The returned object is a cglib subclass of target's class, so that class must be
		// subclassable and, since Enhancer.create is called without arguments, must have a visible
		// no-argument constructor.
		RemoteDelegate remoteDelegate = new RemoteDelegate(target);
		return remoteDelegate.newProxy();
	}

	/**
	 * 注册服务.
	 * 
	 * @param route
	 *            路由到本节点定义
	 * @param nodeServiceObject
	 *            节点服务对象
	 */
	public void registServices(String[] route,
			NodeServiceObject nodeServiceObject) {
		checkInitialized();
		Validate.notEmpty(route, "route is empty!");
		Validate.notNull(nodeServiceObject, "nodeServiceObject is null!");

		// 刷新节点信息
		NodeStatusObject nodeStatusObject = getNodeStatusObject(nodeServiceObject
				.getNodeKnown().getId());

		synchronized (this.serviceSuppliers) {
			// A node seen for the first time is stored with a reversed copy of route, leaving the
			// caller's array unchanged; a known node keeps its original route and only has its
			// service set replaced.
			if (nodeStatusObject == null) {
				String[] backRoute = new String[route.length];

				System.arraycopy(route, 0, backRoute, 0, route.length);

				reverseRoute(backRoute);

				nodeStatusObject = new NodeStatusObject(
						nodeServiceObject.getNodeKnown(), backRoute,
						this.keepaliveTimeout);

				this.nodeStatusBeans
						.put(nodeStatusObject.getId(), nodeStatusObject);
			} else {
				// Removing every old entry before re-adding makes a registration replace the
				// node's services rather than merge with them.
				clearServicesOfSupplier(nodeStatusObject.getId());
			}

			// 已经注册的服务
			nodeStatusObject.setServiceInterfaces(nodeServiceObject
					.getServiceInterfaces());
			for (String serviceInterface : nodeServiceObject
					.getServiceInterfaces()) {
				// Runs under the serviceSuppliers lock, which registService relies on because it
				// takes no lock itself.
				registService(nodeStatusObject, serviceInterface);
			}
		}
	}

	protected void reverseRoute(String[] route) {
		// Swaps from both ends toward the middle: {A, B, C, D} swaps A with D, then B with C; with
		// an odd length the middle element stays put.
		int j = route.length - 1;
		String tmp = null;
		for (int i = 0; i < j; i++, j--) {
			tmp = route[i];
			route[i] = route[j];
			route[j] = tmp;
		}
	}

	protected void registService(NodeStatus nodeStatus, String serviceInterface) {
		List<NodeStatus> nodeStatusList = this.serviceSuppliers
				.get(serviceInterface);
		// The list is created on the first supplier; a NodeStatus already present by equals is not
		// added twice.
		if (nodeStatusList == null) {
			nodeStatusList = new LinkedList<NodeStatus>();
			nodeStatusList.add(nodeStatus);
			this.serviceSuppliers.put(serviceInterface, nodeStatusList);
		} else {
			if (!nodeStatusList.contains(nodeStatus)) {
				nodeStatusList.add(nodeStatus);
			}
		}
	}

	/**
	 * 注销服务.
	 * 
	 * @param nodeId
	 *            节点ID
	 * @param serviceInterfaces
	 *            需要注销的服务接口
	 */
	public void unregistServices(String nodeId, Set<String> serviceInterfaces) {
		checkInitialized();
		Validate.notEmpty(serviceInterfaces, "serviceInterfaces is empty!");
		NodeStatusObject nodeStatusObject = getNodeStatusObject(nodeId);
		// Unknown nodes are ignored: they have already expired or never registered.
		if (nodeStatusObject == null) {
			// 已经下线
			return;
		}

		for (String serviceInterface : serviceInterfaces) {
			// Only the supplier lists change; the interface set stored on the NodeStatusObject is
			// left as it was.
			unregistService(nodeStatusObject, serviceInterface);
		}
	}

	protected void unregistService(NodeStatus nodeStatus,
			String serviceInterface) {
		synchronized (this.serviceSuppliers) {
			List<NodeStatus> nodeStatusList = this.serviceSuppliers
					.get(serviceInterface);
			if (nodeStatusList != null) {
				// Removal uses equals, and a list emptied here stays in the map.
				nodeStatusList.remove(nodeStatus);
			}
		}
	}

	protected void removeNode(NodeStatus nodeStatus) {
		synchronized (this.serviceSuppliers) {
			// Both maps change within one hold of the lock.
			this.nodeStatusBeans.remove(nodeStatus.getId());
			clearServicesOfSupplier(nodeStatus.getId());
		}

		// Logged after the lock is released.
		logger.info(StringFormater.format(
				"Node id='{}' name='{}' ip='{}' expired!",
				new Object[] { nodeStatus.getId(), nodeStatus.getName(),
						nodeStatus.getIp() }));
	}

	protected void clearServicesOfSupplier(String nodeId) {
		// Callers must hold the serviceSuppliers lock; entries match on node id rather than
		// equals, and lists left empty stay in the map.
		for (List<NodeStatus> nodeStatusList : serviceSuppliers.values()) {
			Iterator<NodeStatus> it = nodeStatusList.iterator();
			while (it.hasNext()) {
				NodeStatus tmpNodeStatus = it.next();
				if (tmpNodeStatus.getId().equals(nodeId)) {
					it.remove();
				}
			}
		}
	}

	protected void refreshStatus(NodeStatusMap statusMap) {
		NodeStatusObject nodeStatus = getNodeStatusObject(statusMap
				.getNamespace());
		// Keepalives from unregistered nodes are dropped; such a node only appears here after it
		// sends node.reg.svcs.
		if (nodeStatus == null) {
			// 从注册列表中找不到节点, 等待下次注册
			return;
		}

		nodeStatus.setNodeStatusMap(statusMap);
		// The keepalive channel is the only path here that calls lease, which renews the node
		// against the checker's isExpired test.
		nodeStatus.lease();
	}

	/**
	 * 设置命令分发器.
	 * 
	 * @param commandDispatcher
	 *            命令分发器
	 */
	public void setCommandDispatcher(CommandDispatcher commandDispatcher) {
		Validate.notNull(commandDispatcher, "commandDispatcher is null!");
		this.commandDispatcher = commandDispatcher;
	}

	/**
	 * 设置命令超时时间.
	 * 
	 * @param commandTimeout
	 *            命令超时时间
	 */
	public void setCommandTimeout(long commandTimeout) {
		Validate.isTrue(commandTimeout > 0, "commandTimeout is less than 1!");
		// Kept as given, without the multiplication by 1000 used by setKeepaliveTimeout and the
		// timeout overloads of lookup, and passed straight to dispatchCommand.
		this.commandTimeout = commandTimeout;
	}

	/**
	 * 设置Keepalive分发器.
	 * 
	 * @param keepaliveDispatcher
	 *            Keepalive分发器
	 */
	public void setKeepaliveDispatcher(CommandDispatcher keepaliveDispatcher) {
		Validate.notNull(keepaliveDispatcher, "keepaliveDispatcher is null!");
		this.keepaliveDispatcher = keepaliveDispatcher;
	}

	/**
	 * 检测KEEPALIVE超时的节点.
	 */
	protected class KeepaliveCheckThread extends Thread {
		/**
		 * Milliseconds between expiry scans, used as the wait timeout.
		 */
		public static final int TICKER = 1000;
		/**
		 * Cleared by stopThread and tested once per loop, after the wait and the scan.
		 */
		private boolean running = true;

		protected KeepaliveCheckThread() {
			setName("KeepaliveCheckThread");
		}

		public void run() {
			while (running) {
				synchronized (this) {
					try {
						// Waiting on this object instead of sleeping lets stopThread's notify cut
						// the pause short; an interrupt is ignored, and only running ends the
						// loop.
						wait(TICKER);
					} catch (InterruptedException e) {
					}
				}

				// 检测过期节点
				List<NodeStatus> expiredNodes = new LinkedList<NodeStatus>();

				// Expired nodes are collected under the lock and removed afterwards, because
				// removeNode changes nodeStatusBeans and would break iteration over its values.
				synchronized (serviceSuppliers) {
					for (NodeStatusObject nodeStatus : nodeStatusBeans.values()) {
						if (nodeStatus.isExpired()) {
							expiredNodes.add(nodeStatus);
						}
					}
				}

				// Each removeNode takes the lock again, so registrations can happen between
				// removals.
				for (NodeStatus nodeStatus : expiredNodes) {
					removeNode(nodeStatus);
				}
			}
		}

		public synchronized void stopThread() {
			// Repeated calls do nothing; notify wakes the wait, so the thread ends after at most
			// one more scan.
			if (!running) {
				return;
			}

			this.running = false;
			notify();
		}
	}

	/**
	 * Callback behind lookup proxies: it uses either a fixed route or a supplier selected on each
	 * call, and remembers the first selection when binding is true.
	 */
	protected class ServiceInvoker implements MethodInterceptor {
		protected Class<?> serviceInterface;
		protected String serviceInterfaceName;
		protected ServiceSupplierSelector selector;
		/**
		 * Null for selector-based proxies until a binding proxy fixes it on its first call.
		 */
		protected String[] route;
		protected long timeout;
		protected boolean binding = false;

		public ServiceInvoker(Class<?> serviceInterface,
				ServiceSupplierSelector selector, long timeout, boolean binding) {
			this.serviceInterface = serviceInterface;
			serviceInterfaceName = serviceInterface.getCanonicalName();
			this.selector = selector;
			this.timeout = timeout;
			this.binding = binding;
		}

		public ServiceInvoker(Class<?> serviceInterface, String[] route,
				long timeout) {
			this.serviceInterface = serviceInterface;
			serviceInterfaceName = serviceInterface.getCanonicalName();
			// This constructor leaves selector null and binding false, so the route never changes.
			this.route = route;
			this.timeout = timeout;
		}

		public Object newProxy() {
			Enhancer enhancer = new Enhancer();
			// Only the service interface is implemented; no superclass is set.
			enhancer.setInterfaces(new Class<?>[] { serviceInterface });
			enhancer.setCallback(this);
			return enhancer.create();
		}

		@Override
		public Object intercept(Object proxy, Method method, Object[] args,
				MethodProxy methodProxy) throws Throwable {
			// Every other method, including toString, equals and hashCode, goes to the remote
			// node; finalize returns null, so garbage collection never sends a command.
			if (isExceptionMethod(method)) {
				return null;
			}

			// route只可能是接口定义的那个节点
			String[] target = this.route;
			// Selection happens per call, so a non-binding proxy may reach a different node each
			// time, and it throws when no supplier is registered at that moment.
			if (target == null) {
				NodeStatus nodeStatus = selectServiceNode(
						serviceInterfaceName, selector);
				if (nodeStatus == null) {
					throw new NodeRmiException(StringFormater.format(
							"There is no node supported '{}' service!",
							new Object[] { serviceInterface }));
				}

				if (binding) {
					// Stores the first route; later calls skip selection even if that node
					// expires.
					this.route = nodeStatus.getRoute();
				}

				target = nodeStatus.getRoute();
			}

			// Must run before the call object is built, since it swaps delegate proxies in args
			// for NodeDelegateObject placeholders.
			checkArguments(args);

			// The remote side receives the interface name and method.toGenericString, e.g. "public
			// abstract int a.B.size()", to find the method; its reply becomes the proxy call's
			// return value.
			NodeRmiObject nodeRmiObject = new NodeRmiObject(
					serviceInterfaceName, method.toGenericString(), args);

			return commandDispatcher.dispatchCommand(target,
					"node.rmi.svc", nodeRmiObject, this.timeout);
		}

		protected void checkArguments(Object[] args) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] == null) {
					continue;
				}
				// Delegates are recognised by the canonical name of their generated proxy class,
				// as recorded by RemoteDelegate.newProxy; matches are replaced inside the args
				// array passed to intercept.
				String className = args[i].getClass().getCanonicalName();
				synchronized (delegateClassNames) {
					if (delegateClassNames.contains(className)) {
						RemoteDelegateGetter delegateGetter = (RemoteDelegateGetter) args[i];

						NodeDelegateObject ndo = new NodeDelegateObject(
								delegateGetter.getDelegateUUID(),
								delegateGetter.getDelegateTargetClassName());

						args[i] = ndo;
					}
				}
			}
		}

		protected boolean isExceptionMethod(Method method) {
			if (method.getName().equals("finalize")) {
				return true;
			}

			return false;
		}
	}

	/**
	 * 对象代理类.
	 * <p>
	 * 这里使用CgLib
	 * 
	 */
	class RemoteDelegate implements MethodInterceptor, RemoteDelegateGetter {
		/** 创建时间. */
		protected long createTime = System.currentTimeMillis();

		/** 代理对象ID. */
		protected String delegateUUID;

		/** 委托对象. */
		protected Object target;

		/** 委托类名. */
		protected String delegateTargetClassName;

		/** Proxy class name. */
		protected String proxyClassName;

		/** 方法表. */
		protected Map<String, Method> methods = new HashMap<String, Method>();

		/**
		 * 构造代理对象.
		 * 
		 * @param target
		 *            委托对象
		 */
		public RemoteDelegate(Object target) {
			// A fresh compact UUID identifies this delegate; it is the key in remoteDelegates and
			// the value remote callers send back in node.rmi.dlgt requests.
			this.delegateUUID = UUIDUtils.compactUUID();
			this.target = target;
			this.delegateTargetClassName = target.getClass().getName();
		}

		/**
		 * 创建代理对象.
		 * 
		 * @return 代理对象
		 */
		public Object newProxy() {
			Enhancer enhancer = new Enhancer();
			// Subclassing target's class keeps the proxy assignable to it, and the extra interface
			// lets checkArguments read the UUID and class name.
			enhancer.setSuperclass(target.getClass());
			enhancer.setInterfaces(new Class<?>[] { RemoteDelegateGetter.class });
			enhancer.setCallback(this);
			Object object = enhancer.create();

			// Calls on this cast go through intercept, which answers both getter methods from this
			// object.
			RemoteDelegateGetter delegateGetter = (RemoteDelegateGetter) object;

			synchronized (delegateClassNames) {
				// At most 1000 delegates are kept. Delegates older than 8 hours are
				// purged first, and only if the count is still at the limit does creation fail.
				if (remoteDelegates.size() >= NodeRmiConstants.MAX_DELEGATE_OBJECT_COUNT) {
					// Runs with the delegateClassNames lock held, which also guards
					// remoteDelegates.
					washout();
				}

				if (remoteDelegates.size() >= NodeRmiConstants.MAX_DELEGATE_OBJECT_COUNT) {
					throw new IllegalStateException(
							"Remote delegate's count has been arived limit!");
				}

				// The name is recorded only after the limit check passes, so a rejected proxy is
				// never recognised by checkArguments.
				proxyClassName = object.getClass().getCanonicalName();
				delegateClassNames.add(proxyClassName);
				remoteDelegates.put(delegateGetter.getDelegateUUID(), this);
			}

			return object;
		}

		/**
		 * 清除废弃对象.
		 */
		protected void washout() {
			// Two passes avoid changing remoteDelegates while iterating over its values.
			List<RemoteDelegate> expiredDelegates = new LinkedList<RemoteDelegate>();
			for (RemoteDelegate remoteDelegate : remoteDelegates.values()) {
				if (remoteDelegate.isExpired()) {
					expiredDelegates.add(remoteDelegate);
				}
			}

			for (RemoteDelegate remoteDelegate : expiredDelegates) {
				delegateClassNames.remove(remoteDelegate.proxyClassName);
				remoteDelegates.remove(remoteDelegate.getDelegateUUID());
			}

			// Several delegates of one target class can share a proxy class name, so removing an
			// expired one's name could hide live ones from checkArguments; the names of survivors
			// are added back.
			for (RemoteDelegate remoteDelegate : remoteDelegates.values()) {
				delegateClassNames.add(remoteDelegate.proxyClassName);
			}
		}

		/**
		 * 拦截调用.
		 * 
		 * @param proxy
		 *            代理对象
		 * @param method
		 *            方法
		 * @param args
		 *            参数
		 * @param methodProxy
		 *            方法代理
		 * @return 方法调用输出
		 */
		@Override
		public Object intercept(Object proxy, Method method, Object[] args,
				MethodProxy methodProxy) throws Throwable {
			// The getter methods are answered locally; every other method runs on target.
			if (method.getName().equals("getDelegateUUID")) {
				return getDelegateUUID();
			} else if (method.getName().equals("getDelegateTargetClassName")) {
				return getDelegateTargetClassName();
			}

			try {
				// Invokes target rather than the proxy's own superclass part, so the generated
				// subclass's fields are never used; unwrapping InvocationTargetException lets the
				// caller see the exception target threw.
				return method.invoke(this.target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		/**
		 * 发起调用.
		 * 
		 * @param methodGenericString
		 *            方法描述
		 * @param args
		 *            参数
		 * @return 方法调用输出
		 */
		public Object invoke(String methodGenericString, Object[] args)
				throws NodeException {
			// Looks in methods by generic string first; otherwise the name is cut out of the
			// string and matched against the argument types.
			Method method = this.methods.get(methodGenericString);
			try {

				if (method == null) {
					String methodName = getMethodName(methodGenericString);
					method = loadMethod(methodName, args);
				}

				return method.invoke(this.target, args);
			} catch (Exception e) {
				// Any failure, whether lookup, reflection or an exception from target, becomes a
				// NodeException, which InnerCommandListener turns into a NodeRuntimeException.
				throw new NodeException(e);
			}
		}

		/**
		 * 获取方法名.
		 * 
		 * @param methodGenericString
		 *            方法描述
		 * @return 方法名
		 */
		protected String getMethodName(String methodGenericString) {
			int beginIndex = 0;
			int endIndex = 0;

			endIndex = methodGenericString.indexOf('(');
			if (endIndex == -1) {
				throw new IllegalArgumentException(
						"Invalid method generic string!");
			}

			// For "public int a.B.size(int)", the index of '(' bounds a backward search for '.',
			// giving "size"; a string lacking either character is rejected.
			beginIndex = methodGenericString.lastIndexOf('.', endIndex);
			if (beginIndex == -1) {
				throw new IllegalArgumentException(
						"Invalid method generic string!");
			}

			return methodGenericString.substring(beginIndex + 1, endIndex);
		}

		/**
		 * 装载方法.
		 * 
		 * @param methodName
		 *            方法名
		 * @param args
		 *            参数
		 * @return 方法
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected Method loadMethod(String methodName, Object[] args)
				throws NoSuchMethodException {
			Class[] types = null;
			// Types come from the arguments' runtime classes, so an overload is picked by what was
			// sent, e.g. an ArrayList argument yields ArrayList.class; a null argument leaves a
			// null type, and a null args array passes null types.
			if (args != null) {
				types = new Class[args.length];
				for (int i = 0; i < args.length; i++) {
					types[i] = args[i] == null ? null : args[i].getClass();
				}
			}

			return ReflectionUtils.getMethod(target.getClass(), methodName,
					types);
		}

		/**
		 * 是否已经过期.
		 */
		public boolean isExpired() {
			// 8小时
			if (this.createTime + NodeRmiConstants.DELEGATE_OBJECT_EXPIRATION * 1000L < System.currentTimeMillis()) {
				// Age counts from construction, not last use, with the constant read as seconds
				// and scaled by 1000L to milliseconds.
				return true;
			}

			return false;
		}

		/**
		 * 获取委托对象.
		 * 
		 * @return 委托对象
		 */
		public Object getTarget() {
			return this.target;
		}

		@Override
		public String getDelegateUUID() {
			return delegateUUID;
		}

		@Override
		public String getDelegateTargetClassName() {
			return this.delegateTargetClassName;
		}
	}

	/**
	 * 下发命令监听器.
	 * 
	 */
	class InnerCommandListener implements CommandListener {
		/**
		 * 命令到达.
		 * 
		 * @param command
		 *            命令名字
		 * @param obj
		 *            命令参数
		 * @param route
		 *            命令执行路由
		 * @return 命令返回
		 */
		@Override
		public Serializable onCommand(String command, Serializable obj,
				String[] route, CommandHandle handle) {
			try {
				// For node.rmi.dlgt, the serviceInterfaceName field carries the delegate UUID,
				// since remoteDelegates is keyed by UUID; the result must be Serializable or the
				// cast fails.
				if (command.equals("node.rmi.dlgt")) {
					// 远程对象代理调用
					NodeRmiObject nro = (NodeRmiObject) obj;
					RemoteDelegate remoteDelegate = null;
					synchronized (delegateClassNames) {
						remoteDelegate = remoteDelegates.get(nro
								.getServiceInterfaceName());
					}
					if (remoteDelegate == null) {
						throw new NodeRmiException(
								"Remote delegate object doesn't exist!");
					}

					return (Serializable) remoteDelegate.invoke(
							nro.getMethodGenericString(), nro.getArgs());
				} else if (command.equals("node.reg.svcs")) {
					// 服务注册
					NodeServiceObject nodeServiceObject = (NodeServiceObject) obj;
					// Registration, unregistration and keepalive reply with null through the final
					// return.
					registServices(route, nodeServiceObject);
				} else if (command
						.equals("node.unreg.svc")) {
					// 服务注销
					String serviceInterface = (String) obj;
					Set<String> serviceInterfaces = new HashSet<String>();
					serviceInterfaces.add(serviceInterface);
					// The first route element is taken as the sending node's id, consistent with
					// stored routes ending with that node.
					unregistServices(route[0], serviceInterfaces);
				} else if (command
						.equals(MessageDefinition.MSG_NODE_KEEP_ALIVE)) {
					// 刷新到期时间
					NodeStatusMap statusMap = (NodeStatusMap) obj;
					refreshStatus(statusMap);
				} else if (command.equals("node.qry.ss")) {
					// 查询服务提供节点
					String serviceInterface = (String) obj;
					// Null when no node offers the interface.
					return queryServiceSuppliers(serviceInterface);
				}
			} catch (RuntimeException e) {
				// Unchecked exceptions pass through unchanged.
				throw e;
			} catch (NodeException e) {
				if (e.getCause() != null) {
					// The NodeException wrapper is dropped in favour of its cause, so the caller
					// sees the exception caught inside RemoteDelegate.invoke.
					throw new NodeRuntimeException(e.getMessage(), e.getCause());
				}

				throw new NodeRuntimeException(e.getMessage(), e);
			}

			// Unknown commands also answer null.
			return null;
		}
	}

	/**
	 * 远程对象基本操作接口.
	 */
	public interface RemoteDelegateGetter {
		/**
		 * 获取ObjectID.
		 * 
		 * @return ObjectID
		 */
		public String getDelegateUUID();

		/**
		 * Returns the target's runtime class name, which checkArguments pairs with the UUID to
		 * build a NodeDelegateObject.
		 */
		public String getDelegateTargetClassName();
	}
}
