/*
 * Builds a sorted map of field-set metadata from one packed archive, once, inside the constructor.
 * load asks PackUtils to unpack the pack file into a stream and reads that stream as a zip. It
 * parses each non-directory entry as an XML field-set document through a DefaultDocumentFormater
 * fitted with a FieldSetMetadataElementFormater. Each parsed set is stored under its zip entry
 * name, and getFieldSetDefinitions returns that same map.
 */
package com.garneza.tsm.base.fields.support;

import com.garneza.tsm.base.fields.FieldMetadataException;
import com.garneza.tsm.base.fields.FieldSetMetadata;
import com.garneza.tsm.base.fields.FieldSetMetadataElementFormater;
import com.garneza.tsm.util.io.PackUtils;
import com.garneza.tsm.util.xml.DefaultDocumentFormater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.Validate;

public class PackFileFieldSetMetadataLoader implements FieldSetMetadataLoader {
    
    public final static int BUFFER = 2048;

    private String packFile;
    
    /**
     * A TreeMap keeps the keys in entry-name order, and an entry name seen twice keeps only the
     * later set.
     */
    private Map<String, FieldSetMetadata> fieldSetDefinitions = new TreeMap<String, FieldSetMetadata>();
    
    
    public PackFileFieldSetMetadataLoader(String packFile) throws FieldMetadataException {
        Validate.notEmpty(packFile, "packFile is empty!");
        this.packFile = packFile;
        load();
    }
    
    /**
     * Any failure in unpacking, reading or parsing surfaces as FieldMetadataException, and because
     * load runs in the constructor, no loader is returned when it fails.
     */
    protected void load() throws FieldMetadataException {
        InputStream is = null;
        try {
            is = PackUtils.unpack(packFile);
        } catch (Exception e) {
            throw new FieldMetadataException("Unpack failed!", e);
        }
        ZipInputStream zis = null;
        DefaultDocumentFormater formater = new DefaultDocumentFormater();
        ZipEntry entry;
        byte[] data = new byte[BUFFER];
        int count = 0;
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        try {
            CheckedInputStream checksum = new CheckedInputStream(is, new Adler32());
            zis = new ZipInputStream(checksum);
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Each entry gets its own element formater, so getFieldSet below returns the set
                // parsed from this entry.
                FieldSetMetadataElementFormater elementFormater = new FieldSetMetadataElementFormater(); 
                formater.setFormater(elementFormater);
                try {
                    bos = new ByteArrayOutputStream();
                    // Reads until the current entry ends, which is when read returns -1, and
                    // buffers the whole entry in memory in 2048-byte chunks before parsing it.
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        bos.write(data, 0, count);
                    }
                    bis = new ByteArrayInputStream(bos.toByteArray());
                    bos.close();
                    // Setting bos to null after closing it stops the finally block from closing it
                    // a second time.
                    bos = null;
                    formater.importObject(bis);
                } finally {
                   if (bos != null) {
                       bos.close();
                   }
                   if (bis != null) {
                       bis.close();
                   }
                }
                this.fieldSetDefinitions.put(entry.getName(), elementFormater.getFieldSet());
            }
        } catch (Exception e) {
            throw new FieldMetadataException(e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    throw new FieldMetadataException(e);
                }
            }
        }
    }

    @Override
    public Map<String, FieldSetMetadata> getFieldSetDefinitions() {
        return this.fieldSetDefinitions;
    }
   
    public String getPackFile() {
        return packFile;
    }

}
