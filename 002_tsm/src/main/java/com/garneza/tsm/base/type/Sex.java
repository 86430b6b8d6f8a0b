/*
 * Three sex values, with UNKNOWN first at ordinal zero.
 */
package com.garneza.tsm.base.type;

public enum Sex{
	UNKNOWN, MALE, FEMALE
}
