/*
 * Strips a leading UTF-8 byte-order mark from one file, or from each entry directly inside a
 * directory whose name passes an optional pattern filter. A file is rewritten through a temporary
 * copy only when its first three bytes are the mark; otherwise it is left as is.
 */
package com.garneza.tsm.util.io;

import com.garneza.tsm.util.StringFormater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.Validate;

/**
 * 这是一个用于从文件中移除 BOM 的工具类。
 * <p>目前仅支持对 UTF-8 BOM 的移除。</p>
 * <p>如果想要移除某一目录下的所有文件的 BOM，可以使用该类中的静态方法
 * {@link BOMRemover#removeBomFromDirectory(String, String)}，示例：
 * <pre>
 * BOMRemover.removeBomFromDirectory ("C:\working\test", (String) null);
 * </pre>
 * 参数 filePattern 为 null 时处理目录下的所有文件。</p>
 * 如果想要移除某一个文件的 BOM，可以使用该类中的静态方法
 * {@link BOMRemover#removeBomFromFile(String)}，示例：
 * <pre>
 * BOMRemover.removeBomFromFile ("C:\working\test\abc.sql");
 * </pre>
 * </p>
 *
 */
public final class BOMRemover {
    
    /** UTF-8 BOM **/
    public static final byte[] BOM = new byte[]{(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
    
    public static final void removeBomFromDirectory (String filePath, String filePattern) {
        Validate.notEmpty (filePath, "filePath is empty!");

        File dir = new File (filePath);
        if (!dir.exists ()) {
            return;
        }
        
        String[] fileNames;
        if (filePattern != null) {
            PatternFileNameFilter filter = new PatternFileNameFilter (filePattern);
            fileNames = dir.list (filter);
        } else {
            fileNames = dir.list ();
        }
            
        // list returns null when the path is not a directory or cannot be read, and nothing is
        // done then.
        if (fileNames == null) {
            return;
        }
         
        // Only direct entries are visited; a subdirectory cannot be opened as a file, so it lands
        // in the catch without stopping the rest.
        for (int i = 0; i < fileNames.length; i++) {
            try {
                removeBomFromFile (new File (dir, fileNames [i]).getPath ());
            } catch (IOException e) {
                System.out.print (StringFormater.format ("Remove bom of file '{}' failed!", fileNames [i]));
            }
        }
    }
    
    public static final void removeBomFromFile (String fileName) throws IOException {
        Validate.notEmpty (fileName, "fileName is empty!");
        
        File file = new File (fileName);
        if (!file.exists ()) {
            return;
        }

        // The copy is written beside the original with "tmp" appended, e.g. a.sql becomes
        // a.sqltmp.
        String tempName = fileName + "tmp";
         
        FileInputStream fis = new FileInputStream (fileName);
        FileOutputStream fos = null;
        byte[] buffer = new byte[2000];
        boolean firstRead = true;
        int readLen = 0;
        try {
        while ((readLen = fis.read (buffer, 0, 2000)) != -1) {
            if (!firstRead) {
                fos.write (buffer, 0, readLen);
            } else {
                // Only the first chunk is checked. With a mark, a 2000-byte first read writes 1997
                // bytes; without one the loop breaks, fos stays null, and the file is untouched.
                if (hasBOM (buffer)) {
                    fos = new FileOutputStream (tempName);
                    fos.write (buffer, BOM.length, readLen - BOM.length);
                    firstRead = false;
                } else {
                    break;
                }
            }
        }
        } finally {
            // The nested finally closes the output even if closing the input throws.
            try {
                fis.close ();
            } finally {
                if (fos != null) {
                    fos.close ();
                }
            }
        }
        // The original is deleted before the copy is renamed to its name.
        if (fos != null) {
            
            file.delete ();
            File tempFile = new File (tempName);
            tempFile.renameTo (file);
        }
    }
    
    /**
     * Compares only the first three bytes. Bytes past a short read are still zero from allocation,
     * so a file under three bytes never matches.
     */
    protected static boolean hasBOM (byte[] data) {
        for (int i = 0; i < BOM.length; i++) {
            if (data [i] != BOM[i]) {
                return false;
            }
        }
        return true;
    }
}
