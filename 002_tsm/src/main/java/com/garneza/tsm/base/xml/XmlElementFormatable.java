/*
 * Maps an object to and from a dom4j Element. It names the elements it supports and checks whether
 * a given element can be imported.
 */
package com.garneza.tsm.base.xml;

import org.dom4j.Element;

public interface XmlElementFormatable {
	
	public abstract String[] getSupportElementNames();
	
	public abstract boolean canImport(Element element);

	public abstract void importObjectFromElement(Element element) throws XmlAccessException;

	public abstract Element exportObjectToElement(Element element) throws XmlAccessException;

}
