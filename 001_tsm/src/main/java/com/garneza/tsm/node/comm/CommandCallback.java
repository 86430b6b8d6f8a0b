/*
 * Receiver of a command's name, its payload and the route it concerns.
 */
package com.garneza.tsm.node.comm;

import java.io.Serializable;

public interface CommandCallback {
	void call(String commandName, Serializable object, String[] route);
}
