/*
 * Holds one mutable name and value pair; both stay null until their setters are called.
 */
package com.garneza.tsm.util;

/**
 * A name and value pair.
 */
public class MapEntry<K, V> {

	private K name;

	private V value;

	public K getName() {
		return name;
	}

	public void setName(K name) {
		this.name = name;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}
}
