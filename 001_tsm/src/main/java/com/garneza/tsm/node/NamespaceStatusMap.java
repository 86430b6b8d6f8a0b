/*
 * A named map of status values in which a value may itself be a NamespaceStatusMap. This gives a
 * tree that toMap flattens into dotted keys under the root namespace. reset walks the same tree:
 * it resets every value that implements StatusResetable, such as Counter, and recurses into nested
 * maps. Values live in a ConcurrentHashMap, so null names or values are rejected with
 * NullPointerException, and iteration tolerates concurrent updates.
 */
package com.garneza.tsm.node;

import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;

/**
 * 命名空间状态信息，支持统计数据。
 *
 */
public class NamespaceStatusMap implements StatusResetable, Serializable {
	public static final String STATUS_SEPARATOR = ".";
	public static final String STATUS_START = "start";
	private static final long serialVersionUID = 1L;
	protected String namespace;
	protected Map<String,Object> statusMap = new ConcurrentHashMap<String,Object>();
	
	public NamespaceStatusMap(String namespace){
		Validate.notEmpty(namespace, "namespace is empty!");
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}
	
	public void put(String name, Object value){
		statusMap.put(name, value);
	}
	
	public Object get(String name){
		return statusMap.get(name);
	}
	
	public void remove(String name){
		statusMap.remove(name);
	}
	
	public void clear(){
		statusMap.clear();
	}
	
	public void add(Map<String, Object> status){
		add(null, status);
	}
	
	/**
	 * A non-null name stores a new nested map of that namespace holding a copy of the given
	 * entries. A null name merges the entries into this level.
	 */
	public void add(String name, Map<String, Object> status){
		if(name != null){
			NamespaceStatusMap statusMap = new NamespaceStatusMap(name);
			if(status != null){
				statusMap.add(status);
			}
			this.statusMap.put(name, statusMap);
		}else{
			this.statusMap.putAll(status);
		}
	}
	
	public Map<String,Object> toMap(){
		return toMap(namespace, statusMap);
	}
	
	public Map<String,Object> toMap(String namespaceSubstitution){
		return toMap(namespaceSubstitution, statusMap);
	}
	
	public void reset(String name){
		StatusResetable resetable = (StatusResetable)statusMap.get(name);
		if(resetable != null) resetable.reset();
	}
	
	public void reset(){
		Iterator<Map.Entry<String, Object>> it = statusMap.entrySet().iterator();
		Map.Entry<String, Object> entry;
		while(it.hasNext()){
			entry = it.next();
			if(entry.getValue() instanceof StatusResetable ){
				StatusResetable resetable = (StatusResetable)entry.getValue();
				resetable.reset();
			}
		}
	}
	
	public static Map<String,Object> toMap(String namespace, Map<String, Object> statusMap){
		Map<String,Object> map = new HashMap<String,Object>();
		Iterator<Map.Entry<String, Object>> it = statusMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Object> entry = it.next();
			// For a nested map, the key it is stored under is not used; its own namespace becomes
			// the middle of the key. Example: root "node" holding map "cpu" with load=5 yields
			// "node.cpu.load".
			if(entry.getValue() instanceof NamespaceStatusMap){
				NamespaceStatusMap nsm = (NamespaceStatusMap)entry.getValue();
				Map<String,Object> ret = nsm.toMap();
				ret = toMap(namespace, ret);
				map.putAll(ret);
			}else{
				String key = StringFormater.format("{}.{}", new Object[]{namespace, entry.getKey()});
				map.put(key, entry.getValue());
			}
		}
		return map;
	}

	public Map<String, Object> getStatusMap() {
		return statusMap;
	}
}
