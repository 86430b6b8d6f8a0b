package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldSetMetadata;

import java.util.Map;

/**
 * Load the metadata xml file and provide get methods to fetch metadata from file.
 *
 */
public interface FieldSetMetadataLoader {
	/**
	 * Given without the dot. It is used as the listing filter and is appended after '.' in
	 * createFileName.
	 */
	public static final String XML_EXTENSION = "xml";


	/**
	 * The method to return fieldset definitions.
	 * @return Returns the fieldSetDefinitions.
	 */
	Map<String,FieldSetMetadata> getFieldSetDefinitions();
}
