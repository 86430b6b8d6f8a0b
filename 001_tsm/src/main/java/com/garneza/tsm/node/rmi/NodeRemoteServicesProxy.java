package com.garneza.tsm.node.rmi;

import com.garneza.tsm.node.NodeConstants;
import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.node.NodeException;
import com.garneza.tsm.node.NodeRuntimeException;
import com.garneza.tsm.node.comm.CommandDispatcher;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.node.main.ChannelGate;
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
 * Only one initialized instance may exist per GlobalSwap. It registers itself under its class
 * name, and the listener serves "node.rmi.dlgt" calls against delegates created here.
 */
public class NodeRemoteServicesProxy implements NodeRemoteServiceLocator {
	private static final Logger logger = LoggerFactory
			.getLogger(NodeRemoteServicesProxy.class);
	// Name of the command channel through which commands are
	// sent to remote nodes.
	protected String commandChannelName;
	// The command transmitter
	protected CommandDispatcher commandDispatcher;
	// Timeout for sending command
	protected long commandTimeout = NodeConstants.COMMAND_TIMEOUT;
	/** Store all delegation class names to filter */
	protected Set<String> delegateClassNames = new HashSet<String>();
	/** Store all valid remote objects */
	protected Map<String, RemoteDelegate> remoteDelegates = new HashMap<String, RemoteDelegate>();
	// Listener for remote invocation
	protected CommandListener commandListener = new InnerCommandListener();
	// Inidcate this proxy has been initilized.
	protected boolean initialized = false;
	// Your command will be registered;
	protected String[] subscriptionCommands = { "node.rmi.dlgt" };

	/**
	 * Initialize
	 * 
	 * @throws CommunicationException
	 */
	public void initialize() throws CommunicationException {
		// The channel must exist before a listener can be registered or any query sent.
		commandDispatcher = ChannelGate.getCommandChannel(commandChannelName);

		// Exist check
		Object obj = GlobalSwap.get(NodeRemoteServicesProxy.class.getName());
		// A second initialize, on this or another instance, fails here while the first is still
		// registered.
		if (obj != null) {
			throw new IllegalStateException(
					"The NodeRemoteServicesProxy has been existed!");
		}
		// Subscript command
		commandDispatcher.regist(subscriptionCommands, commandListener);
		// Set myself
		GlobalSwap.put(NodeRemoteServicesProxy.class.getName(), this);
		// Set initialized
		initialized = true;
	}

	/**
	 * Guards every public lookup, select and delegate call, so calling them before initialize or
	 * after destroy throws.
	 */
	protected void checkInitialized() {
		if (!initialized) {
			throw new IllegalStateException("Please initialize first!");
		}
	}

	/**
	 * Destroy this proxy.
	 * */
	public void destroy() {
		// Remove self
		GlobalSwap.remove(NodeRemoteServicesProxy.class.getName());
		// Unsubscript command
		commandDispatcher.unregist(subscriptionCommands, commandListener);

		// After this, delegates handed out earlier can no longer be reached by incoming
		// "node.rmi.dlgt" calls.
		delegateClassNames.clear();
		remoteDelegates.clear();
		// Clear initializd
		initialized = false;
	}

	/**
	 * Return the proxy of provided target.
	 * 
	 * @param target
	 *            The delegation target.
	 * @return Return the proxy of provided target.
	 * */
	@Override
	public Object delegate(Object target) {
		// Initialize check
		checkInitialized();

		Validate.notNull(target, "target is null!");

		// Return the proxy of delegate.
		RemoteDelegate remoteDelegate = new RemoteDelegate(target);
		// Registers the proxy so that checkArguments swaps it for a NodeDelegateObject when it is
		// passed to a remote service.
		return remoteDelegate.newProxy();
	}

	/**
	 * Lookup service interface's proxy.
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @return Return this service interface's proxy.
	 * */
	@Override
	public Object lookup(Class<?> serviceInterface) {
		checkInitialized();
		return getService(serviceInterface, null, commandTimeout, false);
	}

	/**
	 * Lookup service interface's proxy.This method will select a supplier. If
	 * there are more than one remote supllier.
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @param selector
	 *            The selector of service suppliers.
	 * @return Return this service interface's proxy.
	 * */
	@Override
	public Object lookup(Class<?> serviceInterface, ServiceSupplierSelector selector) {
		checkInitialized();
		return getService(serviceInterface, selector, commandTimeout, false);
	}

	/**
	 * Lookup service interface's proxy.This method will select a supplier. If
	 * there are more than one remote supllier.
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @param selector
	 *            The selector of service suppliers.
	 * @param timeout
	 *            The timeout of remote invocations, in seconds.
	 * @return Return this service interface's proxy.
	 * */
	@Override
	public Object lookup(Class<?> serviceInterface, ServiceSupplierSelector selector, long timeout) {
		checkInitialized();
		// Only values of 2 or more pass. The value is in seconds, so 30 becomes 30000 ms.
		Validate.isTrue(timeout > 1, "timeout is less than 1");
		// Second is unit
		timeout *= 1000;
		return getService(serviceInterface, selector, timeout, false);
	}

	/**
	 * Lookup service interface's proxy.This method will be designed to
	 * appointed node.
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @param nodeId
	 *            The id of supplier node.
	 * @return Return this service interface's proxy.
	 * */
	@Override
	public Object lookup(Class<?> serviceInterface, String nodeId) {
		checkInitialized();
		return getService(serviceInterface, nodeId, commandTimeout);
	}

	/**
	 * Lookup service interface's proxy.This method will be designed to
	 * appointed node.
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @param nodeId
	 *            The id of supplier node.
	 * @param timeout
	 *            The timeout of remote invocations, in seconds.
	 * @return Return this service interface's proxy.
	 * */
	@Override
	public Object lookup(Class<?> serviceInterface, String nodeId, long timeout) {
		checkInitialized();
		// Same rule as the selector overload: 2 or more seconds, converted to milliseconds.
		Validate.isTrue(timeout > 1, "timeout is less than 1");
		// Second is unit
		timeout *= 1000;
		return getService(serviceInterface, nodeId, timeout);
	}

	/**
	 * Lookup and Bind service interface's proxy.This method will select and bind a supplier. 
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @param selector
	 *            The selector of service suppliers.
	 * @param timeout
	 *            The timeout of remote invocations, in seconds.
	 * @return Return this service interface's proxy.
	 * */
	@Override
	public Object lookupAndBind(Class<?> serviceInterface,
			ServiceSupplierSelector selector, long timeout) {
		checkInitialized();
		// Same seconds-to-milliseconds rule as the other timeout overloads.
		Validate.isTrue(timeout > 1, "timeout is less than 1");
		// Second is unit
		timeout *= 1000;
		return getService(serviceInterface, selector, timeout, true);
	}

	/**
	 * Lookup and Bind service interface's proxy
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @param selector
	 *            The selector of service suppliers..
	 * @return Return this service interface's proxy.
	 * */
	@Override
	public Object lookupAndBind(Class<?> serviceInterface, ServiceSupplierSelector selector) {
		checkInitialized();
		return getService(serviceInterface, selector, commandTimeout, true);
	}

	/**
	 * Create service interface's proxy, optionally binding the first selected supplier.
	 * 
	 * @param selector
	 *            The selector of service suppliers.
	 * @param timeout
	 *            The timeout of remote invocations.
	 * @return Return this service interface's proxy, or null if no supplier exists.
	 * */
	protected Object getService(Class<?> serviceInterface, ServiceSupplierSelector selector, long timeout, boolean binding) {
		// Parameter check
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		// A lookup for an interface with no supplier, or one whose query fails, returns null
		// rather than a proxy.
		if (hasService(serviceInterface.getCanonicalName())) {
			ServiceInvoker proxy = new ServiceInvoker(serviceInterface,
					selector, timeout, binding);
			return proxy.newProxy();
		} else {
			 return null;
		}
	}

	/**
	 * Check service interface has any supplier.
	 * 
	 * @param serviceInterfaceName
	 * @return Return true if a supplier of this interface exists
	 * */
	protected boolean hasService(String serviceInterfaceName) {
		try {
			// The supplier query goes to the "." route and uses the default commandTimeout, not
			// the caller's timeout.
			ServiceSupplierObject mySupplierObject = (ServiceSupplierObject) commandDispatcher
					.dispatchCommand(
							new String[] { "." },
							"node.qry.ss",
							serviceInterfaceName, commandTimeout);
			if (mySupplierObject == null) {
				return false;
			} else {
				return true;
			}
		} catch (CommunicationException e) {
			// A communication failure counts as "no supplier", so callers only see a null proxy.
			logger.warn("Query service supplier failed!", e);
			return false;
		}
	}

	/**
	 * Lookup service interface's proxy on the appointed node.
	 * 
	 * @param serviceInterface
	 *            The service interface that you want to invoke.
	 * @param nodeId
	 *            The id of supplier node.
	 * @param timeout
	 *            The timeout of remote invocations.
	 * @return Return this service interface's proxy.
	 * */
	protected Object getService(Class<?> serviceInterface, String nodeId,
			long timeout) {
		// Parameter check
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		// The route is resolved once here and then fixed for the proxy's lifetime.
		String[] route = getSerivceRoute(serviceInterface.getCanonicalName(),
				nodeId);
		if (route != null) {
			ServiceInvoker proxy = new ServiceInvoker(serviceInterface, route,
					timeout);
			return proxy.newProxy();
		} else {
			return null;
		}
	}

	/**
	 * Find the route to the supplier node of the service interface.
	 * 
	 * @param serviceInterfaceName
	 *            The service interface name.
	 * @param nodeId
	 *            The id of supplier node.
	 * @return Return the route ending with nodeId, or null if none.
	 * */
	protected String[] getSerivceRoute(String serviceInterfaceName,
			String nodeId) {
		try {
			ServiceSupplierObject mySupplierObject = (ServiceSupplierObject) commandDispatcher
					.dispatchCommand(
							new String[] { "." },
							"node.qry.ss",
							serviceInterfaceName, commandTimeout);
			if (mySupplierObject != null) {
				for (Iterator<NodeStatus> iterator = mySupplierObject
						.getSuppliers().iterator(); iterator.hasNext();) {
					NodeStatus NodeStatus = iterator.next();
					String[] route = NodeStatus.getRoute();
					// A route ends with the supplier's node id, and the first supplier whose route
					// ends with nodeId wins.
					if (route[route.length - 1].equals(nodeId)) {
						return route;
					}
				}
			}
			return null;
		} catch (CommunicationException e) {
			logger.warn("Query service supplier failed!", e);
			return null;
		}
	}

	/**
	 * Select a node by specified service interface and selector.
	 * 
	 * @param serviceInterface
	 *            Service interface.
	 * @param selector
	 *            Node select strategy.
	 * @return Return a walker of selected node.
	 * */
	@Override
	public NodeStatus select(Class<?> serviceInterface,
			ServiceSupplierSelector selector) {
		checkInitialized();
		return selectServiceNode(serviceInterface.getCanonicalName(), selector);
	}

	/**
	 * Without a selector, the first supplier in the reply is taken. Failures and a missing reply
	 * yield null.
	 */
	protected NodeStatus selectServiceNode(String serviceInterfaceName,
			ServiceSupplierSelector selector) {
		try {
			ServiceSupplierObject mySupplierObject = (ServiceSupplierObject) commandDispatcher
					.dispatchCommand(
							new String[] { "." },
							"node.qry.ss",
							serviceInterfaceName, commandTimeout);
			if (mySupplierObject == null) {
				return null;
			}
			if (selector != null) {
				return selector.select(mySupplierObject.getSuppliers());
			} else {
				// Unlike hasService, the query's failure is logged here and turned into null.
				return mySupplierObject.getSuppliers().get(0);
			}
		} catch (CommunicationException e) {
			logger.warn("Select service supplier failed!", e);
			return null;
		}
	}

	public void setCommandChannelName(String commandChannelName) {
		this.commandChannelName = commandChannelName;
	}

	public void setCommandTimeout(long commandTimeout) {
		this.commandTimeout = commandTimeout;
	}

	/**
	 * Invoker for service interface.
	 * */
	protected class ServiceInvoker implements MethodInterceptor {

		protected Class<?> serviceInterface;

		protected String serviceInterfaceName;

		protected ServiceSupplierSelector selector;
		
		/**
		 * When null, a node is selected on every call unless binding stores the first selected
		 * route.
		 */
		protected String[] route;

		protected long timeout;
		
		/**
		 * When true, the first route selected is kept for all later calls on this proxy.
		 */
		protected boolean binding = false;

		public ServiceInvoker(Class<?> serviceInterface,
				ServiceSupplierSelector selector, long timeout, boolean binding) {
			this.serviceInterface = serviceInterface;
			this.serviceInterfaceName = serviceInterface.getCanonicalName();
			this.selector = selector;
			this.timeout = timeout;
			this.binding = binding;
		}

		public ServiceInvoker(Class<?> serviceInterface,
				String[] route, long timeout) {
			this.serviceInterface = serviceInterface;
			this.serviceInterfaceName = serviceInterface.getCanonicalName();
			this.route = route;
			this.timeout = timeout;
		}
		
		/**
		 * The proxy implements only serviceInterface, so every call on it is routed through
		 * intercept.
		 */
		public Object newProxy() {
			Enhancer enhancer = new Enhancer();
			enhancer.setInterfaces(new Class<?>[] { serviceInterface });
			enhancer.setCallback(this);
			return enhancer.create();
		}

		@Override
		public Object intercept(Object proxy, Method method, Object[] args,
				MethodProxy methodProxy) throws Throwable {
			// Handle finalize method.
			if (isExceptionMethod(method)) {
				// finalize is answered locally, so garbage collection of the proxy never triggers
				// a remote call.
				return null;
			}
			String[] target = route;
			if (target == null) {
				NodeStatus nodeStatus = selectServiceNode(serviceInterfaceName, selector);
				if (nodeStatus == null) {
					throw new NodeRmiException(StringFormater.format(
							"There is no node supported '{}' service!",
							new Object[] { serviceInterface }));
				}
				// Set target
				target = nodeStatus.getRoute();
				// This writes into the array returned by getRoute, replacing the first hop with
				// the local "." marker.
				target[0] = ".";
				// Only selector-built invokers can bind. Invokers built with a fixed route never
				// reach this branch.
				if (binding) {
					route = target;
				}
			}
			// Check arguments whether are delegation.
			checkArguments(args);
			// Package service interface information for transmission.
			NodeRmiObject nodeRmiObject = new NodeRmiObject(serviceInterfaceName, method.toGenericString(), args);
			// The reply from the remote node becomes the return value of the proxied method.
			return commandDispatcher.dispatchCommand(target,
					"node.rmi.svc", nodeRmiObject, timeout);
		}

		/**
		 * Check arguments whether are delegation.If the arguments are
		 * delegation, I will replace it with NodeDeleagteObject;
		 * */
		protected void checkArguments(Object[] args) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] == null) {
					continue;
				}
				// Delegate proxies are recognized by the canonical name of their generated class,
				// as recorded in newProxy.
				String className = args[i].getClass().getCanonicalName();
				synchronized (delegateClassNames) {
					if (delegateClassNames.contains(className)) {
						// Replace delegate
						RemoteDelegateGetter delegateGetter = (RemoteDelegateGetter) args[i];
						NodeDelegateObject ndo = new NodeDelegateObject(
								delegateGetter.getDelegateUUID(),
								delegateGetter.getDelegateTargetClassName());
						// Replace object
						args[i] = ndo;
					}
				}
			}
		}

		/**
		 * Check method whether are finalize.;
		 * 
		 * @param method
		 * @return Return true if this method are 'finalize'.
		 * */
		protected boolean isExceptionMethod(Method method) {
			if (method.getName().equals("finalize")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Delegate object
	 * */
	class RemoteDelegate implements MethodInterceptor, RemoteDelegateGetter {

		protected long createTime = System.currentTimeMillis();

		protected String delegateUUID;

		protected Object target;

		protected String delegateTargetClassName;

		protected String proxyClassName;

		protected Map<String, Method> methods = new HashMap<String, Method>();

		public RemoteDelegate(Object target) {
			this.delegateUUID = UUIDUtils.compactUUID();
			this.target = target;
			this.delegateTargetClassName = target.getClass().getName();
		}

		/**
		 * Create target's proxy.
		 * */
		public Object newProxy() {
			Enhancer enhancer = new Enhancer();
			// The proxy subclasses the target's class and also implements RemoteDelegateGetter, so
			// it can stand in for the target and be recognized.
			enhancer.setSuperclass(target.getClass());
			enhancer.setInterfaces(new Class<?>[] { RemoteDelegateGetter.class });
			enhancer.setCallback(this);
			Object object = enhancer.create();
			// Store delegate
			RemoteDelegateGetter delegateGetter = (RemoteDelegateGetter) object;
			// delegateClassNames and remoteDelegates are both guarded by this lock.
			synchronized (delegateClassNames) {
				// At the limit (1000), expired delegates are dropped first. If the count is still
				// at the limit, creation fails.
				if (remoteDelegates.size() >= NodeRmiConstants.MAX_DELEGATE_OBJECT_COUNT) {
					// Wash out expired delegates.
					washout();
				}
				if (remoteDelegates.size() >= NodeRmiConstants.MAX_DELEGATE_OBJECT_COUNT) {
					throw new IllegalStateException(
							"Remote delegate's count has been arived limit!");
				}
				proxyClassName = object.getClass().getCanonicalName();
				delegateClassNames.add(proxyClassName);
				remoteDelegates.put(delegateGetter.getDelegateUUID(), this);
			}
			return object;
		}

		/**
		 * Caller must hold the delegateClassNames lock. Expired entries are collected first,
		 * because removing them while iterating values() would fail.
		 */
		protected void washout() {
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
			// a live delegate may share its proxy class with an expired one
			for (RemoteDelegate remoteDelegate : remoteDelegates.values()) {
				delegateClassNames.add(remoteDelegate.proxyClassName);
			}
		}

		@Override
		public Object intercept(Object proxy, Method method, Object[] args,
				MethodProxy methodProxy) throws Throwable {
			// The two getter calls are answered by this interceptor. Everything else is forwarded
			// reflectively to the wrapped target, not to the proxy's superclass state.
			if (method.getName().equals("getDelegateUUID")) {
				return getDelegateUUID();
			} else if (method.getName().equals("getDelegateTargetClassName")) {
				return getDelegateTargetClassName();
			} else {
				try {
					return method.invoke(target, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}

		/**
		 * A cached method is used when present. Otherwise it is resolved by name and the runtime
		 * classes of args. Any failure, including one thrown by the target, is wrapped in
		 * NodeException.
		 */
		public Object invoke(String methodGenericString, Object[] args)
				throws NodeException {
			Method method = methods.get(methodGenericString);
			try {
				if (method == null) {
					String methodName = getMethodName(methodGenericString);
					method = loadMethod(methodName, args);
				}
				return method.invoke(target, args);
			} catch (Exception e) {
				throw new NodeException(e);
			}
		}

		/**
		 * Extracts the simple method name, e.g. "public int a.b.Foo.bar(java.lang.String)" gives
		 * "bar".
		 */
		protected String getMethodName(String methodGenericString) {
			int beginIndex = 0, endIndex = 0;
			endIndex = methodGenericString.indexOf('(');
			if (endIndex == -1) {
				throw new IllegalArgumentException(
						"Invalid method generic string!");
			}
			// Searching backwards from '(' skips dots inside the parameter list.
			beginIndex = methodGenericString.lastIndexOf('.', endIndex);
			if (beginIndex == -1) {
				throw new IllegalArgumentException(
						"Invalid method generic string!");
			}
			return methodGenericString.substring(beginIndex + 1, endIndex);
		}

		/**
		 * Uses the runtime classes of the arguments, not the declared parameter types.
		 */
		protected Method loadMethod(String methodName, Object[] args)
				throws NoSuchMethodException {
			Class<?>[] types = null;
			if (args != null) {
				types = new Class<?>[args.length];
				for (int i = 0; i < args.length; i++) {
					types[i] = args[i] == null ? null : args[i].getClass();
				}
			}
			return ReflectionUtils.getMethod(target.getClass(), methodName,
					types);
		}

		public boolean isExpired() {
			// Expiration is in seconds, creation time in milliseconds
			if (createTime + NodeRmiConstants.DELEGATE_OBJECT_EXPIRATION * 1000 < System
					.currentTimeMillis()) {
				return true;
			} else {
				return false;
			}
		}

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
	 * Serves incoming calls on local delegates and ignores any other command.
	 */
	class InnerCommandListener implements CommandListener {

		@Override
		public Serializable onCommand(String command, Serializable obj,
				String[] route, CommandHandle handle) {
			try {
				if (!command.equals("node.rmi.dlgt")) {
					return null;
				}
				NodeRmiObject nro = (NodeRmiObject) obj;
				// Get remote object.
				RemoteDelegate remoteDelegate;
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
			} catch (RuntimeException e) {
				throw e;
			} catch (NodeException e) {
				// Where possible, the original cause is rethrown to the caller rather than the
				// NodeException wrapper.
				if (e.getCause() != null) {
					throw new NodeRuntimeException(e.getMessage(), e.getCause());
				} else {
					throw new NodeRuntimeException(e.getMessage(), e);
				}
			}
		}
	}

	public interface RemoteDelegateGetter {

		String getDelegateUUID();

		String getDelegateTargetClassName();
	}
}
