/*
 * Answers field-metadata lookups and creates typed values from text, using a map of
 * FieldSetWrapper objects keyed by set name plus one designated base set. Lookups by code or by
 * name always go to the base set. Lookups by alias go to a named set, and createTypeByAlias falls
 * back to the base set when the alias is missing there. Each create method replaces a null value
 * with the field's default, when one is defined, before passing type, value and format to
 * BaseTypeFactory.createInstance.
 */
package com.garneza.tsm.base.fields.util;

import com.garneza.tsm.base.fields.FieldAware;
import com.garneza.tsm.base.fields.FieldMetadata;
import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;
import com.garneza.tsm.base.fields.support.FieldSetMetadataLoader;
import com.garneza.tsm.base.fields.support.FieldSetMetadataLoaderFactory;
import com.garneza.tsm.base.type.BaseTypeCreateException;
import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.util.StringFormater;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class FieldTypeDefinitionImpl implements FieldTypeDefinition {

    public static final String BASE_FIELD_SET_NAME = "BASE";

    /**
     * This default is used when a constructor receives a null base name. The base set is not
     * checked at construction, so a missing base set is only found when a lookup needs it.
     */
    private String baseFieldSetName = BASE_FIELD_SET_NAME;

    private Map<String, FieldSetWrapper> fieldSets = new HashMap<String, FieldSetWrapper>();
    
    public FieldTypeDefinitionImpl(String metadataPath, String baseFieldSetName)
            throws FieldMetadataException {
        // Sets are keyed by FieldSetMetadata.getName() rather than by the loader's keys, and when
        // names repeat, the later set is kept.
        FieldSetMetadataLoader loader = FieldSetMetadataLoaderFactory
                .createLoader(metadataPath);
        Collection<FieldSetMetadata> c = loader.getFieldSetDefinitions()
                .values();
        FieldSetMetadata fieldSet;
        for (Iterator<FieldSetMetadata> it = c.iterator(); it
                .hasNext();) {
            fieldSet = it.next();
            fieldSets.put(fieldSet.getName(), new FieldSetWrapper(
                    fieldSet));
        }
        if (baseFieldSetName != null) {
            this.baseFieldSetName = baseFieldSetName;
        }        
    }

    public FieldTypeDefinitionImpl(Map<String, FieldSetWrapper> fieldSets,
            String baseFieldSetName) throws FieldMetadataException {
        Validate.notNull(fieldSets, "fieldSets is null!");
        if (baseFieldSetName != null) {
            this.baseFieldSetName = baseFieldSetName;
        }
        // The caller's map is kept by reference, so later changes to it are seen by this instance.
        this.fieldSets = fieldSets;
    }

    protected FieldSetWrapper getBaseFieldSetWrapper() {
        return fieldSets.get(baseFieldSetName);
    }

    @Override
    public Object createTypeByAlias(String fieldSetName, String alias,
            String value, String format) throws BaseTypeCreateException {
        Validate.notEmpty(fieldSetName, "fieldSetName is empty!");
        Validate.notEmpty(alias, "alias is empty!");
        FieldSetWrapper fieldSet = fieldSets.get(fieldSetName);
        if (fieldSet == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "Field set '{}' doesn't exist!", fieldSetName));
        }
        // The named set is searched first and the base set second. For example, alias "amount"
        // missing from set "ORDER" but present in the base set is created with the base field's
        // type. If the named set is the base set, the second lookup repeats the first and the
        // alias error follows.
        FieldMetadata field = fieldSet.findFieldDefinitionByAlias(alias);
        if (field == null) {
            fieldSet = getBaseFieldSetWrapper();
            if (fieldSet == null) {
                throw new IllegalArgumentException(StringFormater.format(
                        "Field set '{}' doesn't exist!", baseFieldSetName));
            }
            field = fieldSet.findFieldDefinitionByAlias(alias);
            if (field == null) {
                throw new IllegalArgumentException(StringFormater.format(
                        "Field's alias named '{}' doesn't exist!", alias));
            }
        }
        // Only a null value takes the default; an empty string is passed through unchanged.
        if (value == null && field.getDefaultValue() != null) {
            value = field.getDefaultValue();
        }
        return BaseTypeFactory.createInstance(field.getType(), value, format);
    }

    @Override
    public Object createTypeByCode(int code, String value, String format)
            throws BaseTypeCreateException {
        // Codes must be positive, so 0 and negative codes fail here with IllegalArgumentException
        // before any lookup.
        Validate.isTrue(code > 0, "code less than 0!");
        FieldSetWrapper fieldSet = fieldSets.get(baseFieldSetName);
        if (fieldSet == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "Field set '{}' doesn't exist!", baseFieldSetName));
        }
        FieldMetadata field = fieldSet.findFieldDefinitionByCode(code);
        if (field == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "Field's code '{}' doesn't exist!", code));
        }
        if (value == null && field.getDefaultValue() != null) {
            value = field.getDefaultValue();
        }
        return BaseTypeFactory.createInstance(field.getType(), value, format);
    }

    @Override
    public Object createTypeByName(String name, String value, String format)
            throws BaseTypeCreateException {
        Validate.notEmpty(name, "name is empty!");
        FieldSetWrapper fieldSet = getBaseFieldSetWrapper();
        if (fieldSet == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "Field set '{}' doesn't exist!", baseFieldSetName));
        }
        FieldMetadata field = fieldSet.findFieldDefinitionByName(name);
        if (field == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "Field's name '{}' doesn't exist!", name));
        }
        if (value == null && field.getDefaultValue() != null) {
            value = field.getDefaultValue();
        }
        return BaseTypeFactory.createInstance(field.getType(), value, format);
    }

    @Override
    public List<FieldAware> listField(String fieldSetName) {
        Validate.notEmpty(fieldSetName, "fieldSetName is empty!");
        FieldSetWrapper fieldSet = fieldSets.get(fieldSetName);
        // Returns a new list in the set's iteration order that holds the field objects themselves.
        List<FieldAware> fields = new LinkedList<FieldAware>();
        Iterator<FieldMetadata> it = fieldSet.getFieldSet()
                .getFieldIterator();
        while (it.hasNext()) {
            fields.add(it.next());
        }
        return fields;
    }

    @Override
    public List<String> listFieldSet() {
        List<String> names = new LinkedList<String>();
        // Returns a new list, so callers can change it without affecting fieldSets; its order
        // follows HashMap iteration.
        names.addAll(fieldSets.keySet());
        return names;
    }

    @Override
    public FieldAware getFieldByAlias(String fieldSetName, String alias) {
        Validate.notEmpty(fieldSetName, "fieldSetName is empty!");
        Validate.notEmpty(alias, "alias is empty!");
        FieldSetWrapper fieldSet = fieldSets.get(fieldSetName);
        if (fieldSet == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "Field set '{}' doesn't exist!", fieldSetName));
        }
        // Unlike createTypeByAlias, this has no base-set fallback, so an unknown alias returns
        // null.
        return fieldSet.findFieldDefinitionByAlias(alias);
    }

    @Override
    public FieldAware getFieldByCode(int code) {
        FieldSetWrapper fieldSet = getBaseFieldSetWrapper();
        if (fieldSet == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "Field set '{}' doesn't exist!", baseFieldSetName));
        }
        // There is no positive-code check here, and an unknown code returns null.
        return fieldSet.findFieldDefinitionByCode(code);
    }

    @Override
    public FieldAware getFieldByName(String name) {
        Validate.notEmpty(name, "name is empty!");
        FieldSetWrapper fieldSet = getBaseFieldSetWrapper();
        return fieldSet.findFieldDefinitionByName(name);
    }

}
