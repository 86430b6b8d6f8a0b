/*
 * Declares the contract for sending commands along a route and getting replies back. It adds a
 * start/stop pair, a hook for an invalid-command listener and several families of send overloads
 * to the registration methods inherited from CommandRegister. The sendCommand forms return
 * nothing. The dispatchCommand forms either return a Serializable reply or take a CommandCallback
 * and return a String. The MultiCallback forms also take a callback and return a String. Longer
 * overloads add a distance, a map of extra Serializable parameters, or accept a whole
 * NodeMessageObject instead.
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.CommunicationException;

import java.io.Serializable;
import java.util.Map;

/**
 * 命令调度器<br>
 * <p>
 * 命令调度器负责接收、处理各种消息，判断消息的转发路由并进行请求应答处理<br>
 * 
 */
public interface CommandDispatcher extends CommandRegister {
	void initialize() throws CommunicationException;

	void destroy() throws CommunicationException;

	/**
	 * Returns an InvalidCommandListener instead of void, so the setter hands back a listener of
	 * the same type.
	 */
	public InvalidCommandListener setInvalidCommandListener(InvalidCommandListener icl);

	/**
	 * These overloads return void, so the caller gets no reply object back.
	 */
	public void sendCommand(final String[] route, final String command, final Serializable object) throws CommunicationException;

	public void sendCommand(final String[] route, final String command, final Serializable object,
			final long distance) throws CommunicationException;

	public void sendCommand(final String[] route, final String command, final Serializable object,
			final long distance, Map<String, Serializable> params) throws CommunicationException;

	/**
	 * These overloads take a timeout and return the reply as a Serializable.
	 */
	public Serializable dispatchCommand(final String[] route, final String command,
			final Serializable object, final long timeout) throws CommunicationException;

	public Serializable dispatchCommand(final String[] route, final String command,
			final Serializable object, final long timeout, final Map<String, Serializable> params)
			throws CommunicationException;

	/**
	 * These overloads take a CommandCallback and return a String instead of the reply object.
	 */
	public String dispatchCommand(final String[] route, final String command,
			final Serializable object, final long timeout, final CommandCallback callback)
			throws CommunicationException;

	public String dispatchCommand(final String[] route, final String command,
			final Serializable object, final long timeout, final Map<String, Serializable> params,
			final CommandCallback callback) throws CommunicationException;

	/**
	 * Takes and returns a whole NodeMessageObject, so route properties and payload travel
	 * together.
	 */
	public NodeMessageObject dispatchCommand(final NodeMessageObject mo)
			throws CommunicationException;

	public String dispatchCommand(final NodeMessageObject mo, final CommandCallback callback)
			throws CommunicationException;

	public String dispatchCommandWithMultiCallback(final String[] route, final String command,
			final Serializable object, final long timeout, final CommandCallback callback)
			throws CommunicationException;

	public String dispatchCommandWithMultiCallback(final String[] route, final String command,
			final Serializable object, final long timeout, final Map<String, Serializable> params,
			final CommandCallback callback) throws CommunicationException;

	public String dispatchCommandWithMultiCallback(final NodeMessageObject mo,
			final CommandCallback callback) throws CommunicationException;

	/**
	 * Takes a message id as a String, the same type the callback overloads return.
	 */
	public void cancel(final String messageId);
}
