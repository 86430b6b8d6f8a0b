/*
 * Six priority levels, ordered by declaration from UNKNOWN to HIGHEST.
 */
package com.garneza.tsm.base.type;

public enum Priority{
	UNKNOWN, LOWEST, LOW, MEDIUM, HIGH, HIGHEST
}
