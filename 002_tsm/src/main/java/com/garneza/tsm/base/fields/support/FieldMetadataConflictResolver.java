package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldMetadata;
import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;

import java.util.Collection;

/**
 * Resolve the field conflict.Some fields are defined with different names but with
 * same field elements.For example:<br>
 * &lt;field name="DVC" Alias="DVC" extended="true"&gt;<br>
 * &lt;field name="VSYS" Alias="DVC" extended="true"&gt;<br>
 */
public interface FieldMetadataConflictResolver {

	/**
	 * @return Returns the customCategoryNames.
	 */
	public abstract Collection<String> getCustomCategoryNames();

	/**
	 * Resolve the conflict fields.
	 * @param conflictField conflict field to resolve.
	 * @return the field for instead.
	 * @throws FieldMetadataException if couldn't resolve.
	 */
	public abstract FieldMetadata resolve(FieldSetMetadata fieldSet,FieldMetadata conflictField) throws FieldMetadataException;

}
