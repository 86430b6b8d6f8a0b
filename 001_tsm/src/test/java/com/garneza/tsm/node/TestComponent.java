package com.garneza.tsm.node;

import com.garneza.tsm.node.comm.CommandHandle;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The tests' components: no work of their own, they keep the segments they are given, pass each event
 * on and answer a command with null; each test's component adds its services and commands.
 */
public abstract class TestComponent extends BaseNodeComponent {

	public void destroy() {
	}

	public List<SegmentConfiguration> getRegistConfiguration() {
		return new LinkedList<SegmentConfiguration>(segments);
	}

	public List<SegmentConfiguration> getConfiguration() {
		return segments;
	}

	public void setConfiguration(List<SegmentConfiguration> segments) {
		this.segments = segments;
	}

	protected void innerStart() {
	}

	protected void innerStop() {
	}

	protected Map<String, Object> innerHandle(Map<String, Object> event) {
		return event;
	}

	public Serializable onCommand(String command, Serializable obj, String[] route, CommandHandle handle) {
		return null;
	}
}
