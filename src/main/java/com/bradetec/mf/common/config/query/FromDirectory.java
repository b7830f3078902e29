package com.bradetec.mf.common.config.query;

/**
 * FROM the elements of one storage directory.
 */
public final class FromDirectory extends From
{
    private static final long serialVersionUID = 0L;

    private final String m_directoryName;

    public FromDirectory(String directoryName)
    {
        // Kept unchanged when a query's element names are replaced.
        m_directoryName = directoryName;
    }

    public String getDirectoryName()
    {
        return m_directoryName;
    }
}
