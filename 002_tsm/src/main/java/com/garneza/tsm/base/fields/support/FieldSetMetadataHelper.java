package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldCategoryMetadata;
import com.garneza.tsm.base.fields.FieldMetadata;
import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Provide some methods to manipulator with fieldset metadata.
 */
public abstract class FieldSetMetadataHelper {
	/**
	 * The separator in fieldSet name.
	 */
	public static final String NAME_SEPARATOR = "/";

	/**
	 * create a new fieldset metadata for the input parameters.
	 * the name is (parentName + "/" + baseName)
	 * @param baseName the baseName of the fieldset to create,includes not parent name,must not be empty.
	 * @param description the description of fieldset to create,must not be empty.
	 * @param parentFieldSet the parent fieldset to copy from.nullable.
	 * @return a new fieldset with new name and description.
	 * @throws FieldMetadataException if the parent fieldset couldn't be cloned.
	 */
	public static FieldSetMetadata createFieldSet(String baseName,String description,FieldSetMetadata parentFieldSet) throws FieldMetadataException{
		// Only the description is checked here. baseName is checked only when there is a parent,
		// and a root fieldset takes baseName unchanged as its name.
		Validate.notEmpty(description,"description is empty!");
		if(parentFieldSet == null) {
			FieldSetMetadata fieldSet = new FieldSetMetadata();
			fieldSet.setName(baseName);
			fieldSet.setDescription(description);
			return fieldSet;
		}else {
			String fieldSetName = createFieldSetName(baseName, parentFieldSet.getName());
			FieldSetMetadata fieldSet;
			try {
				// A clone is made so the parent stays unchanged. The copy then gets the child's
				// name.
				fieldSet = (FieldSetMetadata)parentFieldSet.clone();
			} catch (CloneNotSupportedException e) {
				throw new FieldMetadataException(e);
			} 
			fieldSet.setName(fieldSetName);
			fieldSet.setDescription(description);
			return fieldSet;
		}
	}
	
	/**
	 * Create the name of a fieldset.
	 * @param baseName the base name of field set.must not be empty and must not include "/" characher. it not to include the parent name.
	 * for example: get the root's child, the parentName is root and the baseName is child;
	 * @param parentName base name of parent fieldset, must not be empty. 
	 * @return a valid name of the fieldset.
	 * @throws IllegalArgumentException if baseName is empty or include "/" characher.
	 * @throws IllegalArgumentException if parentName is empty.
	 */
	public static String createFieldSetName(String baseName,String parentName) {
		Validate.notEmpty(baseName,"baseName is empty!");
		Validate.notEmpty(parentName,"parentName is empty!");
		// '/' separates hierarchy levels, and getParentName and getBaseName split on its last
		// occurrence. For example ("child", "root") gives "root/child".
		if(baseName.indexOf(FieldSetMetadataHelper.NAME_SEPARATOR)!=-1)
			throw new IllegalArgumentException("Name parameter could not include '/' character!");
		StringBuffer sb = new StringBuffer(baseName.length()+parentName.length()+1);
		sb.append(parentName);
		sb.append(FieldSetMetadataHelper.NAME_SEPARATOR);
		sb.append(baseName);
		return sb.toString();
	}

	/**
	 * Make the fieldset inherits the definitions of its parent, and differentiate with its parent.
	 * @param fieldSet to receive
	 * @param parentFieldSet content to inherits.
	 * @param resolver resolver to resolve conflicts.
	 * @return the fieldset after inherit from parent. 
	 * @throws FieldMetadataException see {@link #dealOverwriteField(FieldMetadata, FieldSetMetadata, FieldSetMetadata, FieldMetadataConflictResolver)}
	 * @see #dealNewField(FieldMetadata, FieldSetMetadata, FieldSetMetadata, FieldMetadataConflictResolver)
	 * @see #dealOverwriteField(FieldMetadata, FieldSetMetadata, FieldSetMetadata, FieldMetadataConflictResolver)
	 */
	public static FieldSetMetadata inherit(FieldSetMetadata fieldSet,FieldSetMetadata parentFieldSet,FieldMetadataConflictResolver resolver) throws FieldMetadataException {
		FieldSetMetadata newFieldSet;
		try {
			// The result is built from a clone of the parent. fieldSet only supplies its "new" and
			// "overwrite" fields, and callers must use the returned fieldset.
			newFieldSet = (FieldSetMetadata)parentFieldSet.clone();
		} catch (CloneNotSupportedException e) {
			throw new FieldMetadataException(e);
		} 
		// Marks every inherited field "extended", so that only the child's own "new" and
		// "overwrite" fields count as changes.
		clearFieldSetExtended(newFieldSet);
		List<FieldMetadata> extendedFields = fieldSet.findFieldDefinitionsByExtended("new");
		for(FieldMetadata field:extendedFields) {
			dealNewField(field,fieldSet,newFieldSet,resolver);
		}
		extendedFields = fieldSet.findFieldDefinitionsByExtended("overwrite");
		for(FieldMetadata field:extendedFields) {
			dealOverwriteField(field,fieldSet,newFieldSet,resolver);
		}
		return newFieldSet;
	}
	
	/**
	 * Reset all the fields'extended attributes for inheriting another metadata.
	 * @param fieldSet to reset.
	 */
	protected static void clearFieldSetExtended(FieldSetMetadata fieldSet) {
		Iterator<FieldMetadata> it = fieldSet.getFieldIterator();
		while(it.hasNext()) {
			FieldMetadata field = it.next();
			field.setExtended("extended");
		}
	}

	/**
	 *If "new" ,add the field to the destination fieldset unless it already has one of that name.
	 *@param field field need to manipulator.
	 *@param srcFieldSet field's original container. field which come from .
	 *@param dstFieldSet field's inherits Targets. parent of field's original container.
	 *@param resolver resolve conflict  
	 */
	protected static void  dealNewField(FieldMetadata field,FieldSetMetadata srcFieldSet, FieldSetMetadata dstFieldSet,FieldMetadataConflictResolver resolver){		
		FieldMetadata dstField = dstFieldSet.findFieldDefinitionByName(field.getName());
		// If the parent already has a field of this name, it wins and the "new" field is skipped.
		if (dstField !=null){
			return;
		}
		FieldCategoryMetadata dstCategory = getDstCategory(field, srcFieldSet,
				dstFieldSet, resolver);
		// The source field object itself is added, not a copy, so both fieldsets share it.
		dstCategory.getFields().add(field);
	}
	
	/**
	 * If "overwrite", overwrite existing field and move it to the source category.
	 * @param field field need to manipulator.
	 * @param srcFieldSet field's original container. field which come from .
	 * @param dstFieldSet field's inherits Targets. parent of field's original container.
	 * @param resolver resolve conflict 
	 * @throws FieldMetadataException if the destination has no such field or the conflict couldn't be resolved.
	 */
	protected static void  dealOverwriteField(FieldMetadata field,FieldSetMetadata srcFieldSet, FieldSetMetadata dstFieldSet,FieldMetadataConflictResolver resolver) throws FieldMetadataException{
		
		FieldMetadata dstField = dstFieldSet.findFieldDefinitionByName(field.getName());
		// An overwrite requires the parent to define a field of the same name.
		if (dstField == null) {
			throw new FieldMetadataException("Parent field set '" + dstFieldSet.getName() + "' has no field named '"
					+ field.getName() + "'!");
		}
		// A field whose alias differs from its name is treated as a conflict field. The resolver
		// picks the replacement target from the source field's name.
		if(!dstField.getAlias().equals(dstField.getName()))			//如果overwrite的field是conflict
			dstField = resolver.resolve(dstFieldSet, field);
		
		dstField.copy(field);		//如果overwrite的field是normal
		FieldCategoryMetadata dstCategory = getDstCategory(field, srcFieldSet,
				dstFieldSet, resolver);
		// The field is moved into the category named after its category in the source, which is
		// created if missing.
		dstFieldSet.move(dstField.getName(), dstCategory.getName());
	}
	
	/**
	 * Overwrite the existing field without resolving conflicts, and move it to the source category.
	 * @param field field need to manipulator.
	 * @param srcFieldSet field's original container.
	 * @param dstFieldSet field's inherits Targets.
	 * @param resolver resolver used to place a new category.
	 * @throws FieldMetadataException if the destination has no such field.
	 */
	protected static void dealOverrideField(FieldMetadata field,FieldSetMetadata srcFieldSet, FieldSetMetadata dstFieldSet,FieldMetadataConflictResolver resolver) throws FieldMetadataException{
		// Same as dealOverwriteField, except that conflict fields are overwritten in place without
		// the resolver.
		FieldMetadata dstField = dstFieldSet.findFieldDefinitionByName(field.getName());
		if (dstField == null) {
			throw new FieldMetadataException("Parent field set '" + dstFieldSet.getName() + "' has no field named '"
					+ field.getName() + "'!");
		}
		dstField.copy(field);
		FieldCategoryMetadata dstCategory = getDstCategory(field, srcFieldSet,
				dstFieldSet, resolver);
		dstFieldSet.move(dstField.getName(), dstCategory.getName());
	}
	
	/**
	 * The field must belong to a category in srcFieldSet. Returns the destination category with
	 * that category's name, creating it with the source's name and description when absent.
	 */
	protected static FieldCategoryMetadata getDstCategory(FieldMetadata field,FieldSetMetadata srcFieldSet, FieldSetMetadata dstFieldSet, FieldMetadataConflictResolver resolver){
		FieldCategoryMetadata srcCategory = srcFieldSet.findCategoryDefinitionByFieldName(field.getName());
		FieldCategoryMetadata dstCategory = dstFieldSet.findCategoryDefinitionByName(srcCategory.getName());
		if (dstCategory == null) {
			dstCategory = new FieldCategoryMetadata();
			dstCategory.setName(srcCategory.getName());
			dstCategory.setDescription(srcCategory.getDescription());
			// New categories go before the first custom category, so custom categories stay last.
			// The category is appended when there is none.
			int inx = getInsertIndex(dstFieldSet.getFieldCategories(),resolver.getCustomCategoryNames());
			if(inx!=-1)
				dstFieldSet.getFieldCategories().add(inx, dstCategory);
			else
				dstFieldSet.getFieldCategories().add(dstCategory);
			
		}
		return dstCategory;
	}
	
	/**
	 * Index of the first category whose name is listed, or -1. For example [A, B, C] with {C}
	 * gives 2.
	 */
	protected static int getInsertIndex(List<FieldCategoryMetadata> categories,Collection<String> categoryNames){
		int inx = 0;
		for(FieldCategoryMetadata category:categories){
			if(categoryNames.contains(category.getName())){
				return inx;
			}
			inx++;
		}
		return -1;
	}

	/**
	 * A new fieldset that keeps only fields whose alias differs from their name. Categories are
	 * new objects, but the fields are shared.
	 */
	public static FieldSetMetadata createDeterministicFieldSet(FieldSetMetadata fieldSet){
		FieldSetMetadata newFieldSet = new FieldSetMetadata();
	    newFieldSet.setName(fieldSet.getName());
	    newFieldSet.setDescription(fieldSet.getDescription());
	    newFieldSet.setFieldCategories(extractCategories(fieldSet.getFieldCategories()));
	    return newFieldSet;
	}
	
	protected static List<FieldCategoryMetadata> extractCategories(List<FieldCategoryMetadata> categories){
	      List<FieldCategoryMetadata> newCategories = new LinkedList<FieldCategoryMetadata>();
          for(FieldCategoryMetadata category:categories){
            	FieldCategoryMetadata newCategory = createDeterministicCategory(category);
                if(newCategory != null){
                   newCategories.add(newCategory);
                  }
            }
          return newCategories;
	}
	
	protected static FieldCategoryMetadata createDeterministicCategory(FieldCategoryMetadata category){
		List<FieldMetadata> fields = extractFields(category.getFields());
		// Returning null makes extractCategories drop categories left with no fields.
		if(fields.size() == 0){
			return null;
		}
		FieldCategoryMetadata newCategory = new FieldCategoryMetadata();
		newCategory.setName(category.getName());
		newCategory.setDescription(category.getDescription());
		newCategory.setFields(fields);
		return newCategory;
	}
	
	protected static List<FieldMetadata> extractFields(List<FieldMetadata> fields){
		List<FieldMetadata> newFields = new LinkedList<FieldMetadata>();
		for(FieldMetadata field:fields){
			// This is the same alias-versus-name test that dealOverwriteField uses to spot
			// conflict fields.
			if(!field.getAlias().equals(field.getName())){
				newFields.add(field);
				}
		}
		return newFields;
	}
	
	
	/**
	 * Split fieldset name into these names 
	 * @param name of field set
	 * @return the String array of these names
	 */
	public static String[] splitName2Array(String name){
		// Adjacent separators count as one and leading or trailing ones are dropped: "a//b/" gives
		// ["a", "b"].
		return StringUtils.split(name, FieldSetMetadataHelper.NAME_SEPARATOR);
	}
	
	/**
	 * Join the String array into field set name
	 * @param nameArray array of name parts
	 * @return field set name.
	 */
	public static String joinArray2Name(String[] nameArray) {
		return StringUtils.join(nameArray, FieldSetMetadataHelper.NAME_SEPARATOR);
	}
	
	/**
	 * get the parent name of a fieldset .
	 * @param name the fieldset name.
	 * @return the parent fieldset's name, or null if it has none.
	 */
	public static String getParentName(String name) {
		// "root/a/b" gives "root/a". A top-level "root" gives null, which findNodeByName maps to
		// the tree root.
		int index = name.lastIndexOf(NAME_SEPARATOR);
		if (index != -1 ) {
			return name.substring(0,index);
		}
		return null;
	}
	
	/**
	 * get the base name of a fieldset .
	 * @param name the fieldset to extracts baseName from.
	 * @return the base name of the fieldset.
	 */
	public static String getBaseName(String name) {
		// "root/a/b" gives "b". A name without '/' is returned whole.
		int index = name.lastIndexOf(NAME_SEPARATOR);
		if(index!=-1){
			return name.substring(index+1);
		}
		return name;
	}
	
}
