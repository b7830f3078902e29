package com.zenvenix.filter.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * A search path of directories and archives in which class files are looked up by VM name
 * ("a/b/C").
 */
public class ClassPath {
    /**
     * Elements are kept in search order, and the first element that holds a class wins.
     */
    private final Vector elements = new Vector();

    public ClassPath(String path) {
        // Empty and blank elements are dropped. Elements are not checked for existence here.
        StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String e = st.nextToken().trim();
            if (e.length() > 0) {
                elements.addElement(new File(e));
            }
        }
    }

    /**
     * The VM class name of an archive entry or file name ending in ".class" ("a/b/C.class" gives
     * "a/b/C"), or null for any other entry.
     */
    public static String classNameOf(String entryName) {
        // The length test rejects an entry named just .class, which would give an empty name.
        if (!entryName.endsWith(".class") || entryName.length() <= 6) {
            return null;
        }
        // Backslashes become slashes, so Windows-style file names give the same VM name.
        return entryName.substring(0, entryName.length() - 6).replace('\\', '/');
    }

    public void moveToEnd(File element) {
        // Removing first leaves a single copy, now last in search order.
        remove(element);
        elements.addElement(element);
    }

    public void remove(File element) {
        String path = FilePath.canonicalize(element);
        // Walking backwards lets removeElementAt drop every copy without skipping the element
        // after it.
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (FilePath.canonicalNamesEqual(FilePath.canonicalize((File) elements.elementAt(i)), path)) {
                elements.removeElementAt(i);
            }
        }
    }

    /** The VM names of the classes of a package (VM form, "a/b") found on the path. */
    public java.util.Enumeration classesInPackage(String vmPackage) {
        Vector names = new Vector();
        for (int i = 0; i < elements.size(); i++) {
            File e = (File) elements.elementAt(i);
            if (e.isDirectory()) {
                // A missing package directory lists as null, and the loop test skips it.
                String[] files = new File(e, vmPackage.replace('/', File.separatorChar)).list();
                for (int j = 0; files != null && j < files.length; j++) {
                    String name = classNameOf(vmPackage + "/" + files[j]);
                    // A class found in several elements is listed only once.
                    if (name != null && !names.contains(name)) {
                        names.addElement(name);
                    }
                }
            } else if (e.isFile()) {
                // An element that is a file but not an archive is skipped, not reported.
                try {
                    for (java.util.Enumeration en = ZipFileRegistry.openZipFile(e).entries(); en.hasMoreElements();) {
                        String entry = ((java.util.zip.ZipEntry) en.nextElement()).getName();
                        String name = classNameOf(entry);
                        // Only direct members are kept: for a/b, a/b/C is kept and a/b/c/D is not.
                        if (name != null && name.startsWith(vmPackage + "/")
                                && name.indexOf('/', vmPackage.length() + 1) < 0 && !names.contains(name)) {
                            names.addElement(name);
                        }
                    }
                } catch (IOException ex) {
                    // not an archive: skipped
                }
            }
        }
        return names.elements();
    }

    /** The first class file with the given VM name on the path, or null. */
    public ClassFileSource findClass(String vmName) {
        String fileName = vmName + ".class";
        for (int i = 0; i < elements.size(); i++) {
            File e = (File) elements.elementAt(i);
            // Elements that are neither a directory nor a file, such as missing paths, are passed
            // over.
            if (e.isDirectory()) {
                File f = new File(e, fileName.replace('/', File.separatorChar));
                if (f.isFile()) {
                    return new ClassFileSource(vmName, f);
                }
            } else if (e.isFile()) {
                try {
                    // The registry keeps the archive open so the returned source can read it
                    // later.
                    ZipFile zip = ZipFileRegistry.openZipFile(e);
                    if (zip.getEntry(fileName) != null) {
                        return new ClassFileSource(vmName, zip);
                    }
                } catch (IOException ex) {
                    // not an archive: skipped
                }
            }
        }
        return null;
    }
}
