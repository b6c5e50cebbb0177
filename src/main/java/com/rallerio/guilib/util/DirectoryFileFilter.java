package com.rallerio.guilib.util;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter that accepts only directories.
 */
public class DirectoryFileFilter implements FileFilter {

    /**
     * @return true if pathname is a directory
     */
    @Override
    public boolean accept(File pathname) {
        // A path that does not exist is not a directory, so it is rejected.
        return pathname.isDirectory();
    }
}
