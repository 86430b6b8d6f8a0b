/*
 * Writes directory contents into zip archives. The String-path entry points validate their
 * arguments, open a ZipOutputStream over an Adler32-checked file stream, delegate to a directory
 * walker, and close the stream in finally. The tarDirectory variants set compression level 0. The
 * walkers list each directory through an optional FileFilter, descend into subdirectories only
 * when a name prefix is set, and copy each file into an entry named by the prefix plus the file
 * name. zipLogDirectory also skips files over 100 MB, and an IOException on one file is logged and
 * skipped rather than aborting the archive.
 */
package com.garneza.tsm.util.diagnose;

import com.garneza.tsm.util.io.ZipUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogZipUtils {
    private static final Logger logger = LoggerFactory.getLogger(LogZipUtils.class);
    /**
     * Read size for each chunk copied from a file into the archive.
     */
    public final static int BUFFER = 2048;





    public static void zipLogDirectory(String srcDir,FileFilter filter,boolean recursion,String zipFile) throws IOException {
        Validate.notEmpty(srcDir,"srcDir is empty!");
        Validate.notEmpty(zipFile,"zipFile is empty!");
        ZipOutputStream zos = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            CheckedOutputStream checksum = new CheckedOutputStream(dest, new Adler32());
            zos = new ZipOutputStream(checksum);
            zipLogDirectory(srcDir, filter, recursion,zos);
        } finally {
            // zos is null only when opening the file failed. Closing it also closes the checked
            // stream and the file stream, and writes the zip's central directory.
            if(zos != null){
                zos.close();
            }
        }
    }

    public static void tarDirectory(String srcDir,FileFilter filter,boolean recursion,String zipFile) throws IOException {
        Validate.notEmpty(srcDir,"srcDir is empty!");
        Validate.notEmpty(zipFile,"zipFile is empty!");
        ZipOutputStream zos = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            CheckedOutputStream checksum = new CheckedOutputStream(dest, new Adler32());
            zos = new ZipOutputStream(checksum);
            // Level 0 makes the deflater store the data without compressing it.
            zos.setLevel(0);
            ZipUtils.zipDirectory(srcDir, filter, recursion,zos);
        } finally {
            if(zos != null){
                zos.close();
            }
        }
    }

    /**
     * Merges the top-level contents of every listed directory into a single archive.
     */
    public static void tarDirectory(List<String> srcDirs,FileFilter filter,boolean recursion,String zipFile) throws IOException {
        Validate.notEmpty(srcDirs,"srcDir is empty!");
        Validate.notEmpty(zipFile,"zipFile is empty!");
        ZipOutputStream zos = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFile);
            CheckedOutputStream checksum = new CheckedOutputStream(dest, new Adler32());
            zos = new ZipOutputStream(checksum);
            zos.setLevel(0);
            zipDirectory(srcDirs, filter, recursion,zos);
        } finally {
            if(zos != null){
                zos.close();
            }
        }
    }

    public static void zipLogDirectory(String srcDir,FileFilter filter,boolean recursion,ZipOutputStream zos) throws IOException {
        Validate.notEmpty(srcDir,"srcDir is empty!");
        Validate.notNull(zos,"zos is null!");
        File dirFile = new File(srcDir);
        // With recursion, entries are prefixed by the canonical directory name, e.g. srcDir
        // "logs/." gives "logs/app.log". Without it, the prefix is null, so only top-level files
        // are written and subdirectories are skipped.
        if(recursion){
            zipLogDirectory(dirFile, filter, dirFile.getCanonicalFile().getName(), zos);
        }else{
            zipLogDirectory(dirFile, filter, null, zos);
        }
    }

    public static void zipDirectory(List<String> srcDirs,FileFilter filter,boolean recursion,ZipOutputStream zos) throws IOException {
        Validate.notEmpty(srcDirs,"srcDir is empty!");
        Validate.notNull(zos,"zos is null!");
        List<File> srcFiles = new ArrayList<File>();
        for (String dir : srcDirs) {
            srcFiles.add(new File(dir));
        }
        if(recursion){
            // Every directory's files are prefixed by the first directory's name, so for ["a",
            // "b"] the files of b also appear under "a/".
            zipDirectory(srcFiles, filter, srcFiles.get(0).getCanonicalFile().getName(), zos);
        }else{
            zipDirectory(srcFiles, filter, null, zos);
        }
    }

    protected static void zipLogDirectory(File srcDir,FileFilter filter ,String dirName,ZipOutputStream zos) throws IOException {
        BufferedInputStream origin = null;
        byte data[] = new byte[BUFFER];

        File[] files = null;
        if(filter == null){
            files = srcDir.listFiles();
        }else{
            files = srcDir.listFiles(filter);
        }
        String entryName = null;
        // listFiles returns null when srcDir is not a directory or cannot be read; nothing is
        // written in that case.
        if(files == null){
            return;
        }
        for (File f : files) {
            if(f.isDirectory()){                        //处理里面的子目录
                // Recursion needs a non-empty prefix, and nested names extend it, e.g.
                // "logs/sub/x.log".
                if(dirName != null && dirName.length() > 0){
                    entryName = dirName+'/'+f.getName();
                    zipLogDirectory(f, filter, entryName, zos);
                }
            }else{
                try {
                    //只压缩不超过100M的单个文件
                    long fileSize = FileUtils.sizeOf(f);
                    // 104857600 is 100 * 1024 * 1024, and the bound is inclusive: a file of
                    // exactly that size is still zipped.
                    if (fileSize <=104857600) {
                        entryName = f.getName();
                        if(dirName != null){
                            entryName = dirName+'/'+f.getName();
                        }

                        FileInputStream fi = new FileInputStream(f);
                        origin = new BufferedInputStream(fi, BUFFER);
                        ZipEntry entry = new ZipEntry(entryName);
                        // If reading fails after this call, the partial entry stays in the
                        // archive, and the next putNextEntry closes it.
                        zos.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            zos.write(data, 0, count);
                        }
                    } else {
                        logger.info("文件 " + f.getAbsolutePath() + "大小超过100M，跳过。");
                    }
                }catch (IOException e) {
                    // The failure is logged at debug level with the path and message, and the loop
                    // moves on to the next file.
                    logger.debug(new StringBuilder(f.getCanonicalPath()).append("<--->").append(e.getMessage()).toString());
                }finally{
                    if (origin != null) {
                            origin.close();
                        // Resetting origin to null keeps a later iteration's finally from closing
                        // this stream a second time.
                        origin = null;
                        }
            }
        }
    }
    }

    protected static void zipDirectory(List<File> srcDirs,FileFilter filter ,String dirName,ZipOutputStream zos) throws IOException {
        BufferedInputStream origin = null;
        byte data[] = new byte[BUFFER];

        // Directories that cannot be listed are skipped silently.
        List<File> files = new ArrayList<File>();
        if(filter == null){
            for (File dir : srcDirs) {
                File[] tmp = dir.listFiles();
                if(tmp != null){
                    for (File f : tmp) {
                        files.add(f);
                    }
                }
            }
        }else{
            for (File dir : srcDirs) {
                File[] tmp = dir.listFiles(filter);
                if(tmp != null){
                    for (File f : tmp) {
                        files.add(f);
                    }
                }
            }
        }
        String entryName = null;
        if(files == null){
            return;
        }
        for (File f : files) {
            if(f.isDirectory()){                        //处理里面的子目录
                if(dirName != null && dirName.length() > 0){
                    entryName = dirName+'/'+f.getName();
                    // Subdirectories are handed to ZipUtils.zipDirectory with the same filter and
                    // the extended name.
                    ZipUtils.zipDirectory(f, filter, entryName, zos);
                }
            }else{
                // Unlike zipLogDirectory, no file size limit is applied here.
                try {
                    entryName = f.getName();
                    if(dirName != null){
                        entryName = dirName+'/'+f.getName();
                    }

                    FileInputStream fi = new FileInputStream(f);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(entryName);
                    // A file name that occurs in two source directories produces the same entry
                    // name. ZipOutputStream then throws a ZipException, which the catch below
                    // logs, so the second file is skipped.
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        zos.write(data, 0, count);
                    }
                }catch (IOException e) {
                    logger.debug(new StringBuilder(f.getCanonicalPath()).append("<--->").append(e.getMessage()).toString());
                }finally{
                    if (origin != null) {
                        origin.close();
                        origin = null;
                    }
                }
            }
        }
    }

}
