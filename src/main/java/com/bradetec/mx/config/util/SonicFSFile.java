package com.bradetec.mx.config.util;

import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A file (MF_FILE element) or folder of the directory service's file-system view, by its full
 * path.
 */
public class SonicFSFile
{
    private final String m_fullName;
    private final boolean m_directory;

    public SonicFSFile(String fullName)
    {
        this(fullName, false);
    }

    private SonicFSFile(String fullName, boolean directory)
    {
        String name = fullName;
        // One trailing slash is dropped except for the root: "a/b/" becomes "a/b", while "/" stays
        // "/".
        if (name.length() > 1 && name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        m_fullName = name;
        m_directory = directory;
    }

    public static SonicFSFile createDirectory(String path)
    {
        return new SonicFSFile(path, true);
    }

    public static SonicFSFile createFile(IDirElement element)
    {
        return new SonicFSFile(element.getIdentity().getName(), false);
    }

    /** The path with a trailing "/". */
    public static String getCanonicalDirPath(String path)
    {
        // "a" becomes "a/"; a path that already ends in "/" is unchanged.
        return path.endsWith("/") ? path : path + "/";
    }

    public String getFullName()
    {
        return m_fullName;
    }

    /** The last component of the path. */
    public String getName()
    {
        // "/a/b" gives "b"; a path with no slash is returned whole.
        return m_fullName.substring(m_fullName.lastIndexOf('/') + 1);
    }

    /** The folder holding this file or folder ("/" for top-level entries). */
    public String getParent()
    {
        int slash = m_fullName.lastIndexOf('/');
        // "/a/b" gives "/a"; "/a", and a path with no slash at all, both give "/".
        return (slash <= 0) ? "/" : m_fullName.substring(0, slash);
    }

    public boolean isDirectory()
    {
        return m_directory;
    }

    public boolean isFile()
    {
        return !m_directory;
    }

    public String toString()
    {
        return m_fullName + (m_directory ? "/" : "");
    }
}
