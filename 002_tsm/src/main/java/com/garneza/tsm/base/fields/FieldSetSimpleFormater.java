/*
 * Reads and writes a flat 'fieldset' element of 'field' children as a list of Field objects, with
 * no categories and no validation. importObjectFromElement checks the element, replaces the list
 * and fills it through readFields and readField. exportObjectToElement creates the root element
 * and writes the current list with writeFields. The list is the only state and is shared by
 * reference with callers of getFields and setFields.
 */
package com.garneza.tsm.base.fields;

import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.base.xml.AbstractElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.base.xml.XmlSerializable;
import com.garneza.tsm.util.StringFormater;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.dom4j.Element;

public class FieldSetSimpleFormater extends AbstractElementFormater implements XmlSerializable {

	private static final long serialVersionUID = 1L;

	private List<Field> fields = new LinkedList<Field>();

	public FieldSetSimpleFormater() {
		supportElementNames = new String[] { "fieldset" };
	}

	@Override
	public Element exportObjectToElement(Element element) throws XmlAccessException {
		Element elFieldSet = createRootElement(element, "fieldset");
		writeFields(elFieldSet);
		return elFieldSet;
	}

	@Override
	public void importObjectFromElement(Element element) throws XmlAccessException {
		if (!canImport(element)) {
			throw new XmlAccessException(StringFormater.format("Can't import object from '{}' element!", element.getName()));
		}
		// A new list is created before reading, so repeated imports don't accumulate fields and a
		// list handed to setFields is left unchanged.
		fields = new LinkedList<Field>();
		readFields(element);
	}

	@SuppressWarnings("unchecked")
	protected void readFields(Element element) throws XmlAccessException {
		// Only direct 'field' children are read, in document order.
		for (Iterator it = element.elementIterator("field"); it.hasNext();) {
			Element elField = (Element) it.next();
			Field field = readField(elField);
			fields.add(field);
		}
	}

	/**
	 * Only name and type are read with the flag false and set unconditionally; code, alias,
	 * description and value are applied only when present, otherwise the Field defaults stay.
	 */
	protected Field readField(Element element) throws XmlAccessException {
		Field field = new Field();

		String code = getAttribute(element, "code", true);
		if (code != null) {
			field.setCode(BaseTypeFactory.intValue(code));
		}

		String alias = getAttribute(element, "alias", true);
		if (alias != null) {
			field.setAlias(alias);
		}

		String name = getAttribute(element, "name", false);
		field.setName(name);

		String type = getAttribute(element, "type", false);
		field.setType(type);

		String description = getAttribute(element, "description", true);
		if (description != null) {
			field.setDescription(description);
		}

		String value = getAttribute(element, "value", true);
		if (value != null) {
			field.setValue(value);
		}

		return field;
	}

	/**
	 * Code is omitted when 0, and alias and description when null or empty. Value is written
	 * whenever it is non-null, even when empty.
	 */
	protected void writeFields(Element element) {
		for (Field field : fields) {
			Element elField = element.addElement("field");
			if (field.getCode() != 0) {
				elField.addAttribute("code", String.valueOf(field.getCode()));
			}
			if (field.getAlias() != null && !field.getAlias().isEmpty()) {
				elField.addAttribute("alias", field.getAlias());
			}
			elField.addAttribute("name", field.getName());
			elField.addAttribute("type", field.getType());
			if (field.getDescription() != null && !field.getDescription().isEmpty()) {
				elField.addAttribute("description", field.getDescription());
			}
			if (field.getValue() != null) {
				elField.addAttribute("value", field.getValue());
			}
		}
	}

	public List<Field> getFields() {
		return fields;
	}

	/**
	 * Rejects null with IllegalArgumentException from commons-lang Validate, then keeps the
	 * caller's list itself, so later changes by either side are shared.
	 */
	public void setFields(List<Field> fields) {
		Validate.notNull(fields, "fields is null!");
		this.fields = fields;
	}

}
