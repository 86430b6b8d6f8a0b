/*
 * A Node that also reports a node time and adjusts a given timestamp.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.Node;

public interface ExecutiveNode extends Node {

	long getNodeTime();
	
	long adjustTime(long timestamp);
}
