/*
 * Runs a NodeContainer on a new background thread so start() returns at once, and a NodeException
 * from the container is only logged. stop() calls shutdown on the caller's thread and does not
 * wait for the background thread.
 */
package com.garneza.tsm.node.main;

import com.garneza.tsm.node.NodeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRunner {
	
	private static final Logger logger = LoggerFactory.getLogger(NodeRunner.class);

	private NodeContainer nodeContainer;
	
	public void start() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					nodeContainer.run();
				} catch (NodeException e) {
					logger.error("NodeContainer start failed!", e);
				}
			}
			
		});
		
		thread.start();
	}
	
	public void stop() {
		nodeContainer.shutdown();
	}

	public NodeContainer getNodeContainer() {
		return nodeContainer;
	}

	public void setNodeContainer(NodeContainer nodeContainer) {
		this.nodeContainer = nodeContainer;
	}

}
