package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldMetadata;
import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolve the field conflict.Some fields are defined with different names but with
 * same field elements.For example:<br>
 * &lt;field name="DVC" Alias="DVC" extended="true"&gt;<br>
 * &lt;field name="VSYS" Alias="DVC" extended="true"&gt;<br>
 */
public class FieldMetadataConflictResolverImpl implements FieldMetadataConflictResolver {
	
	/**
	 * Only the values are reported as custom category names.
	 */
	private Map<String,String> customCategory = new HashMap<String,String>();
	
	/**
	 * @see com.garneza.tsm.base.fields.support.FieldMetadataConflictResolver#getCustomCategoryNames()
	 */
	public Collection<String> getCustomCategoryNames() {
		return customCategory.values();
	}

	/**
	 * Resolve the conflict fields.
	 * @param conflictField conflict field to resolve.
	 * @return the field for instead.
	 * @throws FieldMetadataException if couldn't resolve.
	 */
	public FieldMetadata resolve(FieldSetMetadata fieldSet,FieldMetadata conflictField) throws FieldMetadataException{
		 // The replacement is the next name in the numeric sequence, for example "DVC1" to "DVC2".
		 // It must already be defined in the fieldset. No field is created here, so the sequence
		 // is limited to the fields that are predefined.
		 String fieldName = CustomFieldMetadataNameStrategy.getNextName(conflictField.getName());
		 FieldMetadata newField = fieldSet.findFieldDefinitionByName(fieldName);
		 if(newField == null)
			 throw new FieldMetadataException("Couldn't find field '"+fieldName+"'! May be custom field exhausted!");
		 return newField;
	}

	/**
	 * @return the customCategory
	 */
	public Map<String, String> getCustomCategory() {
		return customCategory;
	}

	/**
	 * @param customCategory the customCategory to set
	 */
	public void setCustomCategory(Map<String, String> customCategory) {
		// The map is stored as given, not copied.
		this.customCategory = customCategory;
	}

	
}
