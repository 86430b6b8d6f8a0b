/*
 * Exposes local service objects to a remote peer over a command dispatcher, keyed by each service
 * interface's canonical name. initialize subscribes an inner listener to "node.rmi.svc" commands,
 * and registration, lookup and removal throw until it has run. An incoming command carries an
 * interface name, a method signature string and arguments. Any NodeDelegateObject argument is
 * replaced by a proxy whose calls travel back over the reversed route as "node.rmi.dlgt" commands.
 * The method is then resolved by name and runtime argument classes and invoked on the registered
 * object. registRemoteServices sends the current set of names to the configured route.
 */
package com.garneza.tsm.node.rmi;

import com.garneza.tsm.node.NodeConstants;
import com.garneza.tsm.node.NodeException;
import com.garneza.tsm.node.NodeRuntimeException;
import com.garneza.tsm.node.ServiceRegistry;
import com.garneza.tsm.node.comm.CommandDispatcher;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.util.ReflectionUtils;
import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI 服务组件。
 */
public class NodeComponentServicesSkeleton implements ServiceRegistry {
    /** 日志声明 */
    private static final Logger logger = LoggerFactory.getLogger(NodeComponentServicesSkeleton.class);
    /** 远程路由地址 */
    protected String[] route;
    /** 命令分发器 */
    protected CommandDispatcher commandDispatcher;
    /** 命令执行超时时间 */
    protected long commandTimeout = NodeConstants.COMMAND_TIMEOUT;
    /** 服务接口 */
    protected Map<String, ServiceInvoker> serviceInterfaces = new HashMap<String, ServiceInvoker>();
    /** 远程对象代理 */
    protected Map<String, RemoteDelegate> remoteDelegates = new HashMap<String, RemoteDelegate>();
    /** 命令监听器 */
    protected CommandListener commandListener = new InnerCommandListener();
    /** 初始化标志 */
    protected boolean initialized = false;
    /** 订阅的命令列表 */
    protected String[] subscriptionCommands = { "node.rmi.svc" };
    
    /**
     * 初始化方法。
     * <p>
     * 初始化完成之后可以注册服务、反注册服务；如果注册了服务，则可以获取到内容服务的服务接口。
     * <p>
     * 注册完服务或者反注册完服务，可通过 {@link #registRemoteServices()}
     * 方法向远程通告注册服务列表；当注册服务列表发生变化也可以向远程展示最新的注册服务列表。
     * </p>
     * 
     */
    public void initialize() {
        // commandDispatcher must be set before this call, or it fails with a NullPointerException.
        // initialized becomes true only after regist returns, so a throwing regist leaves the
        // instance unusable.
        commandDispatcher.regist(subscriptionCommands, commandListener);
        initialized = true;
    }
    
    /**
     * 销毁方法。
     * <p>
     * 销毁完成之后不能向远程展示服务，不能获取服务接口，不能注册服务、反注册服务，只能重新初始化。如果要重用该实例，请重新初始化。
     * </p>
     * 
     */
    public void destroy() {
        // Unsubscribes with the same array and listener instance given to regist. It does not
        // check initialized, so calling destroy twice unregisters twice.
        commandDispatcher.unregist(subscriptionCommands, commandListener);
        serviceInterfaces.clear();
        remoteDelegates.clear();
        initialized = false;
    }
    
    /**
     * 检查是否初始化完成。
     * 
     */
    protected void checkInitialized() {
        // Only getService, registService and unregistService call this guard; invoke and
        // registRemoteServices do not.
        if (!initialized) {
            throw new IllegalStateException("Please initialize first!");
        }
    }
    
    /**
     * 向远程通告已注册的服务。
     * <p>
     * <ul>
     * <li>注册成功时，返回 true</li>
     * <li>注册失败时，返回 false</li>
     * </ul>
     * </p>
     * 
     * @return 注册成功时，返回 true；注册失败时，返回 false
     */
    public boolean registRemoteServices() {
        // Stays false when the dispatch throws, so callers get a boolean and never an exception.
        boolean successed = false;
        try {
            HashSet<String> services;
            // Copies the names under the same monitor as the synchronized methods, then releases
            // it. The dispatch below may wait up to commandTimeout without blocking registrations.
            synchronized (this) {
                services = new HashSet<String>(serviceInterfaces.keySet());
            }
            Boolean ret = (Boolean) commandDispatcher.dispatchCommand(route, "node.reg.svcs",
                    services, commandTimeout);
            // Unboxing a null reply throws a NullPointerException, and a non-Boolean reply fails
            // the cast above; both are caught and the method returns false.
            successed = ret;
        } catch (Exception e) {
            logger.warn("Regist remote services failed!", e);
        }
        return successed;
    }
    
    /**
     * 根据服务接口获取内容服务对象。
     * 
     * @param serviceInterface
     *            服务接口
     * @return 返回服务对象
     */
    @SuppressWarnings({ "unchecked" })
    public synchronized Object getService(Class<?> serviceInterface) {
        checkInitialized();
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        
        // Returns null for an interface that was never registered or was removed.
        ServiceInvoker serviceInvoker = serviceInterfaces.get(serviceInterface.getCanonicalName());
        return serviceInvoker != null ? serviceInvoker.getTarget() : null;
    }
    
    /**
     * 注册内容服务。
     * <p>
     * 若该服务接口已注册，则保留原有的内容服务实例。
     * </p>
     * 
     * @param serviceInterface
     *            内容服务接口
     * @param serviceSupplier
     *            内容服务实例；该内容服务实例必须为指定服务接口 {@code serviceInterface} 的实例。
     * @throws IllegalArgumentException
     *             如果 {@code serviceSupplier} 不是 {@code serviceInterface} 的实例
     */
    public synchronized void registService(Class<?> serviceInterface, Object serviceSupplier) {
        checkInitialized();
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        Validate.notNull(serviceSupplier, "serviceSupplier is null!");
        
        // Rejects suppliers of the wrong type before anything is stored; for example, registering
        // a String under Runnable.class throws here.
        if (!serviceInterface.isInstance(serviceSupplier)) {
            throw new IllegalArgumentException(StringFormater.format("{} is not instance of {}",
                    new Object[] { serviceSupplier.getClass().getCanonicalName(), serviceInterface.getCanonicalName() }));
        }
        
        String interfaceName = serviceInterface.getCanonicalName();
        ServiceInvoker serviceInvoker = serviceInterfaces.get(interfaceName);
        // The first registration for a name wins, and later suppliers for it are ignored without
        // error. Nothing is announced remotely; call registRemoteServices afterwards.
        if (serviceInvoker == null) {
            serviceInvoker = new ServiceInvoker(serviceSupplier);
            serviceInterfaces.put(interfaceName, serviceInvoker);
        }
    }
    
    /**
     * 反注册内容服务。
     * 
     * @param serviceInterface
     *            内容服务接口
     */
    public synchronized Object unregistService(Class<?> serviceInterface) {
        checkInitialized();
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        
        try {
            // The remote notice is sent while this instance's lock is held and before local
            // removal. A failure is only logged, and the local entry is still removed.
            commandDispatcher.dispatchCommand(route, "node.unreg.svc", serviceInterface.getCanonicalName(), commandTimeout);
        } catch (Exception e) {
            logger.warn("Unregist remote service failed!", e);
        }
        String interfaceName = serviceInterface.getCanonicalName();
        // Returns the removed ServiceInvoker, or null if none was registered, rather than the
        // service object itself.
        return serviceInterfaces.remove(interfaceName);
    }
    
    /**
     * 调用内容服务实例的特定方法。
     * 
     * @param serviceInterfaceName
     *            服务的接口名称
     * @param methodGenericString
     *            方法的完整表达式
     * @param args
     *            方法的实参
     * @param route
     *            该命令传输的路由地址
     * @return 返回特定方法的返回值
     * @throws NodeException
     *             如果在调用过程中出现了异常
     * @see java.lang.reflect.Method#toGenericString()
     */
    protected synchronized Object invoke(String serviceInterfaceName, String methodGenericString, Object[] args, String[] route) throws NodeException {
        // Because this method is synchronized, one incoming call at a time runs across all
        // services of this instance. A service method that blocks also blocks registration and
        // lookup.
        Validate.notEmpty(serviceInterfaceName, "serviceInterfaceName is empty!");
        Validate.notEmpty(methodGenericString, "methodGenericString is empty!");
        
        ServiceInvoker serviceInvoker = serviceInterfaces.get(serviceInterfaceName);
        // An unknown name becomes an IllegalArgumentException, which InnerCommandListener rethrows
        // unchanged to the dispatcher.
        if (serviceInvoker == null) {
            throw new IllegalArgumentException(StringFormater.format("There is no service named '{}'",
                    new Object[] { serviceInterfaceName }));
        }
        
        return serviceInvoker.invoke(methodGenericString, args, route);
    }
    
    /**
     * {@inheritDoc}
     */
    public synchronized Set<String> getServices() {
        // Returns a copy, so callers can iterate it without holding this instance's lock.
        return new HashSet<String>(serviceInterfaces.keySet());
    }
    
    /**
     * 设置路由信息。
     * 
     * @param route
     *            路由信息
     */
    public void setRoute(String[] route) {
        this.route = route;
    }
    
    /**
     * 设置命令分发器。
     * 
     * @param commandDispatcher
     *            命令分发器
     */
    public void setCommandDispatcher(CommandDispatcher commandDispatcher) {
        this.commandDispatcher = commandDispatcher;
    }
    
    /**
     * 设置命令执行的超时时间。
     * 
     * @param commandTimeout
     *            命令执行的超时时间
     */
    public void setCommandTimeout(long commandTimeout) {
        this.commandTimeout = commandTimeout;
    }
    
    /**
     * 内容服务调用器。
     */
    class ServiceInvoker {
        /** 内容服务实例 */
        protected Object target;
        /** 内容服务方法缓存 */
        protected Map<String, Method> methods = new HashMap<String, Method>();
        
        /**
         * 构造函数。
         * 
         * @param target
         *            内容服务实例
         */
        @SuppressWarnings("unused")
        public ServiceInvoker(Object target) {
            this.target = target;
        }
        
        /**
         * 获取内容服务实例。
         * 
         * @return 获取内容服务实例
         */
        @SuppressWarnings("unused")
        public Object getTarget() {
            return target;
        }
        
        /**
         * 调用内容服务实例的特定方法。
         * <p>
         * 调用过程中会检测是否存在 {@link com.garneza.tsm.node.rmi.NodeDelegateObject NodeDelegateObject}
         * 类型的参数，若满足条件则会将其转换为远程代理对象，以便对端内容模管调用。
         * </p>
         * 
         * @param methodGenericString
         *            方法的完整表达式
         * @param args
         *            方法的实参
         * @param route
         *            该命令传输的路由地址
         * @return 返回特定方法的返回值
         * @throws NodeException
         *             如果在调用过程中出现了异常
         * @see java.lang.reflect.Method#toGenericString()
         */
        public Object invoke(String methodGenericString, Object[] args, String[] route) throws NodeException {
            // Looks up by the full signature string first; on a miss the method is resolved from
            // the name and arguments.
            Method method = methods.get(methodGenericString);
            try {
                // Runs before method resolution, so loadMethod sees the proxy subclasses that
                // replaced NodeDelegateObject arguments, not NodeDelegateObject itself.
                checkArguments(args, route);
                if (method == null) {
                    String methodName = getMethodName(methodGenericString);
                    method = loadMethod(methodName, args);
                }
                
                return method.invoke(target, args);
            } catch (Exception e) {
                // Every failure is wrapped here, including InvocationTargetException from
                // Method.invoke. An exception thrown by the service itself is therefore the cause
                // of the cause.
                throw new NodeException(e);
            }
        }
        
        /**
         * 根据方法的完整表达式获取方法名称。
         * 
         * @param methodGenericString
         *            方法的完整表达式
         * @return 方法名称
         */
        protected String getMethodName(String methodGenericString) {
            int beginIndex = 0;
            int endIndex = 0;
            
            // The method name ends at the first '(' and starts after the last '.' before it. For
            // "public int com.a.Foo.bar(int)", endIndex points at '(', beginIndex at the '.'
            // before "bar", and the result is "bar".
            endIndex = methodGenericString.indexOf('(');
            if (endIndex == -1) {
                throw new IllegalArgumentException("Invalid method generic string!");
            }
            
            beginIndex = methodGenericString.lastIndexOf('.', endIndex);
            // A signature with no '.' before '(', such as "bar(int)", is rejected because the
            // method must be qualified by its class.
            if (beginIndex == -1) {
                throw new IllegalArgumentException("Invalid method generic string!");
            }
            
            return methodGenericString.substring(beginIndex + 1, endIndex);
        }
        
        /**
         * 根据方法名称和方法实参加载内容服务的特定方法。
         * 
         * @param methodName
         *            方法名称
         * @param args
         *            方法实参
         * @return 返回内容服务的特定方法实例
         * @throws NoSuchMethodException
         *             如果没有匹配名称为 {@code methodName} 且实参类型为 {@code args}
         *             .getClass() 的方法
         */
        protected Method loadMethod(String methodName, Object[] args) throws NoSuchMethodException {
            Class<?>[] types = null;
            // With null args, the type array stays null. A null argument gives a null entry, since
            // its class cannot be known.
            if (args != null) {
                types = new Class[args.length];
                for (int i = 0; i < args.length; i++) {
                    types[i] = args[i] == null ? null : args[i].getClass();
                }
            }
            // Matches against the target's runtime class and the arguments' runtime classes, so a
            // call succeeds only if ReflectionUtils.getMethod can match those classes.
            Method method = ReflectionUtils.getMethod(target.getClass(), methodName, types);
            method.setAccessible(true); // the service's class may be a non-public class of another package
            return method;
        }
        
        /**
         * 检测方法实参。
         * <p>
         * 检测是否存在 {@link com.garneza.tsm.node.rmi.NodeDelegateObject NodeDelegateObject}
         * 类型的实参，若满足条件则会将其转换为远程代理对象，以便对端内容模管调用。
         * </p>
         * 
         * @param args
         *            方法实参
         * @param route
         *            该命令传输的路由地址
         * @throws ClassNotFoundException
         *             如果类加载失败
         */
        protected void checkArguments(Object[] args, String[] route) throws ClassNotFoundException {
            // Null or empty argument arrays need no conversion.
            if (args == null || args.length == 0) {
                return;
            }
            
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof NodeDelegateObject) {
                    NodeDelegateObject ndo = (NodeDelegateObject) args[i];
                    RemoteDelegate remoteDelegate = new RemoteDelegate(route, ndo.getUUID(), ndo.getTargetClassName());
                    // Overwrites the element in the caller's array, so the array from the incoming
                    // NodeRmiObject now holds the proxy that is passed to the service.
                    args[i] = remoteDelegate.newProxy();
                }
            }
        }
    }
    
    /**
     * 远程对象代理类。
     */
    protected class RemoteDelegate implements MethodInterceptor {
        /** 远程对象代理命令的路由地址 */
        protected String[] route;
        /** 远程对象代理的唯一标识 */
        protected String uuid;
        /** 远程对象的类名称 */
        protected String targetClassName;
        /** 远程对象的类 */
        protected Class<?> targetClass;
        
        /**
         * 构造函数。
         * <p>
         * 创建本地远程对象代理需要远程对象的唯一标识、类名称以及用来路由远程对象代理调用的路由地址。
         * </p>
         * 
         * @param route
         *            远程对象代理命令的路由地址
         * @param uuid
         *            远程对象代理的唯一标识
         * @param targetClassName
         *            远程对象的类名称
         * @throws ClassNotFoundException
         *             如果类加载失败
         */
        public RemoteDelegate(String[] route, String uuid, String targetClassName) throws ClassNotFoundException {
            this.uuid = uuid;
            this.targetClassName = targetClassName;
            // The delegate's class must be loadable here; otherwise ClassNotFoundException
            // surfaces from invoke wrapped in NodeException.
            this.targetClass = Class.forName(targetClassName);

            String[] targetRoute = new String[route.length];
            // Reverses a copy so the route array that arrived with the command is left unchanged.
            System.arraycopy(route, 0, targetRoute, 0, route.length);

            // 收到的路由地址倒序后即为回到对端的路由地址
            reverseRoute(targetRoute);
            // For an incoming route {"A","B","C"}, calls on the proxy are dispatched along
            // {"C","B","A"}.
            this.route = targetRoute;
        }
        
        /**
         * 反转路由地址。
         * 
         * @param route
         *            路由地址
         */
        protected void reverseRoute(String[] route) {
            // Swaps from both ends toward the middle. Length 4 swaps indexes 0 and 3, then 1 and
            // 2; an odd length leaves the middle element in place, and length 0 or 1 does nothing.
            for (int i = 0, j = route.length - 1; i < j; i++, j--) {
                String tmp = route[i];
                route[i] = route[j];
                route[j] = tmp;
            }
        }
        
        /**
         * 创建本地远程对象代理。
         * 
         * @return 返回本地远程对象代理
         */
        public Object newProxy() {
            // The proxy is a cglib subclass of targetClass, so that class must be subclassable and
            // have a no-argument constructor for create(). Each non-final method, including
            // inherited Object methods, is routed to intercept.
            Enhancer enhancer = new Enhancer();
            enhancer.setSuperclass(targetClass);
            enhancer.setCallback(this);
            return enhancer.create();
        }

        /**
         * 将代理对象上的方法调用转发至对端的远程对象。
         */
        public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
            // Sends the delegate's uuid, the called method's generic signature and the raw
            // arguments. The peer's reply, received within commandTimeout, is returned as the
            // method's result.
            NodeRmiObject nro = new NodeRmiObject(uuid, method.toGenericString(), args);
            return commandDispatcher.dispatchCommand(route, "node.rmi.dlgt", nro, commandTimeout);
        }
    }
    
    /**
     * 内部命令监听器类。
     * <p>
     * 该命令监听器负责应答对端内容模管的 RMI 服务调用。
     * </p>
     */
    class InnerCommandListener implements CommandListener {
        /**
         * {@inheritDoc}
         */
        public Serializable onCommand(String command, Serializable obj, String[] route, CommandHandle handle) {
            try {
                // Any other command is answered with null, so this listener only serves service
                // calls.
                if (!command.equals("node.rmi.svc")) {
                    return null;
                }

                NodeRmiObject nro = (NodeRmiObject) obj;
                // A void method yields null. A non-null return value that is not Serializable
                // fails this cast with a ClassCastException, which is rethrown as is.
                return (Serializable) invoke(nro.getServiceInterfaceName(), nro.getMethodGenericString(), nro.getArgs(), route);
            } catch (RuntimeException e) {
                throw e;
            } catch (NodeException e) {
                // Strips one NodeException layer so the real failure becomes the direct cause of
                // the NodeRuntimeException. For example, a NoSuchMethodException from loadMethod
                // becomes that cause.
                if (e.getCause() != null) {
                    throw new NodeRuntimeException(e.getMessage(), e.getCause());
                } else {
                    // With no cause, the NodeException itself is kept as the cause so its stack
                    // trace is not lost.
                    throw new NodeRuntimeException(e.getMessage(), e);
                }
            }
        }
    }
}
