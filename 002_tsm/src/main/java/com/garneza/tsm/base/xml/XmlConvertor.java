/*
 * Converts objects to and from XML text or files, reporting failures as XmlAccessException.
 */
package com.garneza.tsm.base.xml;

public interface XmlConvertor {

	public String toXml(Object root) throws XmlAccessException;

	public Object fromXml(String xml) throws XmlAccessException;

	public void toFile(Object root, String fileName)	throws XmlAccessException;

	public Object fromFile(String fileName) throws XmlAccessException;

}
