/*
 * Six severity levels, ordered by declaration from UNKNOWN to HIGHEST.
 */
package com.garneza.tsm.base.type;

public enum Severity{
	UNKNOWN, LOWEST, LOW, MEDIUM, HIGH, HIGHEST
}
