/*
 * Callback that takes a command payload together with its Serializable parameter map.
 */
package com.garneza.tsm.node.comm;

import java.io.Serializable;
import java.util.Map;

public interface  InvalidCommandListener {	
	public void onCommand(Serializable object, final Map<String, Serializable> params);
}
