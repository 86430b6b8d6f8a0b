/*
 * Wraps one FieldSetMetadata with three lookup indexes, by code, by name and by alias, all built
 * once in the constructor. Lookups return the indexed FieldMetadata objects themselves, or null
 * when the key is absent. Fields added to the wrapped set after construction are not indexed.
 */
package com.garneza.tsm.base.fields.util;

import com.garneza.tsm.base.fields.FieldMetadata;
import com.garneza.tsm.base.fields.FieldSetMetadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FieldSetWrapper {
    
    private FieldSetMetadata fieldSet;

    /**
     * Keys are the boxed field codes, and findFieldDefinitionByCode boxes its int argument to
     * match them.
     */
    private Map<Integer, FieldMetadata> codeMap = new HashMap<Integer, FieldMetadata>();

    private Map<String, FieldMetadata> nameMap = new HashMap<String, FieldMetadata>();

    private Map<String, FieldMetadata> aliasMap = new HashMap<String, FieldMetadata>();

    public FieldSetWrapper(FieldSetMetadata fieldSet) {
        buildfieldMap(fieldSet);
        this.fieldSet = fieldSet;
    }

    /**
     * When two fields share a name, alias or code, the field that comes later in iteration order
     * is the one kept in that index.
     */
    protected void buildfieldMap(FieldSetMetadata fieldSet) {
        Iterator<FieldMetadata> it = fieldSet.getFieldIterator();
        FieldMetadata field;
        while (it.hasNext()) {
            field = it.next();
            nameMap.put(field.getName(), field);
            aliasMap.put(field.getAlias(), field);
            codeMap.put(field.getCode(), field);
        }
    }

    /**
     * 根据所给的编号，查询对应的字段元信息。如果没有，则返回null
     * 
     * @param code
     *            字段编码
     * @return 该编码对应的字段元信息。如果该编码不存在，则返回null
     */
    public FieldMetadata findFieldDefinitionByCode(int code) {
        return codeMap.get(code);
    }

    /**
     * 根据字段名找到对应的元字段。如果没有，则返回null
     * 
     * @param name
     *            字段名
     * @return 该字段名对应的元字段。如果被字段名不存在，则返回null
     */
    public FieldMetadata findFieldDefinitionByName(String name) {
        return nameMap.get(name);
    }

    /**
     * 根据别名找到对应的元字段。如果没有，则返回null。直接返回集合中的值，不拷贝
     * 
     * @param alias
     *            别名
     * @return 该别名对应的元字段。如果该别名不存在，则返回null
     */
    public FieldMetadata findFieldDefinitionByAlias(String alias) {
        return aliasMap.get(alias);
    }

    /**
     * 返回对应的字段集元数据。返回的是一个引用，不是拷贝
     */
    public FieldSetMetadata getFieldSet() {
        return fieldSet;
    }
}
