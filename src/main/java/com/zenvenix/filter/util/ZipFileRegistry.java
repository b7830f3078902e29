package com.zenvenix.filter.util;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipFile;

/**
 * Opens each archive once: every use of the same file shares one ZipFile.
 */
public class ZipFileRegistry {
    /**
     * Keyed by canonical path. Nothing here closes or removes an archive once it is opened.
     */
    private static final Hashtable zipFiles = new Hashtable();

    /**
     * Synchronized so two threads never open the same archive twice.
     */
    public static synchronized ZipFile openZipFile(File file) throws IOException {
        String path = FilePath.canonicalize(file);
        ZipFile zip = (ZipFile) zipFiles.get(path);
        if (zip == null) {
            // If opening throws, nothing is stored, so a later call tries again.
            zip = new ZipFile(file);
            zipFiles.put(path, zip);
        }
        return zip;
    }

    /** The registered archive whose file has the given canonical path, or null. */
    public static synchronized ZipFile getZipFile(String canonicalPath) {
        return (ZipFile) zipFiles.get(canonicalPath);
    }
}
