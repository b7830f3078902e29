package com.zenvenix.filter.util;

import java.io.File;
import java.io.IOException;

/**
 * File names in canonical form, so that two names of one file compare equal.
 */
public class FilePath {

    /** The canonical path of the file, or its absolute path when that cannot be found. */
    public static String canonicalize(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute path, which can still differ between two names of one
            // file.
            return file.getAbsolutePath();
        }
    }

    /** Whether two canonical names name the same file; case is ignored where the OS ignores it. */
    public static boolean canonicalNamesEqual(String a, String b) {
        // A backslash separator marks Windows, whose file names ignore case.
        return File.separatorChar == '\\' ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
