/*
 * Lets an object load its own state from XML in a file or a string, and write that state back out
 * to either.
 */
package com.garneza.tsm.base.xml;

public interface XmlDocumentFormatable {
	
	public void importObjectFromFile(String fileName) throws XmlAccessException;

	public void importObjectFromString(String xmlString) throws XmlAccessException;

	public void exportObjectToFile(String fileName) throws XmlAccessException;

	public String exportObjectToString() throws XmlAccessException;
}
