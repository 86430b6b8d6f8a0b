/*
 * Converts between a map of field aliases to values and a compact string keyed by numeric field
 * codes. The constructor loads every field set through a FieldSetMetadataLoader and wraps each one
 * in a FieldSetWrapper keyed by set name. fieldAliasMap2CodeString looks up each alias to find its
 * code and writes enclosed code=value segments. codeString2Map splits such a string back into
 * code-to-text pairs. codeString2FieldAliasMap turns those pairs into typed values keyed by alias,
 * and it finds the field set through the entry whose code is "0".
 */
package com.garneza.tsm.base.fields.util;

import com.garneza.tsm.base.fields.FieldMetadata;
import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;
import com.garneza.tsm.base.fields.support.FieldSetMetadataLoader;
import com.garneza.tsm.base.fields.support.FieldSetMetadataLoaderFactory;
import com.garneza.tsm.base.type.BaseTypeCreateException;
import com.garneza.tsm.base.type.BaseTypeFactory;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.StringSpliter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldMap2String {

    private static final Logger logger = LoggerFactory
            .getLogger(FieldMap2String.class);

    /**
     * This map key carries the field-set name on the alias side, while on the code side the name
     * is expected under DEF_NAME_CODE.
     */
    public static final String DEF_NAME = "DEF_NAME";

    public static final String DEF_NAME_CODE = "0";

    public static final String NULL = "NULL";

    public static final String EQUAL = "=";

    public static final char SEPARATOR = ',';
    
    public static final char BEGIN_ENCLOSURE = '『';
    
    public static final char END_ENCLOSURE = '』';

    /**
     * Keyed by FieldSetMetadata.getName(), so when two loaded sets share a name, only the later
     * one is kept.
     */
    private Map<String, FieldSetWrapper> fieldSets = new HashMap<String, FieldSetWrapper>(
            256);

    public FieldMap2String(String metadataPath) throws FieldMetadataException {
        FieldSetMetadataLoader loader = FieldSetMetadataLoaderFactory
                .createLoader(metadataPath);
        Collection<FieldSetMetadata> c = loader.getFieldSetDefinitions()
                .values();
        for (FieldSetMetadata fieldSet : c) {
            fieldSets.put(fieldSet.getName(),
                    new FieldSetWrapper(fieldSet));
        }
    }

    /**
     * The format of map string:BEGIN_ENCLOSURE+code+EQUAL+value+END_ENCLOSURE,+...
     */
    public String fieldAliasMap2CodeString(Map<String, Object> map) {
        // This changes the caller's map: when no set name is given, "TYPEDEF" is written into it
        // under DEF_NAME.
        String fieldSetName = (String) map.get(DEF_NAME);
        if (fieldSetName == null)
        {
            fieldSetName = "TYPEDEF";
            map.put(DEF_NAME, fieldSetName);
        }
        FieldSetWrapper fieldSet = fieldSets.get(fieldSetName);
        if (fieldSet == null) {
            throw new IllegalArgumentException(StringFormater.format(
                "There is no fieldset named '{}'!", fieldSetName));
        } 
        
        boolean first = true;
        FieldMetadata field;
        StringBuilder sb = new StringBuilder(512);
        String value;
        // The DEF_NAME entry is encoded like any other, so it appears in the string only if the
        // set maps alias DEF_NAME to a field, and it survives a round trip only if that field's
        // code is 0. Segments follow the map's iteration order. Null values are skipped, and
        // unknown aliases are skipped with a warning.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            field = fieldSet.findFieldDefinitionByAlias(entry
                    .getKey());
            if (field == null) {
                logger
                        .warn(StringFormater.format(
                                "Fieldset '{}' has no field named '{}'!",
                                fieldSetName, entry.getKey()));
                continue;
            }
            // The separator goes before every segment except the first one written, so two kept
            // entries with codes 0 and 5 produce 『0=…』,『5=…』.
            if (!first) {
                sb.append(SEPARATOR);
            }
            value = BaseTypeFactory.toString(entry.getValue(),
                    null);
            sb.append(BEGIN_ENCLOSURE);
            sb.append(field.getCode());
            sb.append(EQUAL);
            sb.append(value);
            sb.append(END_ENCLOSURE);
            first = false;
        }
        return sb.toString();
    }

    public Map<String, Object> codeString2FieldAliasMap(
            String mapString) {
        Map<String, String> kv = codeString2Map(mapString);
        Map<String, Object> map = new HashMap<String, Object>();
        String fieldSetName = kv.get(DEF_NAME_CODE);
        if (fieldSetName == null) {
            throw new IllegalArgumentException(StringFormater.format(
                    "map has no '{}' field!", DEF_NAME_CODE));
        }
        FieldSetWrapper fieldSet = fieldSets.get(fieldSetName);
        if (fieldSet == null) {
            throw new IllegalArgumentException(StringFormater.format(
                "There is no fieldset named '{}'!", fieldSetName));
        } 
        Object value;
        FieldMetadata field;
        int code;
        for (Map.Entry<String, String> entry : kv.entrySet()) {
            // Every key, including "0", is parsed as a code and looked up. Codes missing from the
            // set, and values that fail to convert, are logged and dropped, so the result can hold
            // fewer entries than the string.
            code = BaseTypeFactory.intValue(entry.getKey());
            field = fieldSet.findFieldDefinitionByCode(code);
            if (field == null) {
                logger
                        .warn(StringFormater.format(
                                "Fieldset '{}' has no field code '{}'!",
                                fieldSetName, entry.getKey()));
                continue;
            }
            try {
                value = BaseTypeFactory.createInstance(field
                        .getType(), entry.getValue(),
                        null);
                map.put(field.getAlias(), value);
            } catch (BaseTypeCreateException e) {
                logger.warn(StringFormater.format(
                        "Create field faield!Code:{};Value:{}!", code, entry
                                .getValue()), e);
            }
        }
        return map;
    }

    public Map<String, String> codeString2Map(String mapString) {
        Collection<String> segs = StringSpliter.enclosureSplit(mapString,
                SEPARATOR, BEGIN_ENCLOSURE, END_ENCLOSURE);
        Map<String, String> kv = new HashMap<String, String>();
        int pos;
        String key, value;
        boolean inValid = false;
        for (String seg : segs) {
            // Removes the first and last character of each segment, which are the enclosure
            // characters. The segment is split at the first EQUAL only, so 『3=a=b』 yields key "3"
            // and value "a=b", and a repeated code keeps the later value.
            seg = seg.substring(1, seg.length() - 1);
            pos = seg.indexOf(EQUAL);
            if (pos != -1) {
                key = seg.substring(0, pos);
                value = seg.substring(pos + 1);
                kv.put(key, value);
            } else {
                logger.warn(StringFormater.format("invalid seg:{}!",
                        seg));
                // Segments without EQUAL are skipped, and if any were, the whole string is logged
                // once at the end.
                inValid = true;
            }
        }
        if (inValid) {
            logger.error(StringFormater.format("invalid mapString:{}!",
                    mapString)); 
        }
        return kv;
    }

}
