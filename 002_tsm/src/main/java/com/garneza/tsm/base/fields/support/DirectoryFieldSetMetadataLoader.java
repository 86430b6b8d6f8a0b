package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;
import com.garneza.tsm.base.fields.FieldSetMetadataElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.PathUtils;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.io.PatternFileNameFilter;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Load all the fieldset metadata from a directory.
 *
 */
public class DirectoryFieldSetMetadataLoader extends CommonFieldSetMetadataLoader{
	protected String managePath;
	
	/**
	 * Constructor a <code>DirectoryFieldSetMetadataLoader</code>.
	 */
	public DirectoryFieldSetMetadataLoader(String managePath) throws FieldMetadataException{
		// The canonical path is used as the prefix for new file names in createFileName.
		this.managePath = PathUtils.translatePath2CanonicalPath(managePath);
		fieldSetFiles = getFiles();
		load();
	}

	/**
	 * List the xml files in the manage path, as full paths.
	 */
	protected String[] getFiles() {
		File dir = new File(managePath);
		// File.list returns names relative to the directory, so each is joined to it.
		String[] names = dir.list(new PatternFileNameFilter(XML_EXTENSION));
		for (int i = 0; i < names.length; i++) {
			names[i] = new File(dir, names[i]).getPath();
		}
		return names;
	}
	
	

	/**
	 * @return the managePath
	 */
	public String getManagePath() {
		return managePath;
	}

	/**
	 * Add a fieldset to directory.
	 * @param fileName the name of file where to save.
	 * @param fieldSet the fieldset to save.
	 */
	public void addFieldSetDefinition(String fileName,FieldSetMetadata fieldSet) {
		String pathName = createFileName(fileName);
		// Duplicates are detected by file path, not by fieldset name.
		FieldSetMetadata sameFieldSet = fieldSetDefinitions.get(pathName);
		if(sameFieldSet == null) {
			fieldSetDefinitions.put(pathName, fieldSet);
			return;
		}
		throw new IllegalArgumentException(StringFormater.format("The fieldset '{} has been existed!",fieldSet.getName()));
	}
	
	/**
	 * Create a file name for a fieldset.
	 * @param fileName file base name
	 * @return a full file path.
	 */
	protected String createFileName(String fileName) {
		// The extra 5 covers the separator, '.' and "xml", so "/m" with "a" gives "/m/a.xml".
		StringBuffer sb = new StringBuffer(managePath.length()+fileName.length()+5);
		sb.append(managePath);
		sb.append(File.separatorChar);
		sb.append(fileName);
		sb.append('.');
		sb.append(XML_EXTENSION);
		return sb.toString();
		
	}
	
	/**
	 * Save a list of fieldset to disk.
	 * @param nameList the name list of fieldset to save.
	 */
	public void saveFieldSet(List<String> nameList) {
		// Matches by fieldset name, so every entry with a listed name is written, in path order. A
		// failure is printed, the loop continues, and the first failure is thrown at the end.
		FieldMetadataException failure = null;
		for(Map.Entry<String, FieldSetMetadata> entry:fieldSetDefinitions.entrySet()) {
			if(nameList.contains(entry.getValue().getName())) {
				try {
					saveFieldSet(entry.getKey(),entry.getValue());
				} catch (FieldMetadataException e) {
					e.printStackTrace();
					if(failure == null) {
						failure = e;
					}
				}
			}
		}
		if(failure != null) {
			throw new IllegalStateException(failure.getMessage(), failure);
		}
	}
	
	/**
	 * Save all fieldset to disk.
	 */
	public void saveAll() {
		// A failed save is printed and does not stop the remaining files; the first failure is thrown at the end.
		FieldMetadataException failure = null;
		for(Map.Entry<String, FieldSetMetadata> entry:fieldSetDefinitions.entrySet()) {
			try {
				saveFieldSet(entry.getKey(),entry.getValue());
			} catch (FieldMetadataException e) {
				e.printStackTrace();
				if(failure == null) {
					failure = e;
				}
			}
		}
		if(failure != null) {
			throw new IllegalStateException(failure.getMessage(), failure);
		}
	}

	/**
	 * Export a fieldset to a file.
	 * @param filePath the file to write.
	 * @param fieldSet the fieldset to export.
	 */
	protected void saveFieldSet(String filePath, FieldSetMetadata fieldSet) throws FieldMetadataException{
		DefaultDocumentFormater formater = new DefaultDocumentFormater();
		FieldSetMetadataElementFormater elementFormater = new FieldSetMetadataElementFormater();
		elementFormater.setFieldSet(fieldSet);
		formater.setFormater(elementFormater);
		try {
			formater.exportObjectToFile(filePath);
		}catch(XmlAccessException e) {
			throw new FieldMetadataException(StringFormater.format("Export fieldset '{}'to '{}' failed!",fieldSet.getName(),filePath),e);
		}
	}

	/**
	 * Remove a fieldset from directory.
	 * @param name the name of the fieldset whose file is deleted.
	 */
	public void removeFieldSetDefinition(String name) {
		// Deletes the file of every entry with this name. The entries themselves are removed from
		// fieldSetDefinitions.
		for(Iterator<Map.Entry<String, FieldSetMetadata>> it = fieldSetDefinitions.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, FieldSetMetadata> entry = it.next();
			if(entry.getValue().getName().equals(name)) {
				File file = new File(entry.getKey());
				file.delete();
				it.remove();
			}
		}
	}
	
}
