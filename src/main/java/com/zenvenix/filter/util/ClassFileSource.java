package com.zenvenix.filter.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Where a class file comes from: a file of its own, or an entry of an archive.
 */
public class ClassFileSource {
    /** VM name of the class ("a/b/C"); null until known for a file named directly. */
    private String className;
    /**
     * A runtime class has neither file nor zipFile; its bytes are in runtimeBytes.
     */
    private final File file;
    private final ZipFile zipFile;
    /** Contents of a class of the Java runtime, which is read through the class loader. */
    private byte[] runtimeBytes;

    public ClassFileSource(String className, File file) {
        this.className = className;
        this.file = file;
        this.zipFile = null;
    }

    public ClassFileSource(String className, ZipFile zipFile) {
        this.className = className;
        this.file = null;
        this.zipFile = zipFile;
    }

    /** A class of the Java runtime (such as java/lang/Object), or null if there is none. */
    public static ClassFileSource fromRuntime(String vmName) {
        // The class is looked up as a resource of the system class loader, so the name must be in
        // VM form with slashes.
        try (InputStream in = ClassLoader.getSystemResourceAsStream(vmName + ".class")) {
            if (in == null) {
                return null;
            }
            // The cast selects the File constructor. The bytes are read now, so the stream can be
            // closed on return.
            ClassFileSource s = new ClassFileSource(vmName, (File) null);
            s.runtimeBytes = in.readAllBytes();
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    public String className() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** Whether the class cannot be written back where it came from (an archive or the runtime). */
    public boolean isZipped() {
        return zipFile != null || runtimeBytes != null;
    }

    /** The path of the class file, or of the archive that holds it. */
    public String containingFilePath() {
        if (zipFile != null) {
            return zipFile.getName();
        }
        return (file != null) ? file.getPath() : null;
    }

    public boolean sameAs(ClassFileSource other) {
        // Two files compare by canonical path, so different spellings of one file match.
        if (file != null && other.file != null) {
            return FilePath.canonicalNamesEqual(FilePath.canonicalize(file), FilePath.canonicalize(other.file));
        }
        // Otherwise sources match by class name and containing path. Two runtime classes with one
        // name match, since both paths are null.
        return java.util.Objects.equals(className, other.className)
                && java.util.Objects.equals(containingFilePath(), other.containingFilePath());
    }

    public DataInputStream classFileContents() throws IOException {
        InputStream in;
        // Runtime bytes are tested first: such a source has no zip and no file, and would
        // otherwise reach new FileInputStream(null).
        if (runtimeBytes != null) {
            in = new java.io.ByteArrayInputStream(runtimeBytes);
        } else if (zipFile != null) {
            // The entry name is the VM name plus .class, the same name ClassPath.findClass looks
            // up.
            ZipEntry entry = zipFile.getEntry(className + ".class");
            if (entry == null) {
                throw new IOException(className + ".class is not in " + zipFile.getName());
            }
            in = zipFile.getInputStream(entry);
        } else {
            in = new FileInputStream(file);
        }
        // The caller closes the stream; the shared ZipFile stays open.
        return new DataInputStream(new BufferedInputStream(in));
    }

    /**
     * The file a rewritten class goes to: under the destination directory by its package, or,
     * with no destination directory, the file it came from.
     */
    public File computeDestination(String destinationDirectory) throws IOException {
        // Without a destination directory the class overwrites its own file, which an archive or
        // runtime class does not have.
        if (destinationDirectory == null) {
            if (isZipped() || file == null) {
                throw new IOException("A class from an archive needs a destination directory: " + className);
            }
            return file;
        }
        // Package directories follow the VM name, so a/b/C goes to dest/a/b/C.class. className
        // must be set by this point.
        File dest = new File(destinationDirectory, className.replace('/', File.separatorChar) + ".class");
        File parent = dest.getParentFile();
        // Missing package directories are created. If that fails, no file is returned.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent.getPath());
        }
        return dest;
    }
}
