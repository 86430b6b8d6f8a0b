/*
 * Converts a FieldSetMetadata to and from a dom4j 'fieldset' element whose children are 'category'
 * elements, each holding 'field' elements. Import runs importObjectFromElement, readFieldSet,
 * readCategories, readCategory, readFields and readField, building the tree bottom-up and storing
 * it in the fieldSet field. Export runs the mirror chain writeFieldSet, writeCategories and
 * writeFields from that same field. Both directions pass the set through
 * FieldSetMetadataValidator, after reading on import and before writing on export, and wrap any
 * FieldMetadataException in XmlAccessException. The fieldSet field is the only state, so an export
 * needs a prior import or setFieldSet call.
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

import org.dom4j.Element;

public class FieldSetMetadataElementFormater extends AbstractElementFormater implements XmlSerializable {
	private static final long serialVersionUID = 1L;

	public static final String FIELD_SET_ELEMENT = "fieldset";

	public static final String NAME_ATTRIBUTE = "name";

	public static final String RESOURCE_URL_ATTRIBUTE = "resource_url";

	public static final String DESCRIPTION_ATTRIBUTE = "description";

	public static final String CATEGORY_ELEMENT = "category";

	public static final String FIELD_ELEMENT = "field";

	public static final String CODE_ATTRIBUTE = "code";

	public static final String ALIAS_ATTRIBUTE = "alias";

	public static final String TYPE_ATTRIBUTE = "type";

	public static final String VISIBLE_ATTRIBUTE = "visible";

	public static final String KEY_ATTRIBUTE = "key";

	public static final String NULLABLE_ATTRIBUTE = "nullable";

	public static final String PERSISTENCE_TYPE_ATTRIBUTE = "persistenceType";

	public static final String LENGTH_ATTRIBUTE = "length";

	public static final String DEFAULT_VALUE_ATTRIBUTE = "defaultvalue";

	public static final String EXTENDED_ATTRIBUTE = "extended";

	public static final String PERSISTENCE_ATTRIBUTE = "persistence";

	public static final String VALUE_ATTRIBUTE = "value";

	/**
	 * Holds the set produced by the last import or given to setFieldSet, and is the source for
	 * export; it stays null until one of those runs.
	 */
	private FieldSetMetadata fieldSet = null;

	/**
	 * Registers 'fieldset' as the supported element name for the inherited support checks such as
	 * canImport.
	 */
	public FieldSetMetadataElementFormater() {
		supportElementNames = new String[] { FIELD_SET_ELEMENT };
	}

	/**
	 * The element name is checked before anything is read. readFieldSet assigns fieldSet before
	 * validation runs, so after a validation failure getFieldSet returns the rejected set.
	 */
	@Override
	public void importObjectFromElement(Element element) throws XmlAccessException {
		if (!canImport(element)) {
			throw new XmlAccessException(StringFormater.format("Can't import object from '{}' element!", element.getName()));
		}
		readFieldSet(element);
		try {
			FieldSetMetadataValidator.validate(fieldSet);
		} catch (FieldMetadataException e) {
			throw new XmlAccessException(e);
		}
	}

	/**
	 * Validation runs before createRootElement, so an invalid set throws before anything is added
	 * to the given element. A null fieldSet fails inside the validator with a
	 * NullPointerException, because it calls getFieldCategories on it.
	 */
	@Override
	public Element exportObjectToElement(Element element) throws XmlAccessException {
		try {
			FieldSetMetadataValidator.validate(fieldSet);
		} catch (FieldMetadataException e) {
			throw new XmlAccessException(e);
		}
		Element elFiledSet = createRootElement(element, FIELD_SET_ELEMENT);
		return writeFieldSet(elFiledSet);
	}

	/**
	 * Replaces fieldSet with a fresh instance on each call. Name and description are set exactly
	 * as returned, while resource_url is applied only when present, leaving the FieldSetMetadata
	 * default otherwise.
	 */
	protected void readFieldSet(Element element) throws XmlAccessException {
		fieldSet = new FieldSetMetadata();

		String name = getAttribute(element, NAME_ATTRIBUTE, false);
		fieldSet.setName(name);

		String resourceUrl = getAttribute(element, RESOURCE_URL_ATTRIBUTE, true);
		if (resourceUrl != null) {
			fieldSet.setResourceUrl(resourceUrl);
		}

		String description = getAttribute(element, DESCRIPTION_ATTRIBUTE, false);
		fieldSet.setDescription(description);

		fieldSet.setFieldCategories(readCategories(element));
	}

	/**
	 * Walks only the direct 'category' children, in document order; other children are ignored,
	 * and an element with no categories yields an empty list.
	 */
	@SuppressWarnings("unchecked")
	protected List<FieldCategoryMetadata> readCategories(Element element) throws XmlAccessException {
		List<FieldCategoryMetadata> fieldCategories = new LinkedList<FieldCategoryMetadata>();
		for (Iterator it = element.elementIterator(CATEGORY_ELEMENT); it.hasNext();) {
			Element elCategory = (Element) it.next();
			FieldCategoryMetadata category = readCategory(elCategory);
			fieldCategories.add(category);
		}
		return fieldCategories;
	}

	/**
	 * The category name is set unconditionally; the description is applied only when present.
	 */
	protected FieldCategoryMetadata readCategory(Element element) throws XmlAccessException {
		FieldCategoryMetadata category = new FieldCategoryMetadata();

		String name = getAttribute(element, NAME_ATTRIBUTE, false);
		category.setName(name);

		String description = getAttribute(element, DESCRIPTION_ATTRIBUTE, true);
		if (description != null) {
			category.setDescription(description);
		}

		category.setFields(readFields(element));
		return category;
	}

	@SuppressWarnings("unchecked")
	protected List<FieldMetadata> readFields(Element element) throws XmlAccessException {
		List<FieldMetadata> fields = new LinkedList<FieldMetadata>();
		for (Iterator it = element.elementIterator(FIELD_ELEMENT); it.hasNext();) {
			Element elField = (Element) it.next();
			FieldMetadata field = readField(elField);
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Code, alias, name and type are read with the flag false and set unconditionally. Every other
	 * attribute is read with the flag true and applied only when non-null, so an absent attribute
	 * leaves the FieldMetadata default. Numeric and boolean text is converted through
	 * BaseTypeFactory.
	 */
	protected FieldMetadata readField(Element element) throws XmlAccessException {
		FieldMetadata field = new FieldMetadata();

		String code = getAttribute(element, CODE_ATTRIBUTE, false);
		field.setCode(BaseTypeFactory.intValue(code));

		String alias = getAttribute(element, ALIAS_ATTRIBUTE, false);
		field.setAlias(alias);

		String name = getAttribute(element, NAME_ATTRIBUTE, false);
		field.setName(name);

		String type = getAttribute(element, TYPE_ATTRIBUTE, false);
		field.setType(type);

		String visible = getAttribute(element, VISIBLE_ATTRIBUTE, true);
		if (visible != null) {
			field.setVisible(BaseTypeFactory.booleanValue(visible));
		}

		String description = getAttribute(element, DESCRIPTION_ATTRIBUTE, true);
		if (description != null) {
			field.setDescription(description);
		}

		String key = getAttribute(element, KEY_ATTRIBUTE, true);
		if (key != null) {
			field.setKey(BaseTypeFactory.booleanValue(key));
		}

		String nullable = getAttribute(element, NULLABLE_ATTRIBUTE, true);
		if (nullable != null) {
			field.setNullable(BaseTypeFactory.booleanValue(nullable));
		}

		String persistenceType = getAttribute(element, PERSISTENCE_TYPE_ATTRIBUTE, true);
		if (persistenceType != null) {
			field.setPersistenceType(persistenceType);
		}

		String length = getAttribute(element, LENGTH_ATTRIBUTE, true);
		if (length != null) {
			field.setLength(BaseTypeFactory.intValue(length));
		}

		String defaultValue = getAttribute(element, DEFAULT_VALUE_ATTRIBUTE, true);
		if (defaultValue != null) {
			field.setDefaultValue(defaultValue);
		}

		String value = getAttribute(element, VALUE_ATTRIBUTE, true);
		if (value != null) {
			field.setValue(value);
		}

		// An extended value that fails FieldMetadata.isValidExtended is dropped without an error,
		// so the field keeps its default instead of failing the import.
		String extended = getAttribute(element, EXTENDED_ATTRIBUTE, true);
		if (extended != null && FieldMetadata.isValidExtended(extended)) {
			field.setExtended(extended);
		}

		String persistence = getAttribute(element, PERSISTENCE_ATTRIBUTE, true);
		if (persistence != null) {
			field.setPersistence(BaseTypeFactory.booleanValue(persistence));
		}

		return field;
	}

	/**
	 * Fills the element that exportObjectToElement already created. resource_url is omitted when
	 * null; name and description are always passed.
	 */
	protected Element writeFieldSet(Element elFieldSet) {
		elFieldSet.addAttribute(NAME_ATTRIBUTE, fieldSet.getName());
		if (fieldSet.getResourceUrl() != null) {
			elFieldSet.addAttribute(RESOURCE_URL_ATTRIBUTE, fieldSet.getResourceUrl());
		}
		elFieldSet.addAttribute(DESCRIPTION_ATTRIBUTE, fieldSet.getDescription());
		writeCategories(elFieldSet, fieldSet.getFieldCategories());
		return elFieldSet;
	}

	/**
	 * Writes one 'category' child per entry, in list order, each carrying its own fields.
	 */
	protected void writeCategories(Element element, List<FieldCategoryMetadata> categories) {
		for (FieldCategoryMetadata category : categories) {
			Element elCategory = element.addElement(CATEGORY_ELEMENT);
			elCategory.addAttribute(NAME_ATTRIBUTE, category.getName());
			elCategory.addAttribute(DESCRIPTION_ATTRIBUTE, category.getDescription());
			writeFields(elCategory, category.getFields());
		}
	}

	/**
	 * Writes a compact form. Code, alias, name, type and description are always passed, with code
	 * as decimal text even when it is 0. Each flag is written for one value only: visible,
	 * nullable and persistence when false, key when true. Length is written only when positive, so
	 * 0 or a negative length is not stored.
	 */
	protected void writeFields(Element element, List<FieldMetadata> fields) {
		for (FieldMetadata field : fields) {
			Element elField = element.addElement(FIELD_ELEMENT);
			elField.addAttribute(CODE_ATTRIBUTE, String.valueOf(field.getCode()));
			elField.addAttribute(ALIAS_ATTRIBUTE, field.getAlias());
			elField.addAttribute(NAME_ATTRIBUTE, field.getName());
			elField.addAttribute(TYPE_ATTRIBUTE, field.getType());
			elField.addAttribute(DESCRIPTION_ATTRIBUTE, field.getDescription());

			if (!field.isVisible()) {
				elField.addAttribute(VISIBLE_ATTRIBUTE, String.valueOf(false));
			}
			if (field.isKey()) {
				elField.addAttribute(KEY_ATTRIBUTE, String.valueOf(true));
			}
			if (!field.isNullable()) {
				elField.addAttribute(NULLABLE_ATTRIBUTE, String.valueOf(false));
			}
			if (field.getPersistenceType() != null) {
				elField.addAttribute(PERSISTENCE_TYPE_ATTRIBUTE, field.getPersistenceType());
			}
			if (field.getLength() > 0) {
				elField.addAttribute(LENGTH_ATTRIBUTE, String.valueOf(field.getLength()));
			}
			if (field.getDefaultValue() != null) {
				elField.addAttribute(DEFAULT_VALUE_ATTRIBUTE, field.getDefaultValue());
			}
			if (field.getValue() != null) {
				elField.addAttribute(VALUE_ATTRIBUTE, field.getValue());
			}
			// The literal value "extended" is left out, as are nulls; any other value is written
			// as is.
			if (field.getExtended() != null && !field.getExtended().equals("extended")) {
				elField.addAttribute(EXTENDED_ATTRIBUTE, field.getExtended());
			}
			if (!field.isPersistence()) {
				elField.addAttribute(PERSISTENCE_ATTRIBUTE, "false");
			}
		}
	}

	public FieldSetMetadata getFieldSet() {
		return fieldSet;
	}

	/**
	 * Stores the given reference as is; it is validated only when exportObjectToElement runs.
	 */
	public void setFieldSet(FieldSetMetadata fieldSet) {
		this.fieldSet = fieldSet;
	}
}
