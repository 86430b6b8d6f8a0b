package com.garneza.tsm.db;

/**
 * <pre>
 * Database column types.
 * </pre>
 */
public enum DataTypeName {
	/**
	 * DB resolves config type names with valueOf after upper-casing, so constant names act as
	 * config values.
	 */
	OBJECT, INTEGER, DECIMAL,LONG, FLOAT, 
	DOUBLE, BOOLEAN, STRING, DATE, CHAR,
	TIMESTAMP, BINARY, DICTIONARY, IP, MAC,
	CURRENCY, CLOB, BLOB, BIT, EXTEND,
	REAL;
}
