/*
 * Command-line helpers that assign integer codes to the fields of XML field-set files. autoCoding
 * reads a file, numbers its fields 1, 2, 3 in iteration order and writes the result. transCoding
 * takes a name-to-field map, built by loadBaseFieldSet from a base file, and gives each field of
 * another file the code of the same-named base field, then rewrites that file in place. main
 * chooses between the two from its first argument.
 */
package com.garneza.tsm.base.fields.util;

import com.garneza.tsm.base.fields.FieldMetadata;
import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;
import com.garneza.tsm.base.fields.FieldSetMetadataElementFormater;
import com.garneza.tsm.base.xml.XmlAccessException;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class CodingUtil {
    /**
     * Numbers the fields of srcFile from 1 in order and writes the result to dstFile.
     */
    public static void autoCoding(String srcFile, String dstFile) throws FieldMetadataException {
        DefaultDocumentFormater formater = new DefaultDocumentFormater();
        FieldSetMetadataElementFormater elementFormater = new FieldSetMetadataElementFormater();
        formater.setFormater(elementFormater);
        try {
            formater.importObjectFromFile(srcFile);
        } catch (XmlAccessException e) {
           throw new FieldMetadataException(StringFormater.format("Import file '{}' failed!", srcFile), e); 
        }
        FieldSetMetadata fieldSet = elementFormater.getFieldSet();
        
        // Codes follow the field iterator's order and replace any existing codes: fields a, b and
        // c become a=1, b=2 and c=3.
        int code = 1;
        Iterator<FieldMetadata> it = fieldSet.getFieldIterator();
        FieldMetadata field;
        while(it.hasNext()) {
            field = it.next();
            field.setCode(code++);
        }
        try {
            // dstFile may equal srcFile, and in that case the source file is overwritten.
            formater.exportObjectToFile(dstFile);
        } catch (XmlAccessException e) {
            throw new FieldMetadataException(StringFormater.format("Import file '{}' failed!", dstFile), e); 
        }
    }
    
    /**
     * Loads the fields of baseFile, keyed by field name.
     */
    protected static Map<String, FieldMetadata> loadBaseFieldSet(String baseFile) throws FieldMetadataException {
        DefaultDocumentFormater formater = new DefaultDocumentFormater();
        FieldSetMetadataElementFormater elementFormater = new FieldSetMetadataElementFormater();
        formater.setFormater(elementFormater);
        try {
            formater.importObjectFromFile(baseFile);
        } catch (XmlAccessException e) {
           throw new FieldMetadataException(StringFormater.format("Import file '{}' failed!", baseFile), e); 
        }
        Map<String, FieldMetadata> fieldMap = new HashMap<String, FieldMetadata>();
        FieldSetMetadata fieldSet = elementFormater.getFieldSet();
        Iterator<FieldMetadata> it = fieldSet.getFieldIterator();
        FieldMetadata field;
        while(it.hasNext()) {
            field = it.next();
            // When a name occurs twice, the later field is kept, so its code is the one
            // transCoding copies.
            fieldMap.put(field.getName(), field);
        }
        return fieldMap;
    }
    
    /**
     * Copies the codes of same-named fields in fieldMap into extFile.
     */
    public static void transCoding(Map<String, FieldMetadata> fieldMap, String extFile) throws FieldMetadataException {
        DefaultDocumentFormater formater = new DefaultDocumentFormater();
        FieldSetMetadataElementFormater elementFormater = new FieldSetMetadataElementFormater();
        formater.setFormater(elementFormater);
        try {
            formater.importObjectFromFile(extFile);
        } catch (XmlAccessException e) {
           throw new FieldMetadataException(StringFormater.format("Import file '{}' failed!", extFile), e); 
        }
        FieldSetMetadata fieldSet = elementFormater.getFieldSet();
        Iterator<FieldMetadata> it = fieldSet.getFieldIterator();
        FieldMetadata field;
        FieldMetadata baseField;
        while(it.hasNext()) {
            field = it.next();
            // Every field name in extFile must exist in fieldMap. A missing one stops with a
            // FieldMetadataException before anything is written.
            baseField = fieldMap.get(field.getName());
            if (baseField == null) {
                throw new FieldMetadataException(StringFormater.format("Field '{}' not found in base field set!", field.getName()));
            }
            field.setCode(baseField.getCode());
        }
        try {
            // The write goes to extFile itself, so the file that was read is the file that gets
            // replaced.
            formater.exportObjectToFile(extFile);
        } catch (XmlAccessException e) {
            throw new FieldMetadataException(StringFormater.format("Import file '{}' failed!", extFile), e); 
        }
    }
 
    
    /**
     * args[0] selects the mode, args[1] is the source file and the optional args[2] is the
     * destination. Exceptions are printed and not rethrown, so the process ends normally either
     * way.
     */
    public static void main(String args[]) {
        if (args.length < 2) {
            System.out.println("The command format is 'AutoCodingUtil [auto|trans] srcFile [dstFile]'!");
            return;
        }
        String srcFile = args[1];
        String dstFile;
        // With only two arguments the destination is the source, so in trans mode the base file
        // gets codes copied from itself.
        if (args.length == 2) {
            dstFile = srcFile;
        } else {
            dstFile = args[2];
        }
        // Any first argument other than "auto" runs trans mode. In that mode srcFile is the base
        // file and dstFile is the file to recode, so "trans base.xml ext.xml" copies codes from
        // base.xml into ext.xml.
        if (args[0].equals("auto")) {
            try {
                autoCoding(srcFile, dstFile);
            } catch (FieldMetadataException e) {
                e.printStackTrace();
            }
        } else {
            try {
                transCoding(loadBaseFieldSet(srcFile), dstFile);
            } catch (FieldMetadataException e) {
                e.printStackTrace();
            }
        }
    }
}
