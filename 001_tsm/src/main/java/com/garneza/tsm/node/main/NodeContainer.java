/*
 * Runs a node process that gets its configuration from a superior over command channels and drives
 * its component proxies through initialize, start, stop and destroy. run() sets up the environment
 * once. When online, that means the connection, the channels, the command subscriptions and the
 * health thread; then each component gets its subscriptions, a status map and the shared context.
 * It then repeats runCore until shutdown. Each runCore cycle loads configuration, starts
 * components and blocks on the container monitor until shutdown() or a superior reconnect wakes
 * it, then stops and destroys the components. Commands from the superior arrive through
 * InnerCommandListener, and components reach channels, time, global properties and services
 * through InnerNodeContext.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.NodeConstants;
import com.garneza.tsm.base.audit.AuditRecord;
import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.ConnectionListener;
import com.garneza.tsm.comm.MessageDispatcher;
import com.garneza.tsm.message.MessageDefinition;
import com.garneza.tsm.node.BaseNode;
import com.garneza.tsm.node.ComponentConfiguration;
import com.garneza.tsm.node.ComponentException;
import com.garneza.tsm.node.ComponentStatusMap;
import com.garneza.tsm.node.ComponentStepEntry;
import com.garneza.tsm.node.FlowConfiguration;
import com.garneza.tsm.node.NodeComponent;
import com.garneza.tsm.node.NodeComponentProxy;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeContext;
import com.garneza.tsm.node.NodeException;
import com.garneza.tsm.node.NodeKnownImpl;
import com.garneza.tsm.node.NodeRuntimeException;
import com.garneza.tsm.node.NodeStatusMap;
import com.garneza.tsm.node.SegmentConfiguration;
import com.garneza.tsm.node.SegmentConfigurationImpl;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.CommandDispatcher;
import com.garneza.tsm.node.comm.CommandHandle;
import com.garneza.tsm.node.comm.CommandListener;
import com.garneza.tsm.node.comm.EventChannel;
import com.garneza.tsm.node.comm.EventDispatcher;
import com.garneza.tsm.node.metadata.CommunicationChannelMetadata;
import com.garneza.tsm.node.metadata.NodeConfigurationFormater;
import com.garneza.tsm.node.metadata.NodeConfigurationMetadata;
import com.garneza.tsm.node.rmi.NodeComponentServicesSkeleton;
import com.garneza.tsm.node.rmi.NodeServiceObject;
import com.garneza.tsm.node.support.AuditRecordHelper;
import com.garneza.tsm.node.support.GlobalContextImpl;
import com.garneza.tsm.node.support.GlobalProperty;
import com.garneza.tsm.node.support.NodeTimeService;
import com.garneza.tsm.node.support.StartupDecision;
import com.garneza.tsm.resource.StatusDefinition;
import com.garneza.tsm.resource.SystemDefinition;
import com.garneza.tsm.util.ExceptionUtils;
import com.garneza.tsm.util.GlobalSwap;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.SystemInfo;
import com.garneza.tsm.util.diagnose.DebugZipUtil;
import com.garneza.tsm.util.net.FtpUploadUtil;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.PropertyConfigurator;
import org.hyperic.sigar.FileSystemUsage;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * componentProxies, a map keyed by component id, and skeleton are inherited fields that most
 * methods here read. All lifecycle loops walk componentProxies in that map's iteration order.
 */
public class NodeContainer extends BaseNode implements ExecutiveNode {

	private static final Logger logger = LoggerFactory.getLogger(NodeContainer.class);

	/**
	 * A one-element route built by setTarget, passed as the destination of every command sent to
	 * the superior. getSuperior and sendAuditRecord read target[0], so setTarget must run before
	 * those are used.
	 */
	protected String[] target;
	/**
	 * Optional gate checked once at the top of run(); when null the node always starts.
	 */
	protected StartupDecision startupDecision;
	protected MessageDispatcher messageDispatcher;
	/**
	 * Passed to every dispatchCommand call and to the services skeleton; setCommandTimeout accepts
	 * only values above zero.
	 */
	protected long commandTimeout = NodeConstants.COMMAND_TIMEOUT;
	/**
	 * Carries the container's own subscriptions, each component's subscriptions, configuration
	 * exchange, service registration and time sync. It must be set before initializeCommunication.
	 */
	protected CommandChannel baseCommandChannel;
	/**
	 * Used only by the health thread to send heartbeats.
	 */
	protected CommandChannel keepAliveChannel;
	/**
	 * Initialized and destroyed in list order, and looked up by channel name through the node
	 * context.
	 */
	protected List<CommandChannel> commandChannels = new LinkedList<CommandChannel>();
	protected EventChannel auditChannel;
	protected List<EventChannel> eventChannels = new LinkedList<EventChannel>();
	/**
	 * One context instance is shared by all proxies; it is handed to each of them in
	 * initializeComponentsEnv.
	 */
	protected InnerNodeContext nodeContext = new InnerNodeContext();
	/**
	 * Filled from the System segment and from the public setter as local properties, and from the
	 * node.set.gp command as non-local ones.
	 */
	protected GlobalContextImpl globalContext = new GlobalContextImpl();

	// node status map
	protected NodeStatusMap heartBeatMap;
	/**
	 * Both maps are rebuilt in initialize. nodeStatusMap holds per-component start flags and
	 * exceptions and is returned as-is for node.get.sta. heartBeatMap carries the system metrics
	 * sent with each keep-alive, and its component entries are created on demand by the context.
	 */
	protected NodeStatusMap nodeStatusMap;

	/**
	 * Path of the XML file parsed into the System segment whenever registration configuration is
	 * built.
	 */
	protected String registFile;
	protected String configurationFile;
	/**
	 * Cleared when any component rejects its configuration; while false, start() skips every
	 * component but still marks the node started and registers services.
	 */
	protected boolean startComponentsReady = true;
	/**
	 * When false, no connection or health thread is set up, configuration comes from the
	 * registration file, and the context's subscribe and audit calls do nothing.
	 */
	protected boolean online = false;
	/**
	 * Set when the flows differ from the skeleton, when configuration names an unknown component,
	 * or when some component was left unconfigured. initializeRunningConfiguration then
	 * re-registers with node.rreg.reg and clears the flag.
	 */
	protected boolean reRegist = false;
	/**
	 * Stays null until setSegmentsConfigutaion stores a list.
	 */
	protected List<SegmentConfiguration> configurationSegments = null;
	protected NodeComponentServicesSkeleton servicesSkeleton = new NodeComponentServicesSkeleton();
	protected CommandListener listener = new InnerCommandListener();
	protected HealthCheckThread healthChecker = new HealthCheckThread();
	/**
	 * Subscribed with the container's listener after the channels are initialized, and
	 * unsubscribed on destroy. Each name needs a matching branch in
	 * InnerCommandListener.onCommand, or it silently returns null.
	 */
	protected String[] subscriptionCommands = new String[] {
			"node.start.comp",
			"node.stop.comp",
			"node.get.cnf",
			"node.set.cnf",
			"node.get.scnf",
			"node.set.scnf",
			"comp.get.cnf",
			"comp.set.cnf",
			"node.get.sta",
			"node.set.gp",
			"superior.nty.ol",
			"node.get.syslog",
			"node.upg.node",
			"node.rst.node",
			"$node.exit.node" };
	/**
	 * Read by the run loop and by runCore under the container monitor; set only inside the
	 * synchronized shutdown().
	 */
	protected boolean shutdown = false;
	/**
	 * True from the moment running configuration is loaded until the components are destroyed at
	 * the end of a runCore cycle.
	 */
	protected boolean containerInitialized = false;
	/**
	 * Offsets local time toward the superior's clock; the health thread revises it on each time
	 * sync.
	 */
	protected NodeTimeService timeService = new NodeTimeService();
	protected SystemInfo sysinfo  = new SystemInfo();
	/**
	 * Each listener is told about every distinct change in the superior connection state.
	 */
	protected Set<ConnectionListener> superiorConnectionListeners = new HashSet<ConnectionListener>();


	/**
	 * The base node is initialized first so the status maps exist before initializeComponentsEnv
	 * adds component entries to them. Communication and the health thread are set up only when
	 * online.
	 */
	public void initializeEnv() throws NodeException {
		initialize();

		if (online) {
			try {
				initializeCommunication();
			} catch (CommunicationException e) {
				throw new NodeException(e);
			}
			healthChecker.start();
		}

		initializeComponentsEnv();
	}

	/**
	 * Runs the steps of initializeEnv in reverse. The health thread is stopped in destroy(), after
	 * communication is torn down.
	 */
	public void destroyEnv() throws NodeException {

		destroyComponentsEnv();

		if (online) {
			try {
				destroyCommunication();
			} catch (CommunicationException e) {
				throw new NodeException(e);
			}
		}

		destroy();
	}

	@Override
	protected void initialize() throws NodeException {
		super.initialize();
		// Both maps are rebuilt on each initialize, so status from an earlier run is dropped.
		nodeStatusMap = new NodeStatusMap(getId());
		heartBeatMap = new NodeStatusMap(getId());
	}

	@Override
	protected void destroy() throws NodeException {
		// The health thread is started only when online, so it is stopped only under the same
		// condition.
		if (online)
			healthChecker.stopThread();
		super.destroy();
	}

	/**
	 * Order matters: the dispatcher must be connected before channels are initialized. The
	 * listener is attached before channels and subscriptions, so the first connect event is seen.
	 * The skeleton comes last because it uses the ready base channel.
	 */
	protected void initializeCommunication() throws CommunicationException {
		logger.debug("Start initialize communication");
		startConnection();
		
		// without a superior channel the superior is reached over the local one
		if (baseCommandChannel.getCommandDispatcher().getSuperiorCommandChannel() == null)
			baseCommandChannel.getCommandDispatcher().setLocalChannelConnectionListener(new SuperiorConnectionListener());
		else
			baseCommandChannel.getCommandDispatcher().setSuperiorChannelConnectionListener(new SuperiorConnectionListener());
		initializeChannels();
		// Subscriptions are made only after every listed channel is initialized.
		baseCommandChannel.regist(subscriptionCommands, this.listener);
		initializeServicesSkeleton();
		logger.info("Initialize communication end!");
	}

	/**
	 * The skeleton sends through the base channel to the target route with the container's
	 * timeout, so target and timeout must be set before this runs.
	 */
	protected void initializeServicesSkeleton() {
		servicesSkeleton.setCommandDispatcher(baseCommandChannel);
		servicesSkeleton.setCommandTimeout(commandTimeout);
		servicesSkeleton.setRoute(target);
		servicesSkeleton.initialize();
	}
	
	/**
	 * initialize() must precede connect(); stopConnection undoes them in reverse.
	 */
	protected void startConnection() throws CommunicationException {
		logger.info("Initialize connection!");
		messageDispatcher.initialize();
		logger.info("Connect connection");
		messageDispatcher.connect();
	}

	/**
	 * The base channel is only logged here; initialize() is called on the listed command channels
	 * first, then on the event channels.
	 */
	protected void initializeChannels() throws CommunicationException {
		logger.info("Start initialize channels!");

		if (logger.isInfoEnabled()) {
			logger.info(StringFormater.format(
					"Initialize command channel '{}'!", new Object[] { baseCommandChannel
							.getChannelName() }));
		}
		for (CommandChannel channel : commandChannels) {
			if (logger.isInfoEnabled()) {
				logger.info(StringFormater.format(
						"Initialize command channel '{}'!", new Object[] { channel
								.getChannelName() }));
			}
			channel.initialize();
		}
		for (EventChannel channel : eventChannels) {
			if (logger.isInfoEnabled()) {
				logger.info(StringFormater.format(
						"Initialize event channel '{}'!", new Object[] { channel
								.getChannelName() }));
			}
			channel.initialize();
		}
		logger.info("Initialize channels success!");
	}

	/**
	 * Undoes initializeCommunication in reverse: skeleton, subscriptions, channels, then the
	 * connection.
	 */
	protected void destroyCommunication() throws CommunicationException {
		logger.info("Start destroy communication");
		destoryServicesSkeleton();
		baseCommandChannel.unregist(subscriptionCommands, listener);
		destroyChannels();
		stopConnection();
		logger.debug("Destroy communication end!");
	}

	protected void destoryServicesSkeleton() {
		servicesSkeleton.destroy();
	}

	protected void stopConnection() throws CommunicationException {
		logger.info("Disconnect connection!");
		messageDispatcher.disconnect();
		logger.info("Destroy connection");
		messageDispatcher.destroy();
	}

	/**
	 * Command channels are destroyed before event channels, each in list order. An exception from
	 * one channel stops the loop and leaves later channels undestroyed.
	 */
	protected void destroyChannels() throws CommunicationException {
		logger.info("Start destroy channels!");
		for (CommandChannel channel : commandChannels) {
			if (logger.isInfoEnabled()) {
				logger.info(StringFormater.format(
						"Destroy command channel '{}'!", new Object[] { channel
								.getChannelName() }));
			}
			channel.destroy();
		}
		for (EventChannel channel : eventChannels) {
			if (logger.isInfoEnabled()) {
				logger.info(StringFormater.format(
						"Destroy event channel '{}'!", new Object[] { channel
								.getChannelName() }));
			}
			channel.destroy();
		}
		logger.info("Destroy channels success!");
	}

	/**
	 * Each component gets its command subscriptions, a fresh status map and the shared context.
	 * start(), startComponent and stopComponent look up these status maps, so this must run first.
	 */
	protected void initializeComponentsEnv() {
		logger.info("Start initialize components env!");
		for (NodeComponentProxy proxy : componentProxies.values()) {
			String[] commands = proxy.getSubscriptionCommands();
			baseCommandChannel.regist(commands, proxy);
			ComponentStatusMap componentStatusMap = new ComponentStatusMap(
					proxy.getId());
			nodeStatusMap.addComponentStatusMap(componentStatusMap);
			proxy.setNodeContext(nodeContext);
		}
		logger.info("Initialize components env end!");
	}

	/**
	 * Only removes subscriptions; the component status maps stay in nodeStatusMap.
	 */
	protected void destroyComponentsEnv() {

		logger.info("Start destroy components!");
		for (NodeComponentProxy proxy : componentProxies.values()) {
			String[] commands = proxy.getSubscriptionCommands();
			baseCommandChannel.unregist(commands, proxy);
		}
		logger.info("Destroy components env end!");
	}

	/**
	 * A component that fails to initialize is logged and skipped; the loop continues with the
	 * rest.
	 */
	public void initializeComponents() {
		logger.info("Start initialize components!");
		for (NodeComponentProxy proxy : componentProxies.values()) {
			try {
				proxy.initialize();
			} catch (ComponentException e) {
				logger.warn(StringFormater.format(
						"Component id={} name={} initialize failed!", new Object[] { proxy
								.getId(), proxy.getName() }), e);
			}
		}
		logger.info("Initialize components end!");
	}

	/**
	 * Each destroy failure is logged so the remaining components are still destroyed.
	 */
	public void destroyComponents() {
		logger.info("Start destroy components!");
		for (NodeComponentProxy proxy : componentProxies.values()) {
			try {
				proxy.destroy();
			} catch (ComponentException e) {
				logger.warn(StringFormater.format(
						"Component id={} name={} destroy failed!", new Object[] { proxy
								.getId(), proxy.getName() }), e);
			}
		}
		logger.info("Destroy components end!");
	}

	/**
	 * The node start flags are set first. Only proxies that report isStartup() are started, and a
	 * component's status is marked started only after proxy.start() returns. A failure is logged
	 * and the next component is still tried.
	 */
	public void start() {
		logger.info("Start components!");
		nodeStatusMap.setStart(true);
		heartBeatMap.setStart(true);
		if (startComponentsReady) {
			for (NodeComponentProxy proxy : componentProxies.values()) {
				try {
					if (proxy.isStartup()) {
						proxy.start();
						ComponentStatusMap componentStatusMap = nodeStatusMap.getComponentStatusMap(proxy.getId());
						componentStatusMap.setStart(true);
					}
				} catch (Exception e) {
					logger.warn(StringFormater.format(
							"Component id={} name={} start failed,Cause {}",
							new Object[] { proxy.getId(), proxy.getName() }), e);
				}
			}
		}
		else {
			logger.error("Some components have exception,no component start!");
		}
		
		// Runs even when no component started, so services registered in the skeleton are still
		// announced.
		registServices2Superior();
		
		logger.info("Start components end!");
	}
	
	/**
	 * Sends node.reg.svcs with the node identity and service names as a one-way command, and only
	 * when the skeleton holds at least one service. A send failure is only logged. The health
	 * thread calls this again after the superior reports a restart.
	 */
	protected void registServices2Superior() {
		try {
			Set<String> services = servicesSkeleton.getServices();
			if (services.size() > 0) {
				NodeKnownImpl nodeKnown = new NodeKnownImpl(this);
				NodeServiceObject nso = new NodeServiceObject(nodeKnown,
						services);
				baseCommandChannel.sendCommand(target,
						"node.reg.svcs", nso);
			}
		} catch (CommunicationException e) {
			logger.warn("Regist services failed!", e);
		}
	}

	/**
	 * Stops every proxy, started or not, and marks each status map stopped only after its stop()
	 * returns. The node flags are cleared after the loop even if some components failed.
	 */
	public void stop() {
		logger.info("Stop components");
		for (NodeComponentProxy proxy : componentProxies.values()) {
			try {
				proxy.stop();
				ComponentStatusMap componentStatusMap = nodeStatusMap.getComponentStatusMap(proxy.getId());
				componentStatusMap.setStart(false);
			} catch (Exception e) {
				logger.warn(StringFormater.format(
						"Component id={} name={} start failed, Cause {}", new Object[] { proxy
								.getId(), proxy.getName(), e.getMessage() }), e);
			}
		}
		nodeStatusMap.setStart(false);
		heartBeatMap.setStart(false);
		logger.info("Stop components complete!");
	}

	/**
	 * The registration list holds a single segment, the System segment built from the registration
	 * file.
	 */
	@Override
	protected List<SegmentConfiguration> getRegistSegmentsConfiguration()
			throws NodeException {

		List<SegmentConfiguration> registSegments = new LinkedList<SegmentConfiguration>();

		SegmentConfiguration system = getRegistRunningEnvSegmentConfigurtion();
		registSegments.add(system);

		return registSegments;
	}

	@SuppressWarnings("unchecked")
	protected SegmentConfiguration getRegistRunningEnvSegmentConfigurtion()
			throws NodeException {
		// The formater is filled by importObjectFromFile and then becomes the segment's
		// configuration object; an XML read failure is wrapped in NodeException.
		DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
		NodeConfigurationFormater formater = new NodeConfigurationFormater();
		documentFormater.setFormater(formater);
		try {
			documentFormater.importObjectFromFile(registFile);
		} catch (XmlAccessException e) {
			throw new NodeException(e);
		}

		SegmentConfigurationImpl system = new SegmentConfigurationImpl();
		// This name is what setSegmentsConfigutaion matches to apply the running-environment
		// settings.
		system.setName("System");
		system.setConfiguration(formater);

		return system;
	}

	@Override
	protected List<SegmentConfiguration> getSegmentsConfiguration() {
		return configurationSegments;
	}

	/**
	 * Every segment named System is applied before the list is stored. If applying one throws,
	 * configurationSegments keeps its previous value.
	 */
	@Override
	protected void setSegmentsConfigutaion(
			List<SegmentConfiguration> segmentsConfiguration)
			throws NodeException {
		for (SegmentConfiguration segment : segmentsConfiguration) {
			if (segment.getName().equals("System")) {
				setRunningEnvSegmentConfigurtion(segment);
			}
		}

		configurationSegments = segmentsConfiguration;
	}

	@SuppressWarnings("unchecked")
	protected void setRunningEnvSegmentConfigurtion(SegmentConfiguration segment)
			throws NodeException {
		// Assumes the System segment's configuration object is a NodeConfigurationFormater, as
		// built by getRegistRunningEnvSegmentConfigurtion.
		NodeConfigurationFormater formater = (NodeConfigurationFormater) segment
				.getConfiguration();

		NodeConfigurationMetadata metadata = formater.getConfiguration();
		// With auto-upgrade on, an upgrade cycle that does not parse as a Quartz cron expression
		// aborts the method, and the keep-alive, counter, time-sync, channel and property settings
		// below are not applied.
		if (metadata.isAutoUpgrade()) {
			try {
				CronExpression upgradeCycleExpression = new CronExpression(
						metadata.getUpgradeCycle());
				healthChecker.setUpgradeCycleExpression(upgradeCycleExpression);
			} catch (ParseException e) {
				logger.warn("Parse upgrade cycle expression failed!", e);
				throw new NodeException(e);
			}
		} else {
			healthChecker.setUpgradeCycleExpression(null);
		}
		// The metadata gives these intervals in seconds; the thread's setters convert them to
		// milliseconds and restart their countdowns.
		healthChecker.setKeepAlive(metadata.getKeepAlive());
		healthChecker.setCounterCycle(metadata.getCounterCycle());
		healthChecker.setTimeSync(metadata.isTimeSync());
		healthChecker.setTimeSyncInterval(metadata.getTimeSyncInterval());
		setEventChannelsConfiguration(metadata.getChannelsMeta());
		setGlobalProperties(metadata.getProperties(), true);
	}

	/**
	 * Metadata naming a channel that this container does not hold is logged at debug level and
	 * skipped.
	 */
	protected void setEventChannelsConfiguration(
			List<CommunicationChannelMetadata> eventChannels) {
		for (CommunicationChannelMetadata metadata : eventChannels) {
			EventChannel channel = findEventChannel(metadata.getName());
			if (channel == null) {
				logger.debug(StringFormater.format(
						"There is no channel named '{}'!", new Object[] { metadata.getName() }));
				continue;
			}
			channel.setChannelMeta(metadata);
		}
	}

	/**
	 * Returns the first channel whose name matches exactly, or null when none does.
	 */
	protected EventChannel findEventChannel(String name) {
		for (EventChannel channel : eventChannels) {
			if (channel.getChannelName().equals(name))
				return channel;
		}
		return null;
	}

	protected void setGlobalProperties(List<GlobalProperty> properties,
			boolean local) {
		globalContext.putAll(properties, local);
	}

	/**
	 * A negative startup decision returns without touching any state. The instance is put into
	 * GlobalSwap under the class name before the environment is set up. initializeEnv sits outside
	 * the try, so if it throws, destroyEnv is not called.
	 */
	public void run() throws NodeException {
		if (startupDecision != null) {
			if (!startupDecision.canStartup())
				return;
		}
		GlobalSwap.put(NodeContainer.class.getName(), this);
		initializeEnv();
		try {
			// A Throwable from runCore is logged and the loop starts another cycle at once, with
			// no delay. An exception from the hooks leaves the loop and goes on to destroyEnv.
			while (!shutdown) {
				beforeRunCore();
				try {
					runCore();
				}
				catch (Throwable t) {
					logger.error("run core failed!", t);
				}
				finally {
					afterRunCore();
				}
			}
		}
		finally {
			try {
				destroyEnv();
			}
			catch (Exception e) {
				logger.warn("destroyEnv failed!", e);
			}
		}
		logger.info("Node container exited!");
	}
	
	/**
	 * Empty hook run before each cycle; an exception from it ends run().
	 */
	protected void beforeRunCore() throws NodeException {
		
	}
	
	/**
	 * Empty hook run after each cycle, even a failed one; an exception from it ends run().
	 */
	protected void afterRunCore() throws NodeException {
		
	}
	
	/**
	 * One cycle: load configuration, initialize and start the components, then block until woken,
	 * then stop and destroy the components. It is woken by shutdown(), or by
	 * SuperiorConnectionListener after a reconnect. In the second case shutdown is still false, so
	 * run() loops and the node reloads configuration and restarts its components.
	 */
	protected void runCore() throws NodeException {
		initializeRunningConfiguration();
		containerInitialized = true;
		initializeComponents();
		start();
		logger.info("node started!");
		AuditRecordHelper.recordNodeStart(nodeContext, true);
		synchronized (this) {
			try {
				// Checking the flag inside the monitor means a shutdown() that came before this
				// point is not missed.
				if (!shutdown)
					this.wait();
			} catch (InterruptedException e) {
				logger.error("Run method wait interrupted!", e);
			}
		}
		// An interrupted wait is only logged and falls through to stopping the components.
		try {
			stop();
			AuditRecordHelper.recordNodeStop(nodeContext, true);
		}
		catch (Exception e) {
			logger.warn("stop failed!", e);
			AuditRecordHelper.recordNodeStop(nodeContext, false);
		}
		try {
			destroyComponents();
		}
		catch (Exception e) {
			logger.warn("destroyComponents failed!", e);
		}
		// Cleared last, so the flag stays true until the components are destroyed.
		containerInitialized = false;
	}

	/**
	 * Synchronized so the flag is set and notify() is sent under the same monitor runCore waits
	 * on.
	 */
	public synchronized void shutdown() {
		shutdown = true;
		this.notify();
	}

	/**
	 * When the superior's stored version differs from the local one, the superior is told the
	 * local id and version through #node.upt.ver, and a failure there is only logged. For example,
	 * a local version 2.1 against a stored 2.0 sends {id, version=2.1}. setConfiguration may then
	 * set reRegist. reRegist is cleared in the finally, so it is dropped even if re-registration
	 * throws.
	 */
	public void initializeRunningConfiguration() throws NodeException {
		logger.info("Initialize running configuration!");
		NodeConfiguration nodeConfiguration = getConfigurationFromSuperior();
		String ver = nodeConfiguration.getVersion();
		if (!getVersion().equals(ver)) {
			try {
				Map<String, String> arg = new HashMap<String, String>();
				arg.put("id", getId());
				arg.put("version", getVersion());
				baseCommandChannel
						.dispatchCommand(
								target,
								"#node.upt.ver",
								(Serializable) arg, commandTimeout);
			} catch (CommunicationException e) {
				logger.warn(e.getMessage(), e);
			}
		}
		setConfiguration(nodeConfiguration);
		if (reRegist) {
			try {
				registConfigurationToSuperior("node.rreg.reg");
			} finally {
				reRegist = false;
			}
		}
		logger.info("Initialize running configuration success!");
	}

	/**
	 * When online, retries node.get.reg once a second until it succeeds. A null reply means the
	 * superior has no stored configuration, so the node registers with node.reg.reg and uses what
	 * it sent. A failure caused by ClassCastException is not retried; it ends the call as a class
	 * conflict. When offline, the registration configuration is used directly.
	 */
	protected NodeConfiguration getConfigurationFromSuperior()
			throws NodeException {
		logger.info("Get configuration from superior!");
		NodeConfiguration nodeConfiguration;
		Serializable ret = null;
		if (online) {
			while (true) {
				try {
					ret = baseCommandChannel.dispatchCommand(target,
							"node.get.reg",
							getSkeleton(), commandTimeout);
					if (ret == null) {
						nodeConfiguration = registConfigurationToSuperior("node.reg.reg");
					} else {
						nodeConfiguration = (NodeConfiguration) ret;
					}
					return nodeConfiguration;
				} catch (CommunicationException e) {
					logger.warn("Get configuration failed! ", e);
					if (ExceptionUtils.causeBy(e, ClassCastException.class))
						throw new NodeException("Class conflict!", e);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						throw new NodeException("Thread interrupted!", e);
					}
				}
			}
		}
		nodeConfiguration = getRegistConfiguration();
		return nodeConfiguration;
	}

	/**
	 * node.rreg.reg sends the node's current configuration; any other command sends the
	 * registration configuration. Communication failures are retried once a second without limit.
	 * A non-null reply is taken as an Exception and thrown wrapped in NodeException, which the
	 * catch below does not intercept, so it leaves the loop. The configuration that was sent is
	 * returned.
	 */
	protected NodeConfiguration registConfigurationToSuperior(String command)
			throws NodeException {
		logger.info("Regist configuration to superior!");
		NodeConfiguration nodeConfiguration;
		Serializable ret = null;

		if (command.equals("node.rreg.reg")) {
			nodeConfiguration = getConfiguration();
		} else {
			nodeConfiguration = getRegistConfiguration();
		}

		while (true) {
			try {
				ret = baseCommandChannel.dispatchCommand(target, command,
						nodeConfiguration, commandTimeout);
				if (ret != null)
					throw new NodeException((Exception) ret);
				break;
			} catch (CommunicationException e) {
				logger.warn("Regist configuration failed!", e);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					throw new NodeException("Thread interrupted!", e);
				}
			}
		}
		return nodeConfiguration;
	}

	/**
	 * An unknown id throws IllegalArgumentException, and an already started component is left
	 * alone. On success any stored exception is cleared; on failure the exception is stored in the
	 * status map and rethrown.
	 */
	protected void startComponent(String componentId) throws NodeException {
		NodeComponentProxy proxy = componentProxies.get(componentId);
		if (proxy == null)
			throw new IllegalArgumentException(StringFormater.format(
					"Invalid commponent id '{}'!", new Object[] { componentId }));

		ComponentStatusMap componentStatusMap = nodeStatusMap
				.getComponentStatusMap(componentId);
		if (componentStatusMap.isStart())
			return;

		try {
			proxy.start();
			componentStatusMap.setStart(true);
			componentStatusMap.setException(null);
		} catch (NodeException e) {
			logger.warn(StringFormater.format(
					"Start component '{}' failed!", new Object[] { componentId }), e);
			componentStatusMap.setException(e);
			throw e;
		}
	}

	/**
	 * Mirrors startComponent, except a stop failure is rethrown without being recorded in the
	 * status map.
	 */
	protected void stopComponent(String componentId) throws NodeException {
		NodeComponentProxy proxy = componentProxies.get(componentId);
		if (proxy == null)
			throw new IllegalArgumentException(StringFormater.format(
					"Invalid commponent id '{}'!", new Object[] { componentId }));

		ComponentStatusMap componentStatusMap = nodeStatusMap
				.getComponentStatusMap(componentId);
		if (!componentStatusMap.isStart())
			return;

		try {
			proxy.stop();
			componentStatusMap.setStart(false);
		} catch (NodeException e) {
			logger.warn(StringFormater.format(
					"Stop component '{}' failed!", new Object[] { componentId }), e);
			throw e;
		}
	}

	/**
	 * An unknown id throws IllegalArgumentException; a ComponentException from the proxy is logged
	 * and rethrown unchanged.
	 */
	protected ComponentConfiguration getComponentConfiguration(
			String componentId) throws ComponentException {
		NodeComponentProxy proxy = componentProxies.get(componentId);
		if (proxy == null)
			throw new IllegalArgumentException(StringFormater.format(
					"Invalid commponent id '{}'!", new Object[] { componentId }));
		try {
			return proxy.getConfiguration();
		} catch (ComponentException e) {
			logger.warn(StringFormater.format(
					"Get component '{}' configuration failed!", new Object[] { componentId }), e);
			throw e;
		}
	}

	/**
	 * Synchronized, like the other public entry points that change node state. A pending reRegist
	 * is never reset here; flows are compared with the skeleton's only while the flag is still
	 * false.
	 */
	@Override
	public synchronized void setConfiguration(NodeConfiguration configuration)
			throws NodeException {
		super.setConfiguration(configuration);
		if (!reRegist) {
			if (isNodeFlowsChanged(configuration.getFlows()))
				reRegist = true;
		}
	}

	/**
	 * A null map is ignored. configuredComponents is a set, so duplicate ids count once. For
	 * example, with proxies A, B and C and configuration for A, B and an unknown X: X sets
	 * reRegist, 2 < 3 sets it again, and C falls back to its registration configuration. A proxy
	 * that rejects its configuration gets the exception in its status map and blocks all component
	 * starts.
	 */
	@Override
	protected void setComponentsConfiguration(
			Map<String, ComponentConfiguration> componentsConfiguration)
			throws NodeException {
		if (componentsConfiguration == null)
			return;
		Set<String> configuredComponents = new HashSet<String>();
		for (ComponentConfiguration componentConfiguration : componentsConfiguration
				.values()) {
			NodeComponentProxy proxy = componentProxies
					.get(componentConfiguration.getId());
			if (proxy == null) {
				if (logger.isInfoEnabled()) {
					logger.info(StringFormater.format(
							"There is no component id='{}'",
							new Object[] { componentConfiguration.getId() }));
				}
				reRegist = true;
				continue;
			}
			configuredComponents.add(proxy.getId());
			try {
				proxy.setConfiguration(componentConfiguration);
			} catch (Exception e) {
				logger.error(StringFormater.format(
						"Component '{}' set configuratioin failed!",
						new Object[] { componentConfiguration.getId() }));
				ComponentStatusMap componentStatusMap = nodeStatusMap
						.getComponentStatusMap(proxy.getId());
				componentStatusMap.setException(e);
				startComponentsReady = false;
			}
		}
		if (configuredComponents.size() < componentProxies.size()) {
			reRegist = true;
			setResidualComponents(configuredComponents);
		}
	}

	/**
	 * Unconfigured components fall back to their own registration configuration, and failures are
	 * handled as in setComponentsConfiguration.
	 */
	protected void setResidualComponents(Set<String> configuredComponents) {
		for (NodeComponentProxy proxy : componentProxies.values()) {
			if (configuredComponents.contains(proxy.getId()))
				continue;
			try {
				proxy.setConfiguration(proxy.getRegistConfiguration());
			} catch (Exception e) {
				logger.error(StringFormater.format(
						"Component '{}' set configuratioin failed!", new Object[] { proxy
								.getId() }));
				ComponentStatusMap componentStatusMap = nodeStatusMap
						.getComponentStatusMap(proxy.getId());
				componentStatusMap.setException(e);
				startComponentsReady = false;
			}
		}
	}

	/**
	 * An unknown id throws IllegalArgumentException. A ComponentException from the proxy is
	 * rethrown unchanged, and any other exception is wrapped in one, so callers see only
	 * ComponentException.
	 */
	protected void setComponentConfiguration(
			ComponentConfiguration componentConfiguration)
			throws ComponentException {
		NodeComponentProxy proxy = componentProxies.get(componentConfiguration
				.getId());
		if (proxy == null)
			throw new IllegalArgumentException(StringFormater.format(
					"Invalid commponent id '{}'!", new Object[] { componentConfiguration
							.getId() }));
		try {
			proxy.setConfiguration(componentConfiguration);
		} catch (ComponentException e) {
			logger.error(StringFormater.format(
					"Set component '{}' configuration failed!",
					new Object[] { componentConfiguration.getId() }), e);
			throw e;
		} catch (Exception e) {
			logger.error(StringFormater.format(
					"Set component '{}' configuration failed!",
					new Object[] { componentConfiguration.getId() }), e);
			throw new ComponentException(e);
		}

	}

	/**
	 * A different flow count, a flow name the skeleton lacks, or any difference in the step trees
	 * counts as a change. Steps are compared by position, so the same steps in another order also
	 * count as changed. Flows are matched by name, so flow order does not matter.
	 */
	protected boolean isNodeFlowsChanged(List<FlowConfiguration> flows) {
		if (flows.size() != skeleton.getFlows().size())
			return true;
		for (FlowConfiguration flow : flows) {
			FlowConfiguration dstFlow = findFlowConfiguration(flow.getName());
			// a flow unknown to the skeleton counts as a change
			if (dstFlow == null)
				return true;
			List<ComponentStepEntry> srcSteps = flow.getNextComponentSteps();
			List<ComponentStepEntry> dstSteps = dstFlow
					.getNextComponentSteps();
			if (srcSteps.size() != dstSteps.size()) {
				return true;
			}
			for (int i = 0; i < srcSteps.size(); i++) {
				ComponentStepEntry srcEntry = srcSteps.get(i);
				ComponentStepEntry dstEntry = dstSteps.get(i);
				if (!isStepEntryEqual(srcEntry, dstEntry))
					return true;
			}
		}
		return false;
	}

	protected FlowConfiguration findFlowConfiguration(String name) {
		for (FlowConfiguration flow : skeleton.getFlows()) {
			if (flow.getName().equals(name))
				return flow;
		}
		return null;
	}

	/**
	 * Compares name and component id, then recurses into the child steps in order. Equal only when
	 * the whole subtrees match node for node; the recursion depth equals the depth of the step
	 * tree.
	 */
	protected boolean isStepEntryEqual(ComponentStepEntry srcEntry,
			ComponentStepEntry dstEntry) {
		if (!srcEntry.getName().equals(dstEntry.getName()))
			return false;
		if (!srcEntry.getComponentId().equals(dstEntry.getComponentId()))
			return false;
		List<ComponentStepEntry> srcSteps = srcEntry.getNextComponentSteps();
		List<ComponentStepEntry> dstSteps = dstEntry.getNextComponentSteps();
		if (srcSteps.size() != dstSteps.size())
			return false;
		for (int i = 0; i < srcSteps.size(); i++) {
			ComponentStepEntry srcStep = srcSteps.get(i);
			ComponentStepEntry dstStep = dstSteps.get(i);
			if (!isStepEntryEqual(srcStep, dstStep))
				return false;
		}
		return true;
	}

	/**
	 * The port arrives as a String and is parsed; a missing or non-numeric port fails at once. A
	 * debug zip of the node's files with the given extensions under home is uploaded over FTP into
	 * the remote directory "." and then deleted locally. Returns the file name on success, null
	 * when the upload reports failure, and wraps any exception in NodeException.
	 */
	public synchronized String getSystemLog(HashMap<String, Object> args)
			throws NodeException {
		try {
			int port = Integer.parseInt((String) args.get("port"));
			String host = (String) args.get("host");
			String user = (String) args.get("user");
			String password = (String) args.get("password");
			String home = (String) args.get("home");
			String encoding = (String) args.get("encoding");
			@SuppressWarnings("unchecked")
			List<String> exts = (List<String>) args.get("exts");

			File file = DebugZipUtil.createDebugZip(getId(), home, exts);
			String fileName = file.getName();

			boolean result = FtpUploadUtil.uploadFile(host, port, user,
					password, encoding, ".", fileName, new FileInputStream(file));
			FileUtils.deleteQuietly(file);
			if (!result)
				return null;
			else
				return fileName;
		} catch (Exception e) {
			logger.warn("Get system log failed!", e);
			throw new NodeException(e);
		}
	}

	/**
	 * Asks the superior for a patch matching this node's version and type; a null reply means
	 * there is none and nothing happens. When the reply's FTP parameters lead to a successful
	 * download, the node waits one second, records an upgrade audit and ends the process with
	 * status 1. A communication failure is only logged.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void upgradePatch() throws NodeException {
		try {
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("version", getVersion());
			arg.put("type", getType());
			Serializable ret = baseCommandChannel
					.dispatchCommand(
							target,
							"node.query.patch",
							(Serializable) arg, commandTimeout);
			if (ret != null) {
				Map<String, String> args = (HashMap<String, String>) ret;
				if (downloadPatch(args)) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					AuditRecordHelper.recordNodeUpgrade(nodeContext, true);
					logger.info("Node restart now!");
					System.exit(1);
				}
			}
		} catch (CommunicationException e) {
			logger.warn("Query Patch failed!", e);
		}
	}

	/**
	 * The port is parsed from the reply before anything else, so a missing port throws
	 * NumberFormatException. The nodepatch directory under the install directory is created if
	 * needed. The result is what FtpUploadUtil.downFile reports for fetching the patch file from
	 * home into that directory.
	 */
	protected boolean downloadPatch(Map<String, String> args)
			throws NodeException {
		int port = Integer.parseInt(args.get("port"));
		String host = args.get("host");
		String user = args.get("user");
		String password = args.get("password");
		String home = args.get("home");
		String patch = args.get("patch");
		String encoding = args.get("encoding");
		try {
			FileUtils.forceMkdir(new File(SystemDefinition.DEFAULT_INSTALL_DIR,
					"nodepatch"));
		} catch (IOException e) {
			logger.warn("Create directory failed!", e);
			throw new NodeException(e);
		}
		String patchDir = new File(SystemDefinition.DEFAULT_INSTALL_DIR,
				"nodepatch").getAbsolutePath();
		return FtpUploadUtil.downFile(host, port, user, password, encoding,
				home, patch, patchDir);
	}

	/**
	 * Listeners are held in a HashSet, so adding an equal listener twice keeps one copy.
	 */
	public void addSuperiorConnectionListener(ConnectionListener listener) {
		Validate.notNull(listener, "listener is null!");
		superiorConnectionListeners.add(listener);
	}
	
	public void removeSuperiorConnectionListener(ConnectionListener listener) {
		Validate.notNull(listener, "listener is null!");
		superiorConnectionListeners.remove(listener);
	}

	// setter and getter

	public void setSuperiorConnectionListeners(
			Set<ConnectionListener> superiorConnectionListeners) {
		// A null argument leaves the current set in place.
		if (superiorConnectionListeners != null)
			this.superiorConnectionListeners = superiorConnectionListeners;
	}

	public long getCommandTimeout() {
		return commandTimeout;
	}

	public void setCommandTimeout(long commandTimeout) {
		Validate.isTrue(commandTimeout > 0, "commandTimeout is less than 1!");
		this.commandTimeout = commandTimeout;
	}

	public boolean isContainerInitialized() {
		return containerInitialized;
	}

	public List<CommandChannel> getCommandChannels() {
		return commandChannels;
	}

	public void setCommandChannels(List<CommandChannel> commandChannels) {
		Validate.notEmpty(commandChannels, "commandChannels is emtpy!");
		this.commandChannels = commandChannels;
	}

	public List<EventChannel> getEventChannels() {
		return eventChannels;
	}

	public void setEventChannels(List<EventChannel> eventChannels) {
		Validate.notEmpty(eventChannels, "eventChannels is emtpy!");
		this.eventChannels = eventChannels;
	}

	public CommandChannel getBaseCommandChannel() {
		return baseCommandChannel;
	}

	public void setBaseCommandChannel(CommandChannel baseCommandChannel) {
		Validate.notNull(baseCommandChannel, "baseCommandChannel is null!");
		this.baseCommandChannel = baseCommandChannel;
	}

	public CommandChannel getKeepAliveChannel() {
		return keepAliveChannel;
	}

	public void setKeepAliveChannel(CommandChannel keepAliveChannel) {
		Validate.notNull(keepAliveChannel, "keepAliveChannel is null!");
		this.keepAliveChannel = keepAliveChannel;
	}

	public EventChannel getAuditChannel() {
		return auditChannel;
	}

	public void setAuditChannel(EventChannel auditChannel) {
		Validate.notNull(auditChannel, "auditChannel is null!");
		this.auditChannel = auditChannel;
	}

	public String getRegistFile() {
		return registFile;
	}

	public void setRegistFile(String registFile) {
		Validate.notEmpty(registFile, "registFile is empty!");
		this.registFile = registFile;
	}

	public MessageDispatcher getMessageDispatcher() {
		return messageDispatcher;
	}

	public void setMessageDispatcher(MessageDispatcher messageDispatcher) {
		Validate.notNull(messageDispatcher, "messageDispatcher is null!");
		this.messageDispatcher = messageDispatcher;
	}

	/**
	 * Wraps the single superior name in the route array that all sends use.
	 */
	public void setTarget(String target) {
		Validate.notEmpty(target, "target is empty!");
		this.target = new String[] {target};
	}
	
	public String getTarget() {
		if (target != null)
			return target[0];
		else
			return null;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	/**
	 * Applies the time service's current offset to the given time.
	 */
	public long adjustTime(long time) {
		return timeService.adjust(time);
	}

	public long getNodeTime() {
		return timeService.getNodeTime();
	}

	public StartupDecision getStartupDecision() {
		return startupDecision;
	}

	public void setStartupDecision(StartupDecision startupDecision) {
		this.startupDecision = startupDecision;
	}

	/**
	 * Replaces the context's affix map outright rather than merging into it.
	 */
	public void setContextAffixes(Map<String, Object> affixes) {
		Validate.notNull(affixes, "affixes is null!");
		nodeContext.setAffixes(affixes);
	}
	
	/**
	 * Properties set through this method are always stored as local.
	 */
	public void setGlobalProperties(List<GlobalProperty> properties) {
		Validate.notNull(properties, "properties is null!");
		globalContext.putAll(properties, true);
	}
	
	/**
	 * Given in seconds; the thread rejects values below one and stores milliseconds.
	 */
	public void setCommunicationBreakTimeout(int communicationBreakTimeout) {
		healthChecker.setCommunicationBreakTimeout(communicationBreakTimeout);
	}
	
	// inner class
	class InnerNodeContext implements NodeContext {

		/**
		 * Replaced wholesale by setAffixes; getAffix returns null for unknown names.
		 */
		protected Map<String, Object> affixes = new HashMap<String, Object>();

		public long adjustTime(long currentTime) {
			return timeService.adjust(currentTime);
		}

		public AuditRecord createConfigAuditRecord() {
			return AuditRecordHelper.createConfigAuditRecord(this);
		}

		public AuditRecord createSystemAuditRecord() {
			return AuditRecordHelper.createSystemAuditRecord(this);
		}

		public Object getAffix(String name) {
			return affixes.get(name);
		}

		public CommandDispatcher getBaseCommandDispatcher() {
			return baseCommandChannel;
		}

		/**
		 * Returns the first command channel with this exact name, or null; the base channel is not
		 * searched unless it is also in commandChannels.
		 */
		public CommandDispatcher getCommandDispatcher(String name) {
			for (CommandChannel commandChannel : commandChannels) {
				if (commandChannel.getChannelName().equals(name))
					return commandChannel;
			}
			return null;
		}

		public long getCommandTimeout() {
			return commandTimeout;
		}

		/**
		 * Returns null both for an unknown id and for whatever the proxy itself returns.
		 */
		public NodeComponent getComponent(String componentId) {
			NodeComponentProxy proxy = componentProxies.get(componentId);
			if (proxy == null)
				return null;
			return proxy.getComponent();
		}

		public ComponentStatusMap getComponentStatusMap(String componentId) {
			return nodeStatusMap.getComponentStatusMap(componentId);
		}

		public EventDispatcher getEventDispatcher(String name) {
			for (EventChannel eventChannel : eventChannels) {
				if (eventChannel.getChannelName().equals(name))
					return eventChannel;
			}
			return null;
		}

		public Object getGlobalProperty(String name) {
			return globalContext.getPropertyValue(name);
		}

		/**
		 * Creates and stores an entry on first use, so the next heartbeat carries data for any
		 * component that asks.
		 */
		public ComponentStatusMap getHeartBeatStatusMap(String componentId) {
			ComponentStatusMap statusMap = heartBeatMap
					.getComponentStatusMap(componentId);
			if (statusMap == null) {
				statusMap = new ComponentStatusMap(componentId);
				heartBeatMap.addComponentStatusMap(statusMap);
			}
			return statusMap;
		}

		public String getId() {
			return NodeContainer.this.getId();
		}

		public IpAddress getIp() {
			return NodeContainer.this.getIp();
		}

		public String getName() {
			return NodeContainer.this.getName();
		}

		/**
		 * Requires setTarget to have run, since target is read directly.
		 */
		public String getSuperior() {
			return target[0];
		}

		/**
		 * Returns the time service's node time, the same value the container's getNodeTime gives.
		 */
		public long getSuperiorTime() {
			return timeService.getNodeTime();
		}

		public String getType() {
			return NodeContainer.this.getType();
		}

		public String getVersion() {
			return NodeContainer.this.getVersion();
		}

		public boolean isAutonomy() {
			return NodeContainer.this.isAutonomy();
		}

		public void setAffixes(Map<String, Object> affixes) {
			this.affixes = affixes;
		}

		/**
		 * Does nothing when offline. An autonomous node sends to the destination "." and any other
		 * node sends to its superior. A send failure is only logged.
		 */
		public void sendAuditRecord(AuditRecord auditRecord) {
			if (!online)
				return;
			try {
				if (isAutonomy())
					auditChannel.send(".", auditRecord.toMap());
				else
					auditChannel.send(target[0], auditRecord.toMap());
			} catch (CommunicationException e) {
				logger.error("Send audit record failed!", e);
			}
		}

		/**
		 * These subscription calls do nothing when offline, so components can call them whatever
		 * the mode.
		 */
		public void regist(String command, CommandListener listener) {
			if (!online)
				return;
			baseCommandChannel.regist(command, listener);
		}

		public void regist(String[] commands, CommandListener listener) {
			if (!online)
				return;
			baseCommandChannel.regist(commands, listener);
		}

		public void unregist(String command, CommandListener listener) {
			if (!online)
				return;
			baseCommandChannel.unregist(command, listener);
		}

		public void unregist(String[] commands, CommandListener listener) {
			if (!online)
				return;
			baseCommandChannel.unregist(commands, listener);
		}

		/**
		 * Services registered here are announced to the superior by registServices2Superior.
		 */
		public void registService(Class<?> serviceInterface,
				Object serviceSupplier) {
			servicesSkeleton.registService(serviceInterface, serviceSupplier);
		}

		public Object unregistService(Class<?> serviceInterface) {
			return servicesSkeleton.unregistService(serviceInterface);
		}

		public Object getService(Class<?> serviceInterface) {
			return servicesSkeleton.getService(serviceInterface);
		}

		public Set<String> getServices() {
			return servicesSkeleton.getServices();
		}

	}

	// inner class
	class InnerCommandListener implements CommandListener {

		/**
		 * Maps each subscribed command name to one container action; an unknown name returns null.
		 * node.rst.node ends the process with status 1, and $node.exit.node uses the Integer
		 * payload as the exit status. A NodeException becomes a NodeRuntimeException that carries
		 * its cause, or the exception itself when there is none; runtime exceptions pass through
		 * unchanged.
		 */
		@SuppressWarnings("unchecked")
		public Serializable onCommand(String command, Serializable obj,
				String[] route, CommandHandle handle) {
			try {
				if (command.equals("node.start.comp")) {
					startComponent((String) obj);
					return null;
				} else if (command
						.equals("node.stop.comp")) {
					stopComponent((String) obj);
					return null;
				} else if (command
						.equals("node.get.cnf")) {
					return getConfiguration();
				} else if (command
						.equals("node.set.cnf")) {
					setConfiguration((NodeConfiguration) obj);
					return null;
				} else if (command
						.equals("node.get.scnf")) {
					return getSelfConfiguration();
				} else if (command
						.equals("node.set.scnf")) {
					setSelfConfiguration((NodeConfiguration) obj);
					return null;
				} else if (command
						.equals("comp.get.cnf")) {
					return getComponentConfiguration((String) obj);
				} else if (command
						.equals("comp.set.cnf")) {
					setComponentConfiguration((ComponentConfiguration) obj);
					return null;
				} else if (command
						.equals("node.get.sta")) {
					return nodeStatusMap;
				} else if (command
						.equals("node.set.gp")) {
					setGlobalProperties((List<GlobalProperty>) obj, false);
					return null;
				} else if (command
						.equals("superior.nty.ol")) {
					healthChecker.setSuperiorRestarted();
					return null;
				} else if (command.equals("node.get.syslog")) {
					return getSystemLog((HashMap<String, Object>) obj);
				} else if (command.equals("node.upg.node")) {
					upgradePatch();
					return null;
				}
				else if (command.equals("node.rst.node")) {
					System.exit(1);
					return null;
				}
				else if (command.equals("$node.exit.node")) {
					int exitCode = (Integer ) obj;
					System.exit(exitCode);
				}
				return null;
			} catch (RuntimeException e) {
				throw e;
			} catch (NodeException e) {
				if (e.getCause() != null)
					throw new NodeRuntimeException(e.getMessage(), e.getCause());
				else
					throw new NodeRuntimeException(e.getMessage(), e);
			}
		}

	};

	/**
	 * Reports only real state changes: a repeat of the current state returns at once without
	 * telling any listener. The first successful connect just clears first. Each later success
	 * notifies the container monitor so runCore ends its wait.
	 */
	class SuperiorConnectionListener implements ConnectionListener {

		/**
		 * True until the first successful connect. From then on, every move to connected counts as
		 * a reconnect.
		 */
		private boolean first = true;
		/**
		 * Starts as disconnected, so an initial failure report is dropped before reaching
		 * listeners.
		 */
		private boolean status = false;

		public void onConnect(boolean success) {
			if (status == success)
				return;

			if (success) {
				status = success;

				// a reconnect wakes runCore so the node restarts its run cycle
				if (!first) {
					synchronized (NodeContainer.this) {
						NodeContainer.this.notify();
					}
				} else {
					first = false;
				}

			} else {
				status = success;
			}

			// A throwing listener is logged so the remaining listeners are still notified.
			for (ConnectionListener listener : superiorConnectionListeners) {
				try {
					listener.onConnect(success);
				} catch (Throwable t) {
					logger.warn(t.getMessage(), t);
				}
			}
		}
	}
	/**
	 * One background loop that wakes every TICKER milliseconds and drives several countdowns in
	 * milliseconds: keep-alive, status reset, time sync, scheduled upgrade and delayed service
	 * re-registration. The countdown fields are written both by this thread and by configuration
	 * calls from other threads.
	 */
	class HealthCheckThread extends Thread {

		/**
		 * Tick length in milliseconds, subtracted from every countdown on each pass.
		 */
		public long TICKER = 1000;
		/**
		 * Held in milliseconds; setKeepAlive takes seconds.
		 */
		protected int keepAlive = 5000;
		protected int keepAliveCounter = keepAlive;
		/**
		 * Restarted after each successful heartbeat, so its time is the time since the last
		 * success.
		 */
		protected StopWatch commBreakCounter = new StopWatch();
		/**
		 * In milliseconds, one hour by default. A failed heartbeat after a longer break ends the
		 * process.
		 */
		private int communicationBreakTimeout = 3600*1000;
		/**
		 * A value of zero or below turns off the periodic reset of nodeStatusMap.
		 */
		protected int counterCycle = 3600 * 1000;
		protected int counterCycleCounter = counterCycle;
		protected boolean timeSync = false;
		protected int timeSyncInterval = 3600 * 1000;
		protected int timeSyncCounter = timeSyncInterval;
		protected CronExpression upgradeCycleExpression;
		/**
		 * Zero means the next upgrade time has not been computed yet for the current expression.
		 */
		protected long nextUpgradeTime = 0;
		/**
		 * Set by the superior restart notice; together with randomWaitTime it schedules one
		 * service re-registration.
		 */
		protected boolean superiorRestarted = false;
		protected long randomWaitTime = 0;
		protected boolean running = true;

		HealthCheckThread() {
			setName("HealthChecker");
		}

		public void run() {

			try {
				while (running) {

					// Waits on the thread's own monitor so stopThread's notify ends the wait at
					// once; an interrupt is ignored.
					synchronized (this) {
						try {
							wait(TICKER);
						} catch (InterruptedException e) {

						}
					}

					// Re-checked after waking so a stop request does not run one more round of
					// checks.
					if (!running)
						return;

					onKeepAlive(TICKER);
					onRestStatus(TICKER);
					if (timeSync)
						onSyncTime(TICKER);

					if (upgradeCycleExpression != null) {
						onUpgrade(TICKER);
					}
					onRegistServices2Superior(TICKER);
				}
			}
			finally {
				logger.info("HealthCheckThread exited!");
			}

		}

		/**
		 * With keepAlive 5000 and ticker 1000 the counter goes 4000, 3000, 2000, 1000, 0, so the
		 * fifth tick sends a heartbeat and refills it to 5000.
		 */
		protected void onKeepAlive(long ticker) {
			keepAliveCounter -= ticker;
			if (keepAliveCounter < 1) {
				sendKeepAliveSignal();
				keepAliveCounter = keepAlive;
			}
		}

		/**
		 * Metrics are filled into heartBeatMap just before sending. On failure the break time is
		 * checked, and once it exceeds communicationBreakTimeout the process exits with status 1.
		 */
		protected void sendKeepAliveSignal() {
			try {
				fillHeatbeat();
				keepAliveChannel.sendCommand(target,
						MessageDefinition.MSG_NODE_KEEP_ALIVE, heartBeatMap);
				commBreakCounter.reset();
				commBreakCounter.start();
			} catch (CommunicationException e) {
				logger.warn("Send keep alive signal failed!"
						+ " Because "
						+ e.getMessage());
				
				long cb = commBreakCounter.getTime();
				if (cb > communicationBreakTimeout)
					System.exit(1);
			}
		}

		/**
		 * CPU, memory and the 1, 5 and 15 minute load averages go into the heartbeat map. Only an
		 * Auditor-type node adds storage figures. Any Throwable is logged, so the heartbeat is
		 * still sent with whatever was filled.
		 */
		protected void fillHeatbeat() {
			try {
				heartBeatMap.put(StatusDefinition.CPU_USAGE,sysinfo.getCpuPerc());
				heartBeatMap.put(StatusDefinition.MEM_USAGE, sysinfo.getMemPerc());
				double[] loadAverage = sysinfo.getLoadAverage();
				heartBeatMap.put(StatusDefinition.LOAD_AVERAGE_1, loadAverage[0]);
				heartBeatMap.put(StatusDefinition.LOAD_AVERAGE_5, loadAverage[1]);
				heartBeatMap.put(StatusDefinition.LOAD_AVERAGE_15, loadAverage[2]);
				String type = NodeContainer.this.getType();
				// filled storage usage
				if (type.equalsIgnoreCase("Auditor")) {
					String datahome = System.getProperty("DataHome");
					if (datahome != null) {
						String temp = sysinfo.getDiskLocation();
						// The disk location is changed only when the DataHome system property is
						// set and differs from the current location.
						if (!datahome.equalsIgnoreCase(temp)) {
							sysinfo.setLocation(datahome);
						}
					}
					FileSystemUsage usage = sysinfo.getDiskInfo();
					if (usage != null) {
						// Used storage is computed as total minus free.
						heartBeatMap.put(StatusDefinition.STORAGE_USAGE,
								usage.getTotal() - usage.getFree());
						heartBeatMap.put(StatusDefinition.STORAGE_AVALIABLE,
								usage.getAvail());
					}
				}
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}

		}

		/**
		 * The countdown always decreases, but nodeStatusMap is reset only while counterCycle is
		 * positive; setCounterCycle(0) disables the reset.
		 */
		protected void onRestStatus(long ticker) {
			counterCycleCounter -= ticker;
			if (counterCycle > 0) {
				if (counterCycleCounter < 1) {
					resetStatus();
					counterCycleCounter = counterCycle;
				}
			}
		}

		protected void resetStatus() {
			nodeStatusMap.reset();
		}

		/**
		 * The same countdown pattern as keep-alive; it runs only while timeSync is on.
		 */
		protected void onSyncTime(long ticker) {
			timeSyncCounter -= ticker;
			if (timeSyncCounter < 1) {
				sendTimeSync();
				timeSyncCounter = timeSyncInterval;
			}
		}

		/**
		 * The superior's reply to node.syn.tm is cast to Long and fed to the time service. Any
		 * failure, including a wrong reply type, is only logged.
		 */
		protected void sendTimeSync() {
			try {
				Long time = (Long) baseCommandChannel.dispatchCommand(target,
						"node.syn.tm", null, commandTimeout);
				timeService.revise(time);
			} catch (Exception e) {
				logger.warn("Send time synchronization failed!", e);
			}
		}

		/**
		 * The field is copied to a local so a concurrent setUpgradeCycleExpression cannot swap it
		 * mid-call. When the due time passes, the next time is computed after the attempt; an
		 * upgrade that ends the process never gets that far.
		 */
		protected void onUpgrade(long ticker) {
			CronExpression upgradeCycleExpression = this.upgradeCycleExpression;
			if (upgradeCycleExpression == null)
				return;
			if (nextUpgradeTime == 0) {
				nextUpgradeTime = nextUpgradeTime(upgradeCycleExpression);
			}
			if (System.currentTimeMillis() >= nextUpgradeTime) {
				System.gc();
				try {
					upgradePatch();
				} catch (Throwable e) {
					logger.warn("Scheduled upgrade failed!", e);
				}

				nextUpgradeTime = nextUpgradeTime(upgradeCycleExpression);
			}
		}

		/** An expression without a future firing never upgrades. */
		protected long nextUpgradeTime(CronExpression upgradeCycleExpression) {
			Date next = upgradeCycleExpression.getNextValidTimeAfter(new Date());
			return next == null ? Long.MAX_VALUE : next.getTime();
		}

		/**
		 * Counts down the random delay set by setSuperiorRestarted, then registers services once
		 * and clears the flag.
		 */
		protected void onRegistServices2Superior(long ticker) {
			if (superiorRestarted) {
				randomWaitTime -= ticker;
				if (randomWaitTime <= 0) {
					superiorRestarted = false;
					registServices2Superior();
				}
			}
		}

		
		/**
		 * Converts seconds to milliseconds and refills the countdown, so setKeepAlive(10) gives a
		 * heartbeat every 10 ticks starting from now.
		 */
		public void setKeepAlive(int keepAlive) {
			this.keepAlive = keepAlive*1000;
			keepAliveCounter = this.keepAlive;
		}

		/**
		 * Same seconds-to-milliseconds conversion; the countdown restarts from the new value.
		 */
		public void setCounterCycle(int counterCycle) {
			this.counterCycle = counterCycle * 1000;
			this.counterCycleCounter = this.counterCycle;
		}

		public void setTimeSync(boolean timeSync) {
			this.timeSync = timeSync;
		}

		public void setTimeSyncInterval(int timeSyncInterval) {
			this.timeSyncInterval = timeSyncInterval * 1000;
			this.timeSyncCounter = this.timeSyncInterval;
		}

		public void setCommunicationBreakTimeout(
				int communicationBreakTimeout) {
			Validate.isTrue(communicationBreakTimeout > 0, "communicationBreakTimeout less than 1");
			this.communicationBreakTimeout = communicationBreakTimeout * 1000;
		}

		/**
		 * Resetting nextUpgradeTime makes the next tick compute the due time from the new
		 * expression, or skip upgrades when it is null.
		 */
		public void setUpgradeCycleExpression(
				CronExpression upgradeCycleExpression) {
			this.upgradeCycleExpression = upgradeCycleExpression;
			this.nextUpgradeTime = 0;
		}

		public void setSuperiorRestarted() {
			// For example, a clock value ending in 7 gives 7 % 5 = 2, so 2000 ms, and
			// re-registration fires on the second tick.
			superiorRestarted = true;
			// spread the re-registration over 0-4 seconds
			randomWaitTime = (System.currentTimeMillis() % 5) * 1000;
		}

		/**
		 * Synchronized so notify() can wake the wait in run(); a second call does nothing.
		 */
		public synchronized void stopThread() {
			if (!running)
				return;
			running = false;
			this.notify();
		}
	}
	
	
	/**
	 * Configures log4j from log.property in the working directory. A first argument starting with
	 * classpath: loads that Spring XML from the classpath, any other argument is read as a file
	 * path, and with no argument di_node.xml is loaded from the classpath. The bean named node
	 * must be a NodeContainer. Any exception exits with -1; a normal return from run() exits with
	 * 0, which also ends any thread still running.
	 */
	public static void main(String args[]) {

		PropertyConfigurator.configure("log.property");
		try {
			ApplicationContext ctx;
			if (args.length > 0) {
				if (args[0].startsWith("classpath:")) {
					ctx = new ClassPathXmlApplicationContext(args[0]
							.substring("classpath:".length()));
				} else {
					ctx = new FileSystemXmlApplicationContext(args[0]);
				}
			}

			else {
				ctx = new ClassPathXmlApplicationContext("di_node.xml");
			}
			NodeContainer container = (NodeContainer) ctx.getBean("node");
			container.run();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
		System.exit(0);
	}

}
