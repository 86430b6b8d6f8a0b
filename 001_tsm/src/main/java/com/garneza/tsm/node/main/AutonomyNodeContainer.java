/*
 * Runs a node that keeps its configuration in a database through NodeManager and can work below a
 * superior node. The hasSuperior flag decides whether the superior-channel listener, the
 * subscriptions, the service skeletons, the keep-alive and the periodic re-registration are set
 * up. Without a superior, the running configuration is read locally with the depth and node types
 * that configurationHelper supplies. The replacement health-check thread adds a configuration
 * step: it re-registers with the superior when reRegist is set or when the helper reports changes.
 * setConfiguration writes each configuration inside one Hibernate transaction, and main starts a
 * Spring context and runs its "node" bean.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.message.MessageDefinition;
import com.garneza.tsm.node.NodeConfiguration;
import com.garneza.tsm.node.NodeException;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.util.StringFormater;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.log4j.PropertyConfigurator;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class AutonomyNodeContainer extends NodeContainer {
    /**
     * Installs the extended checker; setConfigurationCheckInterval depends on this and casts
     * healthChecker to HealthCheckThreadEx.
     */
    public AutonomyNodeContainer() throws SchedulerException {
        this.healthChecker = new HealthCheckThreadEx();
    }

    private static final Logger logger = LoggerFactory.getLogger(AutonomyNodeContainer.class);

    protected NodeManager nodeManager;
    /**
     * False means standalone: no superior wiring, no keep-alive and no configuration
     * re-registration.
     */
    protected boolean hasSuperior = false;
    /**
     * Used only when there is a superior: true pushes the local configuration up, false takes the
     * superior's configuration.
     */
    protected boolean localPriority = true;
    protected SessionFactory sessionFactory;
    protected CommandChannel localBaseCommandChannel;
    /**
     * Supplies the depth and node types for reading the configuration, and tracks whether anything
     * has been modified since its last reset.
     */
    protected MultilevelConfigurationHelper configurationHelper;

    /**
     * Reverses the start-up order: the superior-only pieces are removed while the channels still
     * exist, then the channels are closed and the connection stopped.
     */
    protected void destroyCommunication() throws CommunicationException {
        logger.info("Start destroy communication");
        if (hasSuperior) {
            destoryServicesSkeleton();
            baseCommandChannel.unregist(subscriptionCommands, listener);
        }
        destroyChannels();
        stopConnection();
        logger.info("Destroy communication end!");
    }

    /**
     * The order matters: connect first, attach the superior listener before the channels start,
     * register the subscriptions and skeletons only once the channels exist, and start nodeManager
     * last.
     */
    protected void initializeCommunication() throws CommunicationException {
        logger.info("Start initialize communication");
        startConnection();
        if (hasSuperior) {
            baseCommandChannel.getCommandDispatcher().setSuperiorChannelConnectionListener(new SuperiorConnectionListener());
        }
        initializeChannels();
        if (hasSuperior) {
            baseCommandChannel.regist(subscriptionCommands, listener);
            initializeServicesSkeleton();
        }
        nodeManager.initialize();
        logger.info("Initialize communication end!");
    }

    /**
     * Three cases: with a superior and local priority, it registers the local configuration with
     * the "node.reg.reg" command; with a superior but no local priority, it fetches the superior's
     * configuration; with no superior, it reads from the database. In every case the result then
     * goes through setConfiguration.
     */
    public void initializeRunningConfiguration() throws NodeException {
        logger.info("Initialize running configuration!");
        NodeConfiguration nodeConfiguration;
        if (hasSuperior) {
            if (localPriority) {
                nodeConfiguration = registConfigurationToSuperior("node.reg.reg");
            } else {
                nodeConfiguration = getConfigurationFromSuperior();
            }
        } else {
            nodeConfiguration = getRegistConfiguration();
        }

        setConfiguration(nodeConfiguration);
        logger.info("Initialize running configuration success!");
    }

    /**
     * Reads the subtree under this node's id, limited by the helper's depth and node types, then
     * resets the helper, the same reset the check thread calls after re-registering.
     */
    public NodeConfiguration getRegistConfiguration() throws NodeException {
        NodeConfiguration configuration = nodeManager.getNodeConfiguration(getId(), configurationHelper.getDepth(), configurationHelper.getNodeTypes());
        configurationHelper.reset();
        return configuration;
    }

    /**
     * Always reads fresh from the database through getRegistConfiguration, not a copy held in
     * memory.
     */
    public NodeConfiguration getConfiguration() throws NodeException {
        return getRegistConfiguration();
    }

    /**
     * Synchronized, so only one configuration is applied at a time; the NodeManager write and the
     * base container's update commit together or roll back together, and the session is closed in
     * every case.
     */
    public synchronized void setConfiguration(NodeConfiguration configuration) throws NodeException {

        Session session = sessionFactory.openSession();
        Transaction tx = session.beginTransaction();

        try {
            nodeManager.setNodeConfiguration(configuration);
            super.setConfiguration(configuration);
            tx.commit();
        } catch (Throwable e) {
            tx.rollback();
            if (e instanceof NodeException) {
                throw (NodeException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw new RuntimeException(e);
        } finally {
            session.close();
        }
    }

    /**
     * A null list does nothing. Each child that nodeManager reports online is sent its own
     * configuration with "node.set.cnf"; offline children are skipped, and a failed send is only
     * logged so the remaining children are still tried.
     */
    protected void setChildNodesConfiguration(List<NodeConfiguration> childNodesConfiguration) throws NodeException {

        if (childNodesConfiguration == null) {
            return;
        }

        for (NodeConfiguration nodeConfiguration : childNodesConfiguration) {
            if (nodeManager.isOnline(nodeConfiguration.getId())) {
                try {
                    localBaseCommandChannel.sendCommand(new String[] { nodeConfiguration.getId() }, "node.set.cnf", nodeConfiguration);
                } catch (CommunicationException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(StringFormater.format("Child node '{}' set configuratioin failed!", new Object[] { nodeConfiguration.getId() }));
                    }
                }
            }
        }
    }

    class HealthCheckThreadEx extends HealthCheckThread {
        /**
         * 30 * 1000 = 30000 ms; the counter starts full, so the first check comes after 30
         * seconds' worth of ticks.
         */
        protected int configurationCheckInterval = 30 * 1000;
        protected int configurationCheckCounter = configurationCheckInterval;

        /**
         * Keep-alive runs only when there is a superior to report to.
         */
        protected void onKeepAlive(long ticker) {
            if (hasSuperior) {
                super.onKeepAlive(ticker);
            }
        }

        /**
         * A successful send restarts commBreakCounter from zero; a failed send is logged and
         * leaves the counter as it was.
         */
        protected void sendKeepAliveSignal() {
            try {
                keepAliveChannel.sendCommand(target, MessageDefinition.MSG_NODE_KEEP_ALIVE, heartBeatMap);
                commBreakCounter.reset();
                commBreakCounter.start();
            } catch (CommunicationException e) {
                logger.warn(new StringBuilder("Send keep alive signal failed! Because ").append(e.getMessage()).toString());
            }
        }

        /**
         * Each pass waits up to TICKER ms or until notified; an interrupt is ignored. running is
         * checked again after the wait so a stop request skips the remaining steps. Keep-alive,
         * status reset, the optional time sync and upgrade, and the configuration check then run
         * in that order.
         */
        public void run() {
            while (running) {

                synchronized (this) {
                    try {
                        this.wait(TICKER);
                    } catch (InterruptedException e) {
                    }
                }

                if (!running) {
                    break;
                }

                onKeepAlive(TICKER);

                onRestStatus(TICKER);

                if (timeSync) {
                    onSyncTime(TICKER);
                }

                if (upgradeCycleExpression != null) {
                    onUpgrade(TICKER);
                }

                onCheckConfiguration(TICKER);
            }
            logger.info("HealthCheckThread exited!");
        }

        /**
         * The counter drops by the tick on each call; with a 30000 ms interval and a 1000 ms tick,
         * the check fires on the 30th call. If reRegist is false and nothing is modified, the
         * counter is not refilled, so from then on the check runs on every tick until a change
         * appears. After an attempt, successful or not, the flag or helper is reset and the
         * counter refilled, and any exception is logged so the thread keeps going.
         */
        protected void onCheckConfiguration(long ticker) {
            if (!hasSuperior) {
                return;
            }
            configurationCheckCounter -= ticker;
            if (configurationCheckCounter < 1) {
                try {
                    if (reRegist) {
                        try {
                            registConfigurationToSuperior("node.rreg.reg");
                        } finally {
                            reRegist = false;
                            configurationCheckCounter = configurationCheckInterval;
                        }
                    } else {
                        if (configurationHelper.isModified()) {
                            try {
                                registConfigurationToSuperior("node.rreg.reg");
                            } finally {
                                configurationHelper.reset();
                                configurationCheckCounter = configurationCheckInterval;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }

        /**
         * Takes seconds and stores milliseconds, so 10 becomes 10000. Zero or a negative value
         * throws IllegalArgumentException, and the counter restarts at the new interval.
         */
        public void setConfigurationCheckInterval(int configurationCheckInterval) {
            Validate.isTrue(configurationCheckInterval > 0, "configurationCheckInterval is less than 1!");
            this.configurationCheckInterval = configurationCheckInterval * 1000;
            this.configurationCheckCounter = this.configurationCheckInterval;
        }
    }

    public CommandChannel getLocalBaseCommandChannel() {
        return localBaseCommandChannel;
    }

    public void setLocalBaseCommandChannel(CommandChannel localBaseCommandChannel) {
        this.localBaseCommandChannel = localBaseCommandChannel;
    }

    public NodeManager getNodeManager() {
        return nodeManager;
    }

    public void setNodeManager(NodeManager nodeManager) {
        this.nodeManager = nodeManager;
    }

    public boolean isLocalPriority() {
        return localPriority;
    }

    public void setLocalPriority(boolean localPriority) {
        this.localPriority = localPriority;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public MultilevelConfigurationHelper getConfigurationHelper() {
        return configurationHelper;
    }

    public void setConfigurationHelper(MultilevelConfigurationHelper configurationHelper) {
        this.configurationHelper = configurationHelper;
    }

    /**
     * Passes the interval, in seconds, to the checker installed by the constructor.
     */
    public void setConfigurationCheckInterval(int configurationCheckInterval) {
        ((HealthCheckThreadEx) this.healthChecker).setConfigurationCheckInterval(configurationCheckInterval);
    }

    public boolean isHasSuperior() {
        return hasSuperior;
    }

    public void setHasSuperior(boolean hasSuperior) {
        this.hasSuperior = hasSuperior;
    }

    @Override
    public void setOnline(boolean online) {
        super.setOnline(online);
    }

    /**
     * The log configuration comes from "log.property". An argument starting with "classpath:"
     * loses that prefix and is loaded from the classpath, so "classpath:node.xml" loads
     * "node.xml"; any other argument is a file path; with no argument "di_node.xml" is used. The
     * exit status is 1 if run throws and 0 otherwise.
     */
    public static void main(String[] args) {
        PropertyConfigurator.configure("log.property");
        ApplicationContext ctx;
        if (args.length > 0) {
            if (args[0].startsWith("classpath:")) {
                ctx = new ClassPathXmlApplicationContext(args[0].substring("classpath:".length()));
            } else {
                ctx = new FileSystemXmlApplicationContext(args[0]);
            }
        } else {
            ctx = new ClassPathXmlApplicationContext("di_node.xml");
        }
        NodeContainer container = (NodeContainer) ctx.getBean("node");
        try {
            container.run();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
