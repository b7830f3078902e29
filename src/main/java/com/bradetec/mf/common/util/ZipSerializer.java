package com.bradetec.mf.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Moves a file or a directory tree as zip bytes. Entries are named from the zipped file or
 * directory down ("dir/", "dir/a.txt"); expanding puts that root under a given name.
 */
public final class ZipSerializer
{
    private final File m_baseDir;

    /**
     * @param baseDir the directory names are relative to
     */
    public ZipSerializer(File baseDir)
    {
        m_baseDir = baseDir;
    }

    /**
     * Zips the file or directory of that name in the base directory.
     */
    public byte[] zipFileOrDir(String name) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The given name becomes the root of every entry name: "logs" gives "logs/", "logs/a.txt".
        add(zip, new File(m_baseDir, name), name);
        // Closing writes the zip's central directory; bytes taken before that would not form a
        // complete archive.
        zip.close();
        return bytes.toByteArray();
    }

    private void add(ZipOutputStream zip, File file, String entryName) throws IOException
    {
        if (file.isDirectory())
        {
            // A trailing '/' is what marks an entry as a directory when expanding.
            zip.putNextEntry(new ZipEntry(entryName + '/'));
            zip.closeEntry();
            String[] children = file.list();
            for (int i = 0; i < children.length; i++)
                add(zip, new File(file, children[i]), entryName + '/' + children[i]);
            return;
        }
        zip.putNextEntry(new ZipEntry(entryName));
        InputStream in = new FileInputStream(file);
        try
        {
            copy(in, zip);
        }
        finally
        {
            in.close();
        }
        zip.closeEntry();
    }

    /**
     * Expands zip bytes under the base directory, with the zipped root renamed to name.
     */
    public void expandZipFromBytes(byte[] zipBytes, String name) throws IOException
    {
        expand(new ByteArrayInputStream(zipBytes), new File(m_baseDir, name));
    }

    /**
     * Expands a zip file with its zipped root at destination.
     */
    public void expandZip(File zipFile, File destination) throws IOException
    {
        InputStream in = new FileInputStream(zipFile);
        try
        {
            expand(in, destination);
        }
        finally
        {
            in.close();
        }
    }

    private static void expand(InputStream source, File destination) throws IOException
    {
        String top = destination.getCanonicalPath();
        ZipInputStream zip = new ZipInputStream(source);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null)
        {
            String name = entry.getName();
            // The first path part, the zipped root, is dropped. For example, "logs/a.txt" expanded
            // under name "old" lands in base/old/a.txt. An entry with no slash is the destination
            // itself.
            int slash = name.indexOf('/');
            String rest = slash < 0 ? "" : name.substring(slash + 1);
            File target = rest.length() == 0 ? destination : new File(destination, rest);
            // Canonical paths resolve "..", so an entry that would land outside the destination is
            // rejected. The separator is appended so a sibling such as "destX" does not pass as
            // inside "dest".
            String path = target.getCanonicalPath();
            if (!path.equals(top) && !path.startsWith(top + File.separator))
                throw new IOException("Zip entry " + name + " lies outside " + destination);
            if (entry.isDirectory())
            {
                target.mkdirs();
                continue;
            }
            // Parents are made here because a file's entry may come before its directory's entry,
            // or without one.
            if (target.getParentFile() != null)
                target.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(target);
            try
            {
                // Reads only to the end of the current entry, where ZipInputStream reports end of
                // stream.
                copy(zip, out);
            }
            finally
            {
                out.close();
            }
        }
        zip.close();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
    }
}
