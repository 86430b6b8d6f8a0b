/*
 * Packs a file or directory into an in-memory zip archive and writes it DES-encrypted to a
 * destination file, and reverses this by decrypting an archive into memory and unzipping it. The
 * path-based pack overloads validate the source, zip it through ZipUtils into a
 * ByteArrayOutputStream, and hand the bytes to pack(InputStream, String), which creates missing
 * parent directories and encrypts. unpack(String) decrypts a whole resource into a byte array
 * stream, and the three-argument unpack feeds that stream to ZipUtils.unzipDirectory. Whole
 * archives are held in memory.
 */
package com.garneza.tsm.util.io;

import com.garneza.tsm.base.io.DefaultResourceLoader;
import com.garneza.tsm.base.io.Resource;
import com.garneza.tsm.base.io.ResourceLoader;
import com.garneza.tsm.util.StringFormater;
import com.garneza.tsm.util.encrypt.DesSecurity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.Validate;

public abstract class PackUtils {


    public static void pack(String srcFile, String dstFile) throws Exception {
        Validate.notEmpty(srcFile, "srcFile is empty!");
        Validate.notEmpty(dstFile, "dstFile is empty!");
        File file = new File(srcFile);
        if (!file.exists()) {
            throw new IllegalArgumentException(StringFormater.format("{} not found!", srcFile));
        }
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(bos);
            // A plain file becomes a single entry; for a directory the null is cast so that the
            // call resolves to the FilenameFilter overload of zipDirectory.
            if (!file.isDirectory()) {
                ZipUtils.zipFile(srcFile, zos);
            } else {
                ZipUtils.zipDirectory(srcFile, (FilenameFilter) null, false, zos);
            }
        } finally {
            // Closing the zip stream writes the archive's trailing records, so it must happen
            // before bos.toByteArray() below or the bytes would not form a complete archive.
            zos.close();
        }
        try {
            bis = new ByteArrayInputStream(bos.toByteArray());
            bos.close();
            // pack(InputStream, String) does not close bis, so this method closes it in the
            // finally block.
            pack(bis, dstFile);
        } finally {
            bis.close();
        }
    }

    /**
     * Writes the given stream DES-encrypted to dstFile.
     */
    public static void pack(InputStream is, String dstFile) throws Exception {
        File file = new File(dstFile);
        File parent = file.getParentFile();
        // parent is null when dstFile has no directory part, so "out.pak" is written relative to
        // the working directory; if mkdirs fails, the FileOutputStream constructor throws.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing destination file is truncated and replaced.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            // unpack(String) builds DesSecurity with the same key and IV, so changing either side
            // stops previously packed files from decrypting.
            DesSecurity desSecurity = new DesSecurity("<DESKEY>", "<DES_IV>");
            desSecurity.encrypt(is, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    /**
     * Same zip-then-encrypt flow as pack(String, String), but only for directories; the FileFilter
     * and recursion flag go straight to ZipUtils, and a plain file is rejected.
     */
    public static void pack(String srcDirectory, FileFilter filter, boolean recursion, String dstFile) throws Exception {
        Validate.notEmpty(srcDirectory, "srcDirectory is empty!");
        Validate.notEmpty(dstFile, "dstFile is empty!");
        File file = new File(srcDirectory);
        if (!file.exists()) {
            throw new IllegalArgumentException(StringFormater.format("{} not found!", srcDirectory));
        }
        if (file.isFile()) {
            throw new IllegalArgumentException(StringFormater.format("{} is not a directory!", srcDirectory));
        }
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(bos);
            ZipUtils.zipDirectory(srcDirectory, filter, recursion, zos);
        } finally {
            if (zos != null) zos.close();
        }
        try {
            bis = new ByteArrayInputStream(bos.toByteArray());
            bos.close();
            pack(bis, dstFile);
        } finally {
            bis.close();
        }
    }

    /**
     * Differs from the FileFilter overload only in taking a FilenameFilter, such as
     * PatternFileNameFilter.
     */
    public static void pack(String srcDirectory, FilenameFilter filter, boolean recursion, String dstFile) throws Exception {
        Validate.notEmpty(srcDirectory, "srcDirectory is empty!");
        Validate.notEmpty(dstFile, "dstFile is empty!");
        File file = new File(srcDirectory);
        if (!file.exists()) {
            throw new IllegalArgumentException(StringFormater.format("{} not found!", srcDirectory));
        }
        if (file.isFile()) {
            throw new IllegalArgumentException(StringFormater.format("{} is not a directory!", srcDirectory));
        }
        ByteArrayInputStream bis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(bos);
            ZipUtils.zipDirectory(srcDirectory, filter, recursion, zos);
        } finally {
            if (zos != null) zos.close();
        }
        try {
            bis = new ByteArrayInputStream(bos.toByteArray());
            bos.close();
            pack(bis, dstFile);
        } finally {
            bis.close();
        }
    }

    public static void unpack(String srcFile, String dstDirectory, boolean overwrite) throws Exception {
        Validate.notEmpty(srcFile, "srcFile is empty!");
        Validate.notEmpty(dstDirectory, "dstDirectory is empty!");
        File file = new File(srcFile);
        // The existence check uses File, so this overload needs a file-system path even though
        // unpack(String) resolves its argument through the resource loader.
        if (!file.exists()) {
            throw new IllegalArgumentException(StringFormater.format("{} not found!", srcFile));
        }
        InputStream is = null;
        try {
            is = unpack(srcFile);
            // overwrite is passed to ZipUtils to decide how files already in dstDirectory are
            // treated.
            ZipUtils.unzipDirectory(is, dstDirectory, overwrite);
        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * The decrypted bytes are returned as an in-memory stream that stays usable after the source
     * stream is closed; the caller must close it.
     */
    public static InputStream unpack(String srcFile) throws Exception {
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        Resource resource = resourceLoader.getResource(srcFile);
        InputStream is = resource.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            DesSecurity desSecurity = new DesSecurity("<DESKEY>",
                    "<DES_IV>");
            desSecurity.decrypt(is, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        } finally {
        	// A failure closing bos is only printed, so the source stream is still closed.
        	try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        	if ( is != null)
                is.close();
        }
    }

}
