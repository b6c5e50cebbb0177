package com.rallerio.guilib.util;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter that accepts only files.
 *
 */
public class FileFileFilter implements FileFilter {

    /**
     * @return true if pathname is a file
     */
    @Override
    public boolean accept(File pathname) {
        // Directories and paths that do not exist return false, so only plain files pass.
        return pathname.isFile();
    }
}
