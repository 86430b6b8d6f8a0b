/*
 * Static entry points that build a FieldTypeDefinitionImpl. One loads the field sets from a
 * metadata path; the other takes an existing map of wrappers keyed by set name. A null
 * baseFieldSetName keeps the implementation's default base set name.
 */
package com.garneza.tsm.base.fields.util;

import com.garneza.tsm.base.fields.FieldMetadataException;

import java.util.Map;

public abstract class FieldTypeDefinitionFactory {

    /**
     * 
     * @param metadataPath
     *            元数据所在路径
     * @param baseFieldSetName
     *            基础字段集名
     * @throws FieldMetadataException
     */
    public static FieldTypeDefinition createDefinition(String metadataPath,
            String baseFieldSetName) throws FieldMetadataException {
        return new FieldTypeDefinitionImpl(metadataPath, baseFieldSetName);
    }

    /**
     * 
     * @param fieldSets
     * @param baseFieldSetName
     * @throws FieldMetadataException
     */
    public static FieldTypeDefinition createDefinition(
            Map<String, FieldSetWrapper> fieldSets, String baseFieldSetName)
            throws FieldMetadataException {
        return new FieldTypeDefinitionImpl(fieldSets, baseFieldSetName);
    }
}
