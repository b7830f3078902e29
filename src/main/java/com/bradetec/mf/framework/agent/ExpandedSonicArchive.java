package com.bradetec.mf.framework.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A component archive from the directory service (or an archive search path), expanded on the
 * local file system. An archive file is a zip; it is expanded once into the directory
 * &lt;file&gt;.expanded beside it. An archive directory is used as it is.
 * <p>
 * Its META-INF/MANIFEST.MF says how to load it: the main attributes Class-Path (the private
 * class path, relative to the archive), Depends-On (archives whose shared libraries it uses)
 * and Shared-Libraries (the names of the libraries it declares, each with a section of the same
 * name giving its Class-Path). Without these the private class path is the archive's root and
 * the jars in its lib directory.
 */
final class ExpandedSonicArchive
{
    static final URL[] EMPTY_URL_ARRAY = new URL[0];
    private static final Attributes.Name DEPENDS_ON = new Attributes.Name("Depends-On");
    private static final Attributes.Name SHARED_LIBRARIES = new Attributes.Name("Shared-Libraries");

    private final File m_root;
    private final Manifest m_manifest;

    ExpandedSonicArchive(File archive) throws IOException
    {
        // A null or missing archive gives an IOException rather than a NullPointerException.
        if (archive == null || !archive.exists())
            throw new IOException("Archive not found: " + archive);
        // A directory is used in place; only an archive file is expanded.
        m_root = archive.isDirectory() ? archive : expand(archive);
        File manifestFile = new File(m_root, "META-INF/MANIFEST.MF");
        if (manifestFile.isFile())
        {
            InputStream in = new FileInputStream(manifestFile);
            try
            {
                m_manifest = new Manifest(in);
            }
            finally
            {
                in.close();
            }
        }
        else
            m_manifest = new Manifest();
    }

    private static File expand(File archive) throws IOException
    {
        File dir = new File(archive.getPath() + ".expanded");
        // The expansion is reused while the directory is not older than the archive; a newer
        // archive is expanded again.
        if (dir.isDirectory() && dir.lastModified() >= archive.lastModified())
            return dir;
        ZipFile zip = new ZipFile(archive);
        try
        {
            for (Enumeration entries = zip.entries(); entries.hasMoreElements(); )
            {
                ZipEntry entry = (ZipEntry)entries.nextElement();
                File target = new File(dir, entry.getName());
                // Refuses entries whose path resolves outside the expansion directory, such as
                // "../x".
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath()))
                    throw new IOException("Archive entry outside the archive: " + entry.getName());
                if (entry.isDirectory())
                    target.mkdirs();
                else
                {
                    // Parents are created here because a zip may omit directory entries or list
                    // files before their directories.
                    target.getParentFile().mkdirs();
                    InputStream in = zip.getInputStream(entry);
                    try
                    {
                        // REPLACE_EXISTING lets a newer archive overwrite files from an earlier
                        // expansion.
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    finally
                    {
                        in.close();
                    }
                }
            }
        }
        finally
        {
            zip.close();
        }
        // Dated now, so the check above finds the expansion at least as new as the archive.
        dir.setLastModified(System.currentTimeMillis());
        return dir;
    }

    URL[] getPrivateClasspath()
    {
        String classPath = m_manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        // A Class-Path attribute replaces the default entirely; neither the root nor lib is added
        // then.
        if (classPath != null)
            return toURLs(classPath);
        ArrayList urls = new ArrayList();
        urls.add(toURL(m_root));
        File[] jars = new File(m_root, "lib").listFiles();
        // listFiles returns null when there is no lib directory; only .jar and .zip files are
        // taken.
        if (jars != null)
            for (int i = 0; i < jars.length; i++)
                if (jars[i].getName().endsWith(".jar") || jars[i].getName().endsWith(".zip"))
                    urls.add(toURL(jars[i]));
        return (URL[])urls.toArray(EMPTY_URL_ARRAY);
    }

    String[] getDependsOn()
    {
        return split(m_manifest.getMainAttributes().getValue(DEPENDS_ON));
    }

    String[] getSharedLibraryNames()
    {
        return split(m_manifest.getMainAttributes().getValue(SHARED_LIBRARIES));
    }

    URL[] getSharedLibraryClasspath(String library)
    {
        Attributes section = m_manifest.getAttributes(library);
        // A library without its own section, or a section without Class-Path, gives an empty
        // array.
        return section == null ? EMPTY_URL_ARRAY : toURLs(section.getValue(Attributes.Name.CLASS_PATH));
    }

    private URL[] toURLs(String paths)
    {
        String[] names = split(paths);
        URL[] urls = new URL[names.length];
        for (int i = 0; i < names.length; i++)
            urls[i] = toURL(new File(m_root, names[i]));
        return urls;
    }

    private static URL toURL(File file)
    {
        try
        {
            return file.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            // Turned into an unchecked exception so that callers need not handle it.
            throw new IllegalArgumentException(file.getPath());
        }
    }

    private static String[] split(String value)
    {
        if (value == null)
            return new String[0];
        // Spaces and commas both separate, and empty tokens are dropped: "a.jar, lib/b.jar" gives
        // "a.jar" and "lib/b.jar".
        StringTokenizer tokens = new StringTokenizer(value, " ,");
        String[] result = new String[tokens.countTokens()];
        for (int i = 0; i < result.length; i++)
            result[i] = tokens.nextToken();
        return result;
    }
}
