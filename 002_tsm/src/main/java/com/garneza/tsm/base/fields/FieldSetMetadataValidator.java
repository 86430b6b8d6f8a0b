/*
 * Checks a FieldSetMetadata for duplicate identifiers, throwing FieldMetadataException on the
 * first clash and returning true otherwise. Category names are checked first, then codes, names,
 * aliases and descriptions across the fields that getFieldIterator yields.
 */
package com.garneza.tsm.base.fields;

import com.garneza.tsm.util.StringFormater;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class FieldSetMetadataValidator {

	public static boolean validate(FieldSetMetadata fieldSet) throws FieldMetadataException {
		validateCategories(fieldSet.getFieldCategories().iterator());
		validateFields(fieldSet.getFieldIterator());
		return true;
	}

	public static boolean validateCategories(Iterator<FieldCategoryMetadata> categoryIterator) throws FieldMetadataException {
		Set<String> nameSet = new HashSet<String>();
		while (categoryIterator.hasNext()) {
			FieldCategoryMetadata category = categoryIterator.next();
			// Set.add returns false for a name already seen, which is how a duplicate is found;
			// two null names also clash.
			if (!nameSet.add(category.getName()))
				throw new FieldMetadataException(StringFormater.format("The name of category '{}' conflicted!", category.getName()));
		}
		return true;
	}

	/**
	 * Each property has its own set, so one field's name may equal another field's alias. HashSet
	 * holds a single null, so a second null name, alias or description counts as a conflict. Code
	 * 0 is exempt: two fields with code 0 pass, but a second field with code 5 throws.
	 */
	public static boolean validateFields(Iterator<FieldMetadata> fieldIterator) throws FieldMetadataException {
		Set<Integer> codeSet = new HashSet<Integer>();
		Set<String> nameSet = new HashSet<String>();
		Set<String> aliasSet = new HashSet<String>();
		Set<String> descriptionSet = new HashSet<String>();
		while (fieldIterator.hasNext()) {
			FieldMetadata field = fieldIterator.next();
			if (field.getCode() != 0 && !codeSet.add(field.getCode()))
				throw new FieldMetadataException("The code of field '" + field.getCode() + "' conflicted!");
			if (!nameSet.add(field.getName()))
				throw new FieldMetadataException("The name of field '" + field.getName() + "' conflicted!");
			if (!aliasSet.add(field.getAlias()))
				throw new FieldMetadataException("The alias of field '" + field.getAlias() + "' conflicted!");
			if (!descriptionSet.add(field.getDescription()))
				throw new FieldMetadataException("The description of field '" + field.getDescription() + "' conflicted!");
		}
		return true;
	}
}
