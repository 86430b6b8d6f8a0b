package com.garneza.tsm.base.xml;

import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base of the element formaters: subclasses set {@link #supportElementNames} to the root element
 * names they read, and write their content under {@link #createRootElement(Element, String)}.
 * It is Serializable so that formaters that are XmlSerializable keep their supported names when
 * they are sent.
 */
public abstract class AbstractElementFormater implements XmlElementFormatable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Names of the elements this formater can import.
	 */
	protected String[] supportElementNames;

	@Override
	public String[] getSupportElementNames() {
		return supportElementNames;
	}

	/**
	 * True when element is not null and its name is one of the supported element names.
	 */
	@Override
	public boolean canImport(Element element) {
		if (element == null || supportElementNames == null) {
			return false;
		}
		String name = element.getName();
		for (String supportElementName : supportElementNames) {
			if (supportElementName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds an element named name under parent; with a null parent the element becomes the root
	 * of a new document.
	 * 
	 * @param parent the parent element, or null
	 * @param name the element name
	 * @return the new element
	 */
	protected Element createRootElement(Element parent, String name) {
		if (parent != null) {
			return parent.addElement(name);
		}
		return DocumentHelper.createDocument().addElement(name);
	}

	/**
	 * Reads an attribute of element.
	 * 
	 * @param element the element
	 * @param name the attribute name
	 * @param optional whether the attribute may be absent
	 * @return the attribute value; null when it is absent and optional
	 * @throws XmlAccessException when the attribute is absent and not optional
	 */
	protected String getAttribute(Element element, String name, boolean optional) throws XmlAccessException {
		String value = element.attributeValue(name);
		if (value == null && !optional) {
			throw new XmlAccessException(StringFormater.format("Element '{}' has no '{}' attribute!", element.getName(), name));
		}
		return value;
	}
}
