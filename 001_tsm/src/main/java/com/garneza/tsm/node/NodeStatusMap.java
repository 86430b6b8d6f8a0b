/*
 * Status map for a node that also holds child ComponentStatusMaps keyed by namespace. Every method
 * locks this object, so additions, removals and the flattening in toMap do not interleave. toMap
 * builds the node's own entries, then merges each child's entries after passing them through
 * NamespaceStatusMap.toMap with this node's namespace. reset forwards to each child.
 */
package com.garneza.tsm.node;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class NodeStatusMap extends ComponentStatusMap {
	private static final long serialVersionUID = 1L;
	
	protected Map<String, ComponentStatusMap> componentStatusMaps = new HashMap<String, ComponentStatusMap>();
	
	public NodeStatusMap(String componentId){
		super(componentId);
	}
	
	/**
	 * Keyed by the child's namespace, so a second map with the same namespace replaces the first;
	 * null throws IllegalArgumentException.
	 */
	public synchronized void addComponentStatusMap(ComponentStatusMap statusMap){
        Validate.notNull(statusMap, "statusMap is null!");
        componentStatusMaps.put(statusMap.getNamespace(), statusMap);
	}
	
	public synchronized ComponentStatusMap removeComponentStatusMap(String componentId){
	    return componentStatusMaps.remove(componentId);
	}
	
	public synchronized ComponentStatusMap getComponentStatusMap(String componentId){
		return componentStatusMaps.get(componentId);
	}
	
	/**
	 * Returns the HashMap's live values view, not a copy.
	 */
	public synchronized Collection<ComponentStatusMap> getComponentStatusMaps(){
		return componentStatusMaps.values();
	}
	
	@Override
	public synchronized Map<String, Object> toMap(){
		// putAll replaces existing keys, so a later child overwrites equal keys from earlier
		// children or from the node's own entries.
		Map<String, Object> map = super.toMap();
		for(ComponentStatusMap statusMap : componentStatusMaps.values()){
			Map<String, Object> compStatusMap = statusMap.toMap();
			map.putAll(NamespaceStatusMap.toMap(this.namespace, compStatusMap));
		}
		return map;
	}

    @Override
    public synchronized void reset() {
        for(ComponentStatusMap statusMap : componentStatusMaps.values()){
            statusMap.reset();
        }
    }
}
