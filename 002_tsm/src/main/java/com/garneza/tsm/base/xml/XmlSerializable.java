/*
 * Marks types that are both Java-serializable and convertible to and from dom4j elements.
 */
package com.garneza.tsm.base.xml;

import java.io.Serializable;

public interface XmlSerializable extends XmlElementFormatable, Serializable {

}
