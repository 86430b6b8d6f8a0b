package com.garneza.tsm.base.fields.util;

import com.garneza.tsm.base.fields.FieldAware;
import com.garneza.tsm.base.type.BaseTypeCreateException;

import java.util.List;

/**
 * Field metadata and value creation over named field sets. Lookups by code or by name always use
 * the base field set. Lookups by alias name their field set explicitly.
 */
public interface FieldTypeDefinition {

    /**
     * 返回所有字段集
     */
    List<String> listFieldSet();

    /**
     * 指定字段集中所有字段
     * 
     * @param fieldSetName
     */
    List<FieldAware> listField(String fieldSetName);

    /**
     * 创建基础字段集中指定code的实例
     * 
     * @param code
     * @param value
     * @param format
     * @return 实例对象
     * @throws BaseTypeCreateException
     */
    Object createTypeByCode(int code, String value, String format)
            throws BaseTypeCreateException;

    /**
     * 创建基础字段集中指定name的实例
     * 
     * @param name
     * @param value
     * @param format
     * @throws BaseTypeCreateException
     */
    Object createTypeByName(String name, String value, String format)
            throws BaseTypeCreateException;

    /**
     * 创建指定字段集中指定别名的实例
     * 
     * @param fieldSetName
     * @param alias
     * @param value
     * @param format
     * @throws BaseTypeCreateException
     */
    Object createTypeByAlias(String fieldSetName, String alias, String value,
            String format) throws BaseTypeCreateException;

    /**
     * 返回基础字段集中的指定字段元信息
     * 
     * @param code
     */
    FieldAware getFieldByCode(int code);

    /**
     * 返回基础字段集中的指定字段元信息
     * 
     * @param name
     */
    FieldAware getFieldByName(String name);

    /**
     * 返回指定字段集中指定别名的字段元信息
     * 
     * @param fieldSetName
     * @param alias
     */
    FieldAware getFieldByAlias(String fieldSetName, String alias);
}
