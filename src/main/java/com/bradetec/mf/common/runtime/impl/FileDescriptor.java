package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.IFileDescriptor;

import java.io.File;

/**
 * Implementation of {@link IFileDescriptor}: a snapshot of a file's attributes.
 */
public class FileDescriptor implements IFileDescriptor
{
    private static final long serialVersionUID = -1109232526416232866L;

    private String m_name;
    private String m_absolutePath;
    private boolean m_isDirectory;
    private long m_length;
    private long m_lastModified;

    /**
     * All values are read once here; later changes to the file are not seen. For a missing file,
     * java.io.File gives false and zero for these values.
     */
    public FileDescriptor(File file)
    {
        m_name = file.getName();
        m_absolutePath = file.getAbsolutePath();
        m_isDirectory = file.isDirectory();
        m_length = file.length();
        m_lastModified = file.lastModified();
    }

    public String getName()
    {
        return m_name;
    }

    public String getAbsolutePath()
    {
        return m_absolutePath;
    }

    public boolean isDirectory()
    {
        return m_isDirectory;
    }

    public long length()
    {
        return m_length;
    }

    public long lastModified()
    {
        return m_lastModified;
    }

    public String toString()
    {
        return m_absolutePath;
    }
}
