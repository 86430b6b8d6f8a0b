/*
 * Packs single files or directory trees into zip archives, unpacks zip streams onto disk, and
 * turns Serializable objects into gzip-compressed byte arrays and back. The path-based methods
 * open a file stream, wrap it in an Adler32-checked zip stream and hand it to a stream-based
 * overload that does the work, closing the whole stream chain in a finally block. Directory
 * packing runs through two parallel recursive helpers, one taking a FileFilter and one a
 * FilenameFilter, which name entries as slash-joined relative paths. Unpacking resolves each entry
 * against the destination directory and checks its canonical path before writing. Every copy moves
 * data in BUFFER-sized chunks.
 */
package com.garneza.tsm.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 实现对文件、目录(包括子目录)、数据对象进行压缩、解压缩操作工具类。
 * </p>
 *          
 * <p>
 * 1、对文件的压缩只支持单个文件;解压缩支持单个文件和压缩包。
 * 
 * 2、对目录的压缩支持整个目录和目录中指定类型的文件;解压缩支持解压缩到指定目录。该工具类不支持加密、加口令。
 * </p>
 */
public abstract class ZipUtils {
    /**
     * Chunk size in bytes for every copy loop and the buffer size of each Buffered stream; a
     * 5000-byte file is copied in reads of 2048, 2048 and 904 bytes.
     */
    public static final int BUFFER = 2048;
    /**
     * Used only by the FileFilter directory helper, which logs the failing file's canonical path
     * at debug level before rethrowing.
     */
    private static final Logger logger = LoggerFactory.getLogger(ZipUtils.class);

    //-------------------------------------文件压缩----------------------------------
    /**
     * 压缩单个文件
     * 
     * @param srcFile 源文件
     * @param zipFile 压缩包文件
     * @throws IOException
     */
    public static void zipFile(String srcFile , String zipFile) throws IOException {
        // Validate.notEmpty throws IllegalArgumentException with the given message when the string
        // is null or empty, so bad arguments fail before any file is created.
        Validate.notEmpty(srcFile,"srcFile is empty!");
        Validate.notEmpty(zipFile,"zipFile is empty!");
        // zos stays null until the chain is built, so if opening the output file fails the finally
        // block has nothing to close; once built, closing zos finishes the archive and also closes
        // the checksum and file streams beneath it.
        ZipOutputStream zos = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            // Bytes go from the ZipOutputStream through the CheckedOutputStream, which updates an
            // Adler32 checksum with every byte, into the file.
            CheckedOutputStream checksum = new CheckedOutputStream(dest , new Adler32());
            zos = new ZipOutputStream(checksum);
            zipFile(srcFile , zos);
        } finally {
            if (zos != null) {
                zos.close();
            }
        }
    }

    /**
     * 压缩单个文件到ZipOutputStream
     * 
     * @param srcFile 源文件
     * @param zos 压缩包流
     * @throws IOException
     */
    public static void zipFile(String srcFile , ZipOutputStream zos) throws IOException {
        Validate.notEmpty(srcFile,"srcFile is empty!");
        Validate.notNull(zos,"zos is null!");
        // Only the file's last name element becomes the entry name, so "/data/in/report.txt" is
        // stored as "report.txt" with no directory part.
        File file = new File(srcFile);
        FileInputStream fis = new FileInputStream(file);
        try {
            zipFile(file.getName() , fis , zos);
        } finally {
            // Closing fis here runs even when zipping throws, so the file handle is released on
            // every path.
            fis.close();
        }
    }

    /**
     * 压缩单个文件到ZipOutputStream
     * 
     * @param isName 源文件
     * @param is 源文件输入流
     * @param zos 压缩包流
     * @throws IOException
     */
    public static void zipFile(String isName , InputStream is , ZipOutputStream zos) throws IOException {
        Validate.notEmpty(isName,"isName is empty!");
        Validate.notNull(is,"InputStream is null!");
        Validate.notNull(zos,"zos is null!");
        BufferedInputStream origin = null;
        byte data[] = new byte[BUFFER];
        try {
            // Closing origin in the finally also closes the underlying stream, so the caller's
            // InputStream is closed when this method returns.
            origin = new BufferedInputStream(is , BUFFER);
            ZipEntry entry = new ZipEntry(isName);
            // putNextEntry also closes any entry still open on zos, and this method leaves its own
            // entry open, so repeated calls on the same stream add one entry per call; the last
            // entry is closed when zos is closed.
            zos.putNextEntry(entry);
            int count;
            // read returns -1 at end of input and may return fewer than BUFFER bytes, so only
            // count bytes are written each time; a 3000-byte stream gives writes of 2048 and 952
            // bytes.
            while ((count = origin.read(data , 0 , BUFFER)) != -1) {
                zos.write(data , 0 , count);
            }
        } finally {
            if (origin != null) {
                origin.close();
                origin = null;
            }
        }
    }

    /**
     * 压缩目录(不过滤文件)
     * 
     * @param srcDir 源文件目录
     * @param recursion 是否需要遍历子目录
     * @param zipFile 压缩包文件
     * @throws IOException 
     */
    public static void zipDirectory(String srcDir , boolean recursion , String zipFile) throws IOException {
        // The cast selects the FilenameFilter overload; a bare null would be ambiguous between the
        // FileFilter and FilenameFilter versions and would not compile.
        zipDirectory(srcDir , (FilenameFilter) null , recursion , zipFile);
    }

    /**
     * 压缩目录(不过滤文件)
     * 
     * @param srcDir 源文件目录
     * @param recursion 是否需要遍历子目录
     * @param zos 压缩包流
     * @throws IOException 
     */
    public static void zipDirectory(String srcDir , boolean recursion , ZipOutputStream zos) throws IOException {
        // Same cast for the stream-based variant, so a null filter means every file in the
        // directory is included.
        zipDirectory(srcDir , (FilenameFilter) null , recursion , zos);
    }

    /**
     * 压缩目录(过滤文件)
     * 
     * @param srcDir 源文件目录
     * @param filter 文件名的过滤规则
     * @param recursion 是否需要遍历子目录
     * @param zipFile 压缩包文件
     * @throws IOException 
     */
    public static void zipDirectory(String srcDir , FileFilter filter, boolean recursion , String zipFile) throws IOException {
        Validate.notEmpty(srcDir,"srcDir is empty!");
        Validate.notEmpty(zipFile,"zipFile is empty!");
        // Builds the same zip, checksum and file stream chain as zipFile, then closes it in the
        // finally whether or not packing succeeds.
        ZipOutputStream zos = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            CheckedOutputStream checksum = new CheckedOutputStream(dest , new Adler32());
            zos = new ZipOutputStream(checksum);
            zipDirectory(srcDir , filter , recursion , zos);
        } finally {
            if (zos != null) {
                zos.close();
            }
        }
    }

    /**
     * 压缩目录(过滤文件)
     * 
     * @param srcDir 源文件目录
     * @param filter 文件名的过滤规则
     * @param recursion 是否需要遍历子目录
     * @param zipFile 压缩包文件
     * @throws IOException 
     */
    public static void zipDirectory(String srcDir , FilenameFilter filter , boolean recursion , String zipFile) throws IOException {
        Validate.notEmpty(srcDir,"srcDir is empty!");
        Validate.notEmpty(zipFile,"zipFile is empty!");
        ZipOutputStream zos = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            CheckedOutputStream checksum = new CheckedOutputStream(dest , new Adler32());
            zos = new ZipOutputStream(checksum);
            zipDirectory(srcDir , filter , recursion , zos);
        } finally {
            if (zos != null) {
                zos.close();
            }
        }
    }

    /**
     * 压缩目录(过滤文件)到ZipOutputStream
     * 
     * @param srcDir 源文件目录
     * @param filter 文件名的过滤规则
     * @param recursion 是否需要遍历子目录
     * @param zos 压缩包流
     * @throws IOException 
     */
    public static void zipDirectory(String srcDir , FileFilter filter , boolean recursion , ZipOutputStream zos) throws IOException {
        Validate.notEmpty(srcDir,"srcDir is empty!");
        Validate.notNull(zos,"zos is null!");
        File dirFile = new File(srcDir);
        // With recursion, dirName is the directory's own name, so entries carry it as a prefix
        // ("photos/a.jpg", "photos/trip/b.jpg") and subdirectories are descended; without it
        // dirName is null, files sit at the archive root and subdirectories are left out.
        if (recursion) {
            // The canonical file's name is used, so a path such as "." or "photos/.." still yields
            // the real directory name as the entry prefix.
            zipDirectory(dirFile , filter , dirFile.getCanonicalFile().getName() , zos);
        } else {
            zipDirectory(dirFile , filter , null , zos);
        }
    }

    /**
     * 压缩目录(过滤文件)到ZipOutputStream
     * 
     * @param srcDir 源文件目录
     * @param filter 文件名的过滤规则
     * @param recursion 是否需要遍历子目录
     * @param zos 压缩包流
     * @throws IOException 
     */
    public static void zipDirectory(String srcDir , FilenameFilter filter , boolean recursion , ZipOutputStream zos) throws IOException {
        Validate.notEmpty(srcDir,"srcDir is empty!");
        Validate.notNull(zos,"zos is null!");
        File dirFile = new File(srcDir);
        if (recursion) {
            // Here the prefix comes from the path as given, without canonicalising, so
            // "/data/photos" prefixes entries with "photos".
            zipDirectory(dirFile , filter , dirFile.getName() , zos);
        } else {
            zipDirectory(dirFile , filter , null , zos);
        }
    }

    /**
     * Lists srcDir through the filter and writes each regular file as an entry named dirName + '/'
     * + its name, or its bare name when dirName is null. The filter is applied to directories too,
     * so a filter that rejects a directory keeps its whole subtree out. A null listing, returned
     * when srcDir is not a directory or cannot be read, ends the call without adding entries, and
     * an empty directory adds no entry of its own.
     */
    public static void zipDirectory(File srcDir , FileFilter filter , String dirName , ZipOutputStream zos) throws IOException {
        BufferedInputStream origin = null;
        byte[] data = new byte[BUFFER];
        File[] files = null;
        if (filter == null) {
            files = srcDir.listFiles();
        } else {
            files = srcDir.listFiles(filter);
        }
        String entryName = null;
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                // Subdirectories are descended only when a non-empty prefix exists; with a null or
                // empty dirName they are skipped rather than flattened into the root.
                if (dirName != null && dirName.length() > 0) {
                    // Each level extends the prefix: "photos" + '/' + "trip" gives "photos/trip",
                    // and a file inside it becomes "photos/trip/b.jpg".
                    entryName = dirName + '/' + f.getName();
                    zipDirectory(f , filter , entryName , zos);
                }
            } else {
                try {
                    entryName = f.getName();
                    if (dirName != null) {
                        entryName = dirName + '/' + f.getName();
                    }
                    // The FileInputStream is closed through origin in the finally; resetting
                    // origin to null there stops a later iteration's finally from closing an
                    // already closed stream.
                    FileInputStream fi = new FileInputStream(f);
                    origin = new BufferedInputStream(fi , BUFFER);
                    ZipEntry entry = new ZipEntry(entryName);
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data , 0 , BUFFER)) != -1) {
                        zos.write(data , 0 , count);
                    }
                } catch (IOException e) {
                    // The exception is rethrown unchanged after logging, so the whole call aborts
                    // and no further files are written.
                    logger.debug(new StringBuilder(f.getCanonicalPath()).append("<--->").append(e.getMessage()).toString());
                    throw e;
                } finally {
                    if (origin != null) {
                        origin.close();
                        origin = null;
                    }
                }
            }
        }
    }

    /**
     * Same walk as the FileFilter helper, but list returns bare names and the filter receives the
     * directory and the name; a failure propagates without being logged.
     */
    protected static void zipDirectory(File srcDir , FilenameFilter filter , String dirName , ZipOutputStream zos) throws IOException {
        BufferedInputStream origin = null;
        byte[] data = new byte[BUFFER];
        String[] files = null;
        if (filter == null) {
            files = srcDir.list();
        } else {
            files = srcDir.list(filter);
        }
        String entryName = null;
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++) {
            // Each listed name is joined to srcDir's path to get a File that can be tested for
            // being a directory and opened.
            File f = new File(srcDir.getPath() , files[i]);
            if (f.isDirectory()) {
                if (dirName != null && dirName.length() > 0) {
                    entryName = dirName + '/' + f.getName();
                    zipDirectory(f , filter , entryName , zos);
                }
            } else {
                try {
                    entryName = f.getName();
                    if (dirName != null) {
                        entryName = dirName + '/' + f.getName();
                    }
                    FileInputStream fi = new FileInputStream(f);
                    origin = new BufferedInputStream(fi , BUFFER);
                    ZipEntry entry = new ZipEntry(entryName);
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data , 0 , BUFFER)) != -1) {
                        zos.write(data , 0 , count);
                    }
                } finally {
                    if (origin != null) {
                        origin.close();
                        origin = null;
                    }
                }
            }
        }
    }

    //-------------------------------------文件解压缩----------------------------------
    /**
     * 解压缩文件
     * 
     * @param zipFile 源压缩文件
     * @param dstFile 解压缩到目标文件
     * @param overwrite 如果文件存在,是否覆盖.
     * @throws IOException 
     */
    public static void unzipFile(String zipFile , String dstFile , boolean overwrite) throws IOException {
        // Opens the archive and delegates to the stream overload, which extracts only the
        // archive's first entry.
        Validate.notEmpty(zipFile,"zipFile is empty!");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            unzipFile(fis , dstFile , overwrite);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * 解压缩目录
     * 
     * @param zipFile 源压缩文件
     * @param dstDirectory 解压缩到目标目录
     * @param overwrite 如果文件存在,是否覆盖.
     * @param charSet 文件名的字符集
     * @throws IOException 
     */
    public static void unzipDirectory(String zipFile , String dstDirectory , boolean overwrite , String charSet) throws IOException {
        // A null charset falls back to the JVM's file.encoding system property; it is used to
        // decode entry names.
        if (charSet == null) {
            charSet = System.getProperty("file.encoding");
        }
        Validate.notEmpty(zipFile,"zipFile is empty!");
        Validate.notEmpty(dstDirectory,"dstDirectory is empty!");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            unzipDirectory(fis , dstDirectory , overwrite , charSet);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * 解压缩目录
     * 
     * @param is 源压缩的流
     * @param dstDirectory 解压缩到目标目录
     * @param overwrite 如果文件存在,是否覆盖.
     * @param charSet 文件名的字符集
     * @throws IOException 
     */
    public static void unzipDirectory(InputStream is , String dstDirectory , boolean overwrite , String charSet) throws IOException {
        if (charSet == null) {
            charSet = System.getProperty("file.encoding");
        }
        Validate.notNull(is,"InputStream is empty!");
        Validate.notEmpty(dstDirectory,"dstDirectory is empty!");
        ZipArchiveInputStream zais = null;
        try {
            CheckedInputStream checksum = new CheckedInputStream(is , new Adler32());
            // ZipArchiveInputStream decodes entry names with charSet, so names stored in that
            // encoding come out as readable file names; closing zais in the finally also closes
            // the checksum stream and the caller's stream.
            zais = new ZipArchiveInputStream(checksum , charSet);
            unzipDirectory(zais , dstDirectory , overwrite);
        } finally {
            if (zais != null) {
                zais.close();
            }
        }
    }

    /**
     * Creates the destination if missing, then takes entries in archive order, writing directories
     * and files under dstDirectory and skipping any whose resolved path falls outside it.
     */
    protected static void unzipDirectory(ZipArchiveInputStream zais , String dstDirectory , boolean overwrite) throws IOException {
        BufferedOutputStream dest = null;
        byte data[] = new byte[BUFFER];
        File dirFile = new File(dstDirectory);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // The canonical destination plus a trailing separator is the prefix every target must
        // start with; the separator keeps "/tmp/out" from also matching a sibling such as
        // "/tmp/outer/x".
        String dstPath = dirFile.getCanonicalPath();
        if (!dstPath.endsWith(File.separator)) {
            dstPath = dstPath + File.separator;
        }
        ZipArchiveEntry entry;
        while ((entry = zais.getNextZipEntry()) != null) {
            // Example: with dstDirectory "/tmp/out" and entry "../etc/x" the canonical path is
            // "/tmp/etc/x", which lacks the prefix "/tmp/out/", so the entry is skipped and its
            // data is never read.
            File f = new File(dstDirectory , entry.getName());
            // skip entries that would land outside the target directory
            if (!f.getCanonicalPath().startsWith(dstPath)) {
                continue;
            }
            if (entry.isDirectory()) {
                // A directory entry is created when missing; with overwrite set mkdirs is called
                // anyway, which leaves an existing directory as it is.
                if (!f.exists() || overwrite) {
                    f.mkdirs();
                }
                continue;
            }
            FileOutputStream fos = null;
            try {
                // Parent directories are made before the overwrite check, because an archive may
                // list a file without a separate entry for its folder; an existing file that is
                // then skipped still leaves its parents in place.
                File parent = f.getParentFile();
                if (!parent.exists())
                    parent.mkdirs();
                // Skipping leaves the entry's data unread; the next getNextZipEntry call moves
                // past it, and the finally has nothing to close because dest and fos are still
                // null.
                if (f.exists() && !overwrite)
                    continue;
                fos = new FileOutputStream(f);
                dest = new BufferedOutputStream(fos , BUFFER);
                int count;
                // read returns -1 at the end of the current entry, not the archive, so this loop
                // copies exactly one entry's bytes.
                while ((count = zais.read(data , 0 , BUFFER)) != -1) {
                    dest.write(data , 0 , count);
                }
                dest.flush();
            } finally {
                if (dest != null) {
                    dest.close();
                    // Resetting dest to null keeps a later entry that is skipped from closing this
                    // stream again in its finally.
                    dest = null;
                }
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }
    
    
    /**
     * 解压缩文件
     * 
     * @param zipIs 源压缩文件的输入流
     * @param dstFile 解压缩到目标文件
     * @param overwrite 如果文件存在,是否覆盖.
     * @throws IOException 
     */
    public static void unzipFile(InputStream zipIs , String dstFile , boolean overwrite) throws IOException {
        // Extracts only the first entry. If dstFile names an existing directory the entry is
        // written inside it under its own name, after the containment check; otherwise dstFile
        // itself is the output path, whatever the entry is called.
        Validate.notNull(zipIs,"zipIs is null!");
        Validate.notEmpty(dstFile,"dstFile is empty!");
        ZipInputStream zis = null;
        BufferedOutputStream dest = null;
        try {
            CheckedInputStream checksum = new CheckedInputStream(zipIs , new Adler32());
            zis = new ZipInputStream(checksum);
            // Only this first entry is read; any later entries in the archive are ignored.
            ZipEntry zipEntry = zis.getNextEntry();
            byte data[] = new byte[BUFFER];
            File file = new File(dstFile);
            // isDirectory is true only for a directory that already exists, so a new path is
            // always treated as the output file.
            if(file.isDirectory()){
                if(!file.exists()){
                    file.mkdirs();
                }
                String dstPath = file.getCanonicalPath();
                if (!dstPath.endsWith(File.separator)) {
                    dstPath = dstPath + File.separator;
                }
                // Example: dstFile "/tmp/out" as an existing directory and entry "data.csv" give
                // the target "/tmp/out/data.csv".
                file = new File(dstFile,zipEntry.getName());
                // refuse entries that would land outside the target directory
                if (!file.getCanonicalPath().startsWith(dstPath)) {
                    return;
                }
            }
            // With an existing target and overwrite false the method returns early; the finally
            // still closes zis and, through it, the caller's stream.
            if(file.exists() && !overwrite)return;
            File parent = file.getParentFile();
            if(!parent.exists()){
                parent.mkdirs();
            }
            // fos is not kept separately; closing dest in the finally closes it too.
            FileOutputStream fos = new FileOutputStream(file);
            dest = new BufferedOutputStream(fos , BUFFER);
            int count;
            // read stops at the end of the first entry, so later entries never reach the file.
            while((count = zis.read(data, 0, BUFFER)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
        } finally {
            if (dest != null) {
                dest.close();
            }
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * 解压缩目录
     * 
     * @param zipFile 源压缩文件
     * @param dstDirectory 解压缩到目标目录
     * @param overwrite 如果文件存在,是否覆盖.
     * @throws IOException 
     */
    public static void unzipDirectory(String zipFile , String dstDirectory , boolean overwrite) throws IOException {
        Validate.notEmpty(zipFile,"zipFile is empty!");
        Validate.notEmpty(dstDirectory,"dstDirectory is empty!");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            unzipDirectory(fis , dstDirectory , overwrite);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * 解压缩目录
     * 
     * @param is 源压缩文件
     * @param dstDirectory 解压缩到目标目录
     * @param overwrite 如果文件存在,是否覆盖.
     * @throws IOException 
     */
    public static void unzipDirectory(InputStream is , String dstDirectory , boolean overwrite) throws IOException {
        Validate.notNull(is,"InputStream is empty!");
        Validate.notEmpty(dstDirectory,"dstDirectory is empty!");
        ZipInputStream zis = null;
        try {
            CheckedInputStream checksum = new CheckedInputStream(is , new Adler32());
            zis = new ZipInputStream(checksum);
            unzipDirectory(zis , dstDirectory , overwrite);
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * Same extraction rules as the ZipArchiveInputStream version, but entry names are decoded by
     * java.util.zip rather than with a chosen charset.
     */
    protected static void unzipDirectory(ZipInputStream zis , String dstDirectory , boolean overwrite) throws IOException {
        BufferedOutputStream dest = null;
        byte data[] = new byte[BUFFER];
        File dirFile = new File(dstDirectory);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        // Prefix with trailing separator for the containment check, as in the other directory
        // extractor.
        String dstPath = dirFile.getCanonicalPath();
        if (!dstPath.endsWith(File.separator)) {
            dstPath = dstPath + File.separator;
        }
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            // Each entry is resolved against dstDirectory; an entry named "a/b.txt" lands at
            // "dstDirectory/a/b.txt" if its canonical path keeps the prefix.
            File f = new File(dstDirectory , entry.getName());
            // skip entries that would land outside the target directory
            if (!f.getCanonicalPath().startsWith(dstPath)) {
                continue;
            }
            if (entry.isDirectory()) {
                if (!f.exists() || overwrite) {
                    f.mkdirs();
                }
                continue;
            }
            FileOutputStream fos = null;
            try {
                File parent = f.getParentFile();
                if (!parent.exists())
                    parent.mkdirs();
                // An existing file is kept when overwrite is false; the unread entry is passed
                // over by the next getNextEntry.
                if (f.exists() && !overwrite)
                    continue;
                fos = new FileOutputStream(f);
                dest = new BufferedOutputStream(fos , BUFFER);
                int count;
                // Copies until the end of the current entry only, one entry per loop.
                while ((count = zis.read(data , 0 , BUFFER)) != -1) {
                    dest.write(data , 0 , count);
                }
                dest.flush();
            } finally {
                if (dest != null) {
                    dest.close();
                    dest = null;
                }
                if (fos != null) {
                    fos.close();
                }
            }
        }
    }

    //---------------------------------数据对象压缩-----------------------------------
    /**
     * 压缩对象
     * 
     * @param object 实现java.io.Serializable的对象
     * @return byte[]
     */
    public static byte[] zipObject(Serializable object) {
        // Writes the object with Java serialization into a GZIP stream held in memory and returns
        // the compressed bytes; on any IOException, for example a field that is not serializable,
        // it prints the stack trace and returns null.
        byte[] data = null;
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(o);
            ObjectOutputStream out = new ObjectOutputStream(gzout);
            out.writeObject(object);
            out.flush();
            // Closing the object stream also closes gzout, which writes the gzip trailer;
            // toByteArray must come after this or the bytes would be incomplete, and the second
            // close of gzout has no further effect.
            out.close();
            gzout.close();
            data = o.toByteArray();
            o.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 解压缩对象
     * 
     * @param data 压缩数据
     * @return java.io.Serializable
     */
    public static Serializable unzipObject(byte[] data) {
        // Reverses zipObject: gunzips the bytes and reads one serialized object; a
        // ClassNotFoundException or IOException, such as bytes that are not gzip data, is printed
        // and null is returned.
        Serializable object = null;
        try {
            ByteArrayInputStream i = new ByteArrayInputStream(data);
            GZIPInputStream gzin = new GZIPInputStream(i);
            ObjectInputStream in = new ObjectInputStream(gzin);
            object = (Serializable) in.readObject();
            // The streams are closed only on success; on an exception they are left to the garbage
            // collector, which is harmless for in-memory byte arrays.
            i.close();
            gzin.close();
            in.close();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return object;
    }
}
