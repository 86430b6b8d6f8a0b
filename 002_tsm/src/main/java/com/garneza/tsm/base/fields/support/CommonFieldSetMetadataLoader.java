/*
 * Loads field-set metadata from a list of XML files at construction and keeps it in a map sorted
 * by file path. Each file is parsed by one shared document formater that is given a new element
 * formater, and the parsed field set is stored under that file's name. Subclasses can use the
 * protected constructor, set fieldSetFiles themselves and then call load.
 */
package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;
import com.garneza.tsm.base.fields.FieldSetMetadataElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.io.PatternFileNameFilter;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.Validate;

/**
 * The common implements of <code>FieldSetMetadataLoader</code>.
 */
public class CommonFieldSetMetadataLoader implements FieldSetMetadataLoader {
	protected String[] fieldSetFiles;

	/**
	 * This map itself is returned by getFieldSetDefinitions, so callers that change it change the
	 * loader's state.
	 */
	protected Map<String,FieldSetMetadata> fieldSetDefinitions = new TreeMap<String,FieldSetMetadata>();
	
	/**
	 * Constructor a <code>CommonFieldSetMetadataLoader</code>.
	 */
	protected CommonFieldSetMetadataLoader() {
	}
	
	/**
	 * Constructor a <code>CommonFieldSetMetadataLoader</code>,initialized with array of
	 * metadata xml file names.
	 * @param fieldSetFiles the array of metadata xml file names.
	 * @throws FieldMetadataException if loading metadata failed.
	 */
	public CommonFieldSetMetadataLoader(String[] fieldSetFiles) throws FieldMetadataException{
		// A null or zero-length array throws IllegalArgumentException before anything is loaded.
		Validate.notEmpty(fieldSetFiles,"fieldSetFiles is empty!");
		this.fieldSetFiles = fieldSetFiles;
		load();
	}

	/**
	 * Load metadatas from file to memory.
	 */
	protected void load() throws FieldMetadataException{
		DefaultDocumentFormater formater = new DefaultDocumentFormater();
		for(int i=0;i<fieldSetFiles.length;i++) {
			// Each file gets its own element formater, so each parse yields a separate field set.
			FieldSetMetadataElementFormater elementFormater = new FieldSetMetadataElementFormater();
			formater.setFormater(elementFormater);
			try {
				formater.importObjectFromFile(fieldSetFiles[i]);
			}catch(XmlAccessException e) {
				// The first failing file stops the loop, but files loaded before it stay in the
				// map.
				throw new FieldMetadataException(StringFormater.format("Import file '{}' failed!",fieldSetFiles[i]),e);
			}
			// If a name appears twice in fieldSetFiles, the later parse replaces the earlier
			// entry.
			fieldSetDefinitions.put(fieldSetFiles[i], elementFormater.getFieldSet());
		}
	}
	
	
	/**
	 * @see com.garneza.tsm.base.fields.support.FieldSetMetadataLoader#getFieldSetDefinitions()
	 */
	 public Map<String,FieldSetMetadata> getFieldSetDefinitions() {
		 return fieldSetDefinitions;
	 }

	protected String[] getFiles(String managePath) {
		File dir = new File(managePath);
		// File.list returns bare names relative to managePath, and it returns null if the path is
		// not a readable directory.
		return dir.list(new PatternFileNameFilter(XML_EXTENSION));
	}
	
	/**
	 * @return Returns the fieldSetFiles.
	 */
	public String[] getFieldSetFiles() {
		return fieldSetFiles;
	}
}
