/*
 * Command dispatcher that forwards every call unchanged to a JmsCommandDispatcher set through
 * setCommandDispatcher. It returns that dispatcher's results and lets its CommunicationException
 * propagate. It adds no checks, routing or state of its own beyond the stored channel name. The
 * dispatcher must be set before any other method is used, because each one calls it directly.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.CommunicationException;

import java.io.Serializable;
import java.util.Map;

public class CommandChannel implements CommandDispatcher {
	protected String channelName;
	protected JmsCommandDispatcher commandDispatcher;

	/**
	 * Lifecycle calls reach the wrapped dispatcher directly, so destroying this channel destroys
	 * that dispatcher too.
	 */
	@Override
	public void destroy() throws CommunicationException {
		commandDispatcher.destroy();
	}

	@Override
	public void initialize() throws CommunicationException {
		commandDispatcher.initialize();
	}

	/**
	 * Returns the dispatcher's Serializable result for the command as it is, with no conversion.
	 */
	@Override
	public Serializable dispatchCommand(String[] route, String commandName,
			Serializable object, long timeout) throws CommunicationException {
		return commandDispatcher.dispatchCommand(route, commandName, object,
				timeout);
	}

	@Override
	public Serializable dispatchCommand(String[] route, String commandName,
			Serializable object, long timeout, Map<String, Serializable> properties) throws CommunicationException {
		return commandDispatcher.dispatchCommand(route, commandName, object, timeout, properties);
	}

	/**
	 * The callback forms return the dispatcher's String result unchanged and hand the callback
	 * over without wrapping it.
	 */
	@Override
	public String dispatchCommand(String[] route, String commandName,
			Serializable object, long timeout, CommandCallback callback)
			throws CommunicationException {
		return commandDispatcher.dispatchCommand(route, commandName, object,
				timeout, callback);
	}

	@Override
	public String dispatchCommand(String[] route, String commandName,
			Serializable object, long timeout, Map<String, Serializable> properties,
			CommandCallback callback)
	throws CommunicationException {
		return commandDispatcher.dispatchCommand(route, commandName, object,
				timeout, properties, callback);
	}

	/**
	 * Takes a prebuilt NodeMessageObject instead of separate route, name and payload arguments.
	 */
	@Override
	public NodeMessageObject dispatchCommand(NodeMessageObject command)
			throws CommunicationException {
		return commandDispatcher.dispatchCommand(command);
	}

	@Override
	public String dispatchCommand(NodeMessageObject command,
			CommandCallback callback) throws CommunicationException {
		return commandDispatcher.dispatchCommand(command, callback);
	}

	/**
	 * The multi-callback variants forward the same arguments to the dispatcher's matching method,
	 * which decides how the callback is invoked.
	 */
	@Override
	public String dispatchCommandWithMultiCallback(String[] route,
			String commandName, Serializable object, long timeout,
			CommandCallback callback) throws CommunicationException {
		return commandDispatcher.dispatchCommandWithMultiCallback(route,
				commandName, object, timeout, callback);
	}
	
	@Override
	public String dispatchCommandWithMultiCallback(String[] route,
			String commandName, Serializable object, long timeout,
			Map<String, Serializable> properties,
			CommandCallback callback)
			throws CommunicationException {
		return commandDispatcher.dispatchCommandWithMultiCallback(route,
				commandName, object, timeout, properties, callback);
	}

	@Override
	public String dispatchCommandWithMultiCallback(
			NodeMessageObject nodeMessageObject, CommandCallback callback)
			throws CommunicationException {
		return commandDispatcher.dispatchCommandWithMultiCallback(
				nodeMessageObject, callback);
	}

	/**
	 * The id is passed on as it is; no lookup happens here.
	 */
	@Override
	public void cancel(String commandId) {
		commandDispatcher.cancel(commandId);
	}

	/**
	 * Registering a listener for one name or for an array of names goes straight to the
	 * dispatcher.
	 */
	@Override
	public void regist(String commandName, CommandListener commandListener) {
		commandDispatcher.regist(commandName, commandListener);
	}

	@Override
	public void regist(String[] commandName, CommandListener commandListener) {
		commandDispatcher.regist(commandName, commandListener);
	}

	/**
	 * sendCommand returns nothing; the overloads differ only in timeout and properties, and both
	 * are forwarded.
	 */
	@Override
	public void sendCommand(String[] route, String commandName,
			Serializable object) throws CommunicationException {
		commandDispatcher.sendCommand(route, commandName, object);
	}

	@Override
	public void sendCommand(String[] route, String commandName,
			Serializable object, long timeout) throws CommunicationException {
		commandDispatcher.sendCommand(route, commandName, object, timeout);
	}

	@Override
	public void sendCommand(String[] route, String commandName,
			Serializable object, long timeout, Map<String, Serializable> properties)
			throws CommunicationException {
		commandDispatcher.sendCommand(route, commandName, object, timeout, properties);
	}

	@Override
	public void unregist(String commandName, CommandListener commandListener) {
		commandDispatcher.unregist(commandName, commandListener);
	}

	@Override
	public void unregist(String[] commandName, CommandListener commandListener) {
		commandDispatcher.unregist(commandName, commandListener);
	}

	/**
	 * Returns the dispatcher's result unchanged.
	 */
	@Override
	public InvalidCommandListener setInvalidCommandListener(
			InvalidCommandListener invalidCommandListener) {
		return commandDispatcher.setInvalidCommandListener(invalidCommandListener);
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public JmsCommandDispatcher getCommandDispatcher() {
		return commandDispatcher;
	}

	/**
	 * Accepts null without a check, unlike ChannelSender.setCommandDispatcher; any later call then
	 * throws NullPointerException.
	 */
	public void setCommandDispatcher(JmsCommandDispatcher commandDispatcher) {
		this.commandDispatcher = commandDispatcher;
	}
}
