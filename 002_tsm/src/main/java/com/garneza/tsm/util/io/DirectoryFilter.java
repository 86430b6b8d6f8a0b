/*
 * Accepts only entries that are directories, for File.listFiles filtering.
 */
package com.garneza.tsm.util.io;

import java.io.File;
import java.io.FileFilter;

/**
 * 目录过滤器。
 * 
 *
 */
public class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File pathname) {
        return pathname.isDirectory();
    }

}
