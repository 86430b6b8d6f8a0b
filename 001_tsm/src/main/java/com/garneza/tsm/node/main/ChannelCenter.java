/*
 * Creates named command and event channels on first request, caches them, and returns the cached
 * channel afterwards. The channels come from a Spring context, either one injected through
 * setApplicationContext or one loaded from applicationContextFile. The first channel request also
 * fetches the "messageDispatcher" bean, initializes it and connects it; the first event channel
 * request also creates a Ticker. Both getters are synchronized, so a name is created and
 * initialized once even with concurrent callers.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.comm.CommunicationException;
import com.garneza.tsm.comm.MessageDispatcher;
import com.garneza.tsm.node.comm.CommandChannel;
import com.garneza.tsm.node.comm.EventChannel;
import com.garneza.tsm.util.GlobalSwap;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.ticker.Ticker;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ChannelCenter implements ApplicationContextAware {
    public static final String MESSAGE_DISPATCHER = "messageDispatcher";
    private ApplicationContext ctx;
    private MessageDispatcher messageDispatcher;
    private Ticker ticker;
    private Map<String, CommandChannel> commandChannels = new HashMap<String, CommandChannel>();
    private Map<String, EventChannel> eventChannels = new HashMap<String, EventChannel>();
    private String applicationContextFile = "classpath:jms_communication.xml";

    public void initialize() {

        // Publishes this instance in GlobalSwap under the class name, so other code can look it up
        // without injection.
        GlobalSwap.put(ChannelCenter.class.getName(), this);
    }

    /**
     * Runs only when no context was injected: a "classpath:" prefix selects a classpath context,
     * and any other value is treated as a file-system path.
     */
    protected void initializeEnv() throws CommunicationException {
        if (applicationContextFile.startsWith("classpath:")) {
            ctx = new ClassPathXmlApplicationContext(applicationContextFile);
        } else {
            ctx = new FileSystemXmlApplicationContext(applicationContextFile);
        }
    }

    /**
     * A null or empty name throws IllegalArgumentException. A cached channel is returned as it is;
     * a new one is taken from the context, the shared dispatcher is connected first if needed,
     * then the channel is initialized and cached.
     */
    public synchronized CommandChannel getCommandChannel(String name) throws CommunicationException {
        Validate.notEmpty(name, "name is empty!");

        if (ctx == null) {
            initializeEnv();
        }

        CommandChannel commandChannel = commandChannels.get(name);

        if (commandChannel == null) {
            commandChannel = (CommandChannel) ctx.getBean(name);
            if (commandChannel == null) {

                throw new CommunicationException(StringFormater.format("There is no bean named '{}'", new Object[] { name }));
            }
            if (messageDispatcher == null) {
                initializeCommunication();
            }
            commandChannel.initialize();
            commandChannels.put(name, commandChannel);
        }

        return commandChannel;
    }

    /**
     * The dispatcher is stored only after initialize and connect succeed, so if either throws the
     * field stays null and the next channel request tries again.
     */
    protected void initializeCommunication() throws CommunicationException {
        MessageDispatcher dispatcher = (MessageDispatcher) ctx.getBean(ChannelCenter.MESSAGE_DISPATCHER);
        if (dispatcher == null) {
            throw new CommunicationException(StringFormater.format("There is no bean named '{}'", new Object[] { ChannelCenter.MESSAGE_DISPATCHER }));
        }
        dispatcher.initialize();
        dispatcher.connect();
        messageDispatcher = dispatcher;
    }

    /**
     * Same lazy, cached steps as getCommandChannel, plus creating the ticker before the first
     * event channel is initialized.
     */
    public synchronized EventChannel getEventChannel(String name) throws CommunicationException {
        Validate.notEmpty(name, "name is empty!");

        if (ctx == null) {
            initializeEnv();
        }

        EventChannel eventChannel = eventChannels.get(name);

        if (eventChannel == null) {
            eventChannel = (EventChannel) ctx.getBean(name);
            if (eventChannel == null) {

                throw new CommunicationException(StringFormater.format("There is no bean named '{}'", new Object[] { name }));
            }
            if (messageDispatcher == null) {
                initializeCommunication();
            }
            if (ticker == null) {
                initializeTicker();
            }
            eventChannel.initialize();
            eventChannels.put(name, eventChannel);
        }

        return eventChannel;
    }

    protected void initializeTicker() {
        ticker = new Ticker();
    }

    public String getApplicationContextFile() {
        return applicationContextFile;
    }

    public void setApplicationContextFile(String applicationContextFile) {
        this.applicationContextFile = applicationContextFile;
    }

    /**
     * When Spring injects a context, ctx is no longer null, so initializeEnv is skipped and
     * applicationContextFile is never read.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
    }
}
