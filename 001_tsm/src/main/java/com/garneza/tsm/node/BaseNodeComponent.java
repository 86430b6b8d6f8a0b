/*
 * Base for a processing component that takes an event map, transforms it in innerHandle and hands
 * the result to each downstream step. start and stop wrap the subclass hooks, track the started
 * flag and mirror it into the node context's status map for this id, so setNodeContext has to be
 * called before either. Events reaching a stopped component are forwarded unchanged when byPass is
 * set and dropped otherwise.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.util.StringFormater;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseNodeComponent implements NodeComponent {

	private static final Logger logger = LoggerFactory.getLogger(BaseNodeComponent.class);
	
	protected String id = "N/A";
	protected String name = "N/A";
	protected String type = "N/A";
	protected String version = "1.0";
	
	protected boolean remoteVisible = true;
	protected boolean remoteControlable = true;
	
	protected List<SegmentConfiguration> segments = new LinkedList<>();
	
	
	protected List<NodeComponentStep> componentSteps = new LinkedList<>();

	protected NodeContext nodeContext;
	
	protected String[] commands = new String[0];
	
	/**
	 * When set, handle gives innerHandle a shallow copy, so changes to the map's entries do not
	 * reach the caller or sibling steps.
	 */
	protected boolean copy = false;
	protected boolean byPass = false;
	
	/**
	 * Written only inside the synchronized start and stop; handle reads it without locking.
	 */
	protected boolean bStarted = false;
	

	@Override
	public List<NodeComponentStep> getNextComponentSteps() {
		return this.componentSteps;
	}

	@Override
	public String[] getSubscriptionCommands() {
		return this.commands;
	}
	
	@Override
	public void setNodeContext(final NodeContext nodeContext) {
		Validate.notNull(nodeContext, "nodeContext is null!");
		
		this.nodeContext = nodeContext;		
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isRemoteControlable() {
		return remoteControlable;
	}

	@Override
	public boolean isRemoteVisible() {
		return remoteVisible;
	}
	
	
	public void setId(String id) {
		Validate.notEmpty(id, "id is emtpy!");
		
		this.id = id;
	}

	public void setName(String name) {
		Validate.notEmpty(name, "name is empty!");
		
		this.name = name;
	}

	public void setType(String type) {
		Validate.notEmpty(type, "type is emtpy!");
		
		this.type = type;
	}

	public void setVersion(String version) {
		Validate.notEmpty(version, "version is empty!");
		
		this.version = version;
	}

	public void setRemoteVisible(boolean remoteVisible) {
		this.remoteVisible = remoteVisible;
	}

	public void setRemoteControlable(boolean remoteControlable) {
		this.remoteControlable = remoteControlable;
	}
	
	/**
	 * Rejects a list in which two steps point to components with the same id; for ids [a, b, a],
	 * the second a throws IllegalArgumentException.
	 */
	public void setNextComponentSteps(List<NodeComponentStep> componentSteps) {
		Validate.notNull(componentSteps, "componentSteps is null!");
		
		this.componentSteps = componentSteps;
		
		HashSet<String> ids = new HashSet<>();
		for(NodeComponentStep step : componentSteps) {
			if(ids.add(step.getComponent().getId()) == false)
			{
				throw new IllegalArgumentException(StringFormater.format(
					"Component id '{}' duplicated!", 
					step.getComponent().getId()
				));
			}
		}
	}
	
	public void setCopy(boolean copy) {
		this.copy = copy;
	}
	
	/**
	 * Once started, further calls return at once. Any Throwable from innerStart, even an Error,
	 * leaves the flag false and reaches the caller as NodeException; the finally block records the
	 * resulting flag either way.
	 */
	@Override
	public synchronized void start() throws NodeException {
		if(this.bStarted) {
			return;
		}
		
		try {
			innerStart();
			
			bStarted = true;
		} catch (Throwable t) {
			if(t instanceof NodeException == false) {
				throw new NodeException(t);
			}
			else {
				throw (NodeException) t;
			}
		}
		finally {
			nodeContext.getComponentStatusMap(this.id).setStart(this.bStarted);
		}
	}
	
	protected abstract void innerStart() throws ComponentException;
	
	
	/**
	 * Mirrors start: the flag clears only when innerStop returns normally.
	 */
	@Override
	public synchronized void stop() throws NodeException {
		if(bStarted == false) {
			return;
		}
		
		try {
			innerStop();
			
			this.bStarted = false;
		}
		catch(Throwable t) {
			if(t instanceof NodeException == false) {
				throw new NodeException(t);
			}
			else {
				throw (NodeException) t;
			}
		}
		finally {
			this.nodeContext.getComponentStatusMap(this.id).setStart(this.bStarted);
		}
	}
	
	protected abstract void innerStop() throws ComponentException;
	
	
	/**
	 * A null result from innerHandle ends the chain here; otherwise the next steps receive the
	 * result, not the input.
	 */
	@Override
	public void handle(Map<String, Object> event) throws ComponentException {
		if(this.bStarted) {
			if(copy){
				event = new HashMap<>(event);
			}
			
			Map<String, Object> result = innerHandle(event);
			
			if(result == null) {
				return;
			}
			
			if(this.componentSteps.size() > 0) {
				invokeNext(result);			
			}
		}
		else if(this.byPass && this.componentSteps.size() > 0) {
			invokeNext(event);			
		}
	}
	
	protected abstract Map<String, Object> innerHandle(Map<String, Object> event) throws ComponentException;
	

	
	/**
	 * Every step gets the same map, in list order. A failing step is logged with its id, step
	 * name, this id and the event, and neither stops the remaining steps nor reaches the caller.
	 */
	protected void invokeNext(Map<String, Object> event) {
		for(NodeComponentStep step : this.componentSteps) {
			try {
				step.getComponent().handle(event);
			}
			catch(Exception e) {
				logger.error(StringFormater.format(
					"Component '{}' at step '{}', prev component id is '{}', event is {}", 
					step.getComponent().getId(),
					step.getName(),
					this.id,
					event.toString()
				), e);
			}
		}
	}
}
