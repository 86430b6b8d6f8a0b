/*
 * Fans one command out to every listener registered for it. Add and remove edit cmdListeners under
 * its monitor and raise the volatile changed flag. The next onCommand rebuilds readListeners from
 * cmdListeners and then iterates the copy without holding the lock.
 */
package com.garneza.tsm.node.comm;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令代理，主要为一个命令注册的多个监听器提供代理<br>
 * <br>
 * 
 */
public class CommandListenerProxy implements CommandListener {
	private static final Logger logger = LoggerFactory.getLogger(CommandListenerProxy.class);
	private List<CommandListener> cmdListeners = new LinkedList<CommandListener>();
	/**
	 * Snapshot read by onCommand; it is replaced rather than edited, so a concurrent add or remove
	 * never disturbs an iteration.
	 */
	private List<CommandListener> readListeners = new LinkedList<CommandListener>();
	private volatile boolean changed = false;

	public Serializable onCommand(final String command, final Serializable object,
			final String[] route, final CommandHandle handle) {
		if (changed) {
			synchronized (cmdListeners) {
				readListeners = new LinkedList<CommandListener>(cmdListeners);
				changed = false;
			}
		}

		Serializable ret = null;

		for (CommandListener listener : readListeners) {
			try {
				// Each listener overwrites ret, so the caller gets the last listener's result:
				// with two listeners returning A then B, B is returned.
				ret = listener.onCommand(command, object, route, handle);
			} catch (RuntimeException e) {
				logger.warn("OnCommand failed!", e);
				// With a single registered listener, its RuntimeException becomes the result; with
				// several, the failure is only logged.
				if (cmdListeners.size() == 1) {
					ret = e;
				}
			}
		}
		return ret;
	}

	public void addCommandListener(final CommandListener listener) {
		synchronized (cmdListeners) {
			// A duplicate listener is ignored, and changed is raised only when the list really
			// grows.
			if (!cmdListeners.contains(listener)) {
				cmdListeners.add(listener);
				changed = true;
			}
		}
	}

	public void removeCommandListener(final CommandListener listener) {
		synchronized (cmdListeners) {
			cmdListeners.remove(listener);
			changed = true;
		}
	}

	public int size() {
		int s = 0;
		synchronized (cmdListeners) {
			s = cmdListeners.size();
		}
		return s;
	}
}
