/*
 * Value kinds that BaseTypeFactory creates, detects and converts; the first sixteen line up by
 * position with the BaseSimpleType codes.
 */
package com.garneza.tsm.base.type;

public enum BaseType {
  Integer, Long, Double, Boolean, String, Date, Timestamp, Duration, Set, Map, Ip, Mac, Severity, Priority, Sex, Extend, File,Serializable
}
